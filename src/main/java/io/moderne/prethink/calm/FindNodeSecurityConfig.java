/*
 * Looks for security middleware and authentication calls in JavaScript sources and writes
 * SecurityConfiguration rows. Each method invocation goes through three independent checks. A use
 * call on an Express app or router has each argument matched against cors, helmet, csurf and
 * express-rate-limit. A use call declared on PassportStatic records Passport, and any call
 * declared on the express-jwt or jsonwebtoken types records JWT. One call can hit more than one
 * check; the visitor's seen set keeps one row per file, configuration type and auth method, and
 * visiting always continues into nested calls.
 */
package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.prethink.table.SecurityConfiguration;

/**
 * Identify security middleware configuration in Node.js applications.
 * <p>
 * Detects cors, helmet, csurf, rate limiting, passport, and JWT middleware usage.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeSecurityConfig extends Recipe {

    transient SecurityConfiguration securityConfiguration = new SecurityConfiguration(this)
            .withGroup("architecture");

    String displayName = "Find Node.js security configuration";

    String description = "Identify security middleware in Node.js applications. " +
            "Detects cors, helmet, passport, and JWT middleware usage.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            private final Set<String> seen = new HashSet<>();

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                String methodName = method.getSimpleName();
                // The path is looked up lazily and shared by the three checks, so a call that
                // records nothing never walks the cursor.
                String sourcePath = null;

                // Check for middleware calls: app.use()
                if ("use".equals(methodName) && isExpressReceiver(method)) {
                    // Each argument is tested, so app.use(cors(), helmet()) records both a CORS
                    // row and a SecurityHeaders row; a call argument resolves through its method's
                    // declaring type.
                    for (Expression arg : method.getArguments()) {
                        if (arg instanceof J.MethodInvocation) {
                            String middlewareType = resolveSecurityMiddlewareType((J.MethodInvocation) arg);
                            if (middlewareType != null) {
                                sourcePath = getSourcePath();
                                recordMiddleware(ctx, sourcePath, middlewareType);
                            }
                        }
                        // A middleware passed by name, as in app.use(helmet), is matched by the
                        // identifier's own type instead.
                        if (arg instanceof J.Identifier) {
                            String middlewareType = resolveSecurityIdentifierType((J.Identifier) arg);
                            if (middlewareType != null) {
                                sourcePath = sourcePath != null ? sourcePath : getSourcePath();
                                recordMiddleware(ctx, sourcePath, middlewareType);
                            }
                        }
                    }
                }

                // Check for passport.use()
                if ("use".equals(methodName)) {
                    // Unlike the Express check, this one reads the declaring type of the resolved
                    // method, not the receiver's type, and a call with no resolved method type is
                    // skipped.
                    JavaType.Method mt = method.getMethodType();
                    if (mt != null) {
                        JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(mt.getDeclaringType());
                        if (declaring != null && TypeUtils.isOfClassType(declaring, "passport.PassportStatic")) {
                            sourcePath = sourcePath != null ? sourcePath : getSourcePath();
                            record(ctx, sourcePath, "Authentication", "Passport",
                                    "Passport.js authentication strategy configured");
                        }
                    }
                }

                // Check for express-jwt or jsonwebtoken calls
                JavaType.Method jwtMethodType = method.getMethodType();
                // Runs for every invocation, not just use calls, so a call such as jwt.verify(...)
                // inside any handler records a JWT row when its method is declared on one of these
                // three types.
                if (jwtMethodType != null) {
                    JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(jwtMethodType.getDeclaringType());
                    if (declaring != null &&
                            (TypeUtils.isOfClassType(declaring, "express-jwt") ||
                             TypeUtils.isOfClassType(declaring, "jsonwebtoken") ||
                             // jsonwebtoken ships no types of its own: with @types/jsonwebtoken
                             // they carry that name
                             TypeUtils.isOfClassType(declaring, "@types/jsonwebtoken"))) {
                        sourcePath = sourcePath != null ? sourcePath : getSourcePath();
                        record(ctx, sourcePath, "Authentication", "JWT", "JWT authentication middleware");
                    }
                }

                // Descend into the select and arguments: a JWT check mostly sits in a route
                // handler callback.
                return super.visitMethodInvocation(method, ctx);
            }

            // A call with no receiver, like a bare use(), is never treated as Express.
            private boolean isExpressReceiver(J.MethodInvocation method) {
                Expression select = method.getSelect();
                if (select == null) {
                    return false;
                }
                JavaType selectType = select.getType();
                // Six names are matched exactly, and subtypes are accepted for the three
                // express-serve-static-core types. With @types/express installed the types are
                // named after that package.
                return TypeUtils.isOfClassType(selectType, "@types/express-serve-static-core.Express") ||
                        TypeUtils.isOfClassType(selectType, "@types/express-serve-static-core.Application") ||
                        TypeUtils.isOfClassType(selectType, "@types/express-serve-static-core.Router") ||
                        TypeUtils.isOfClassType(selectType, "express-serve-static-core.Express") ||
                        TypeUtils.isOfClassType(selectType, "express-serve-static-core.Application") ||
                        TypeUtils.isOfClassType(selectType, "express-serve-static-core.Router") ||
                        TypeUtils.isOfClassType(selectType, "express.Express") ||
                        TypeUtils.isOfClassType(selectType, "express.Application") ||
                        TypeUtils.isOfClassType(selectType, "express.Router") ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Express", selectType) ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Application", selectType) ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Router", selectType);
            }

            // Returns one of four short labels for recordMiddleware to map, or null when the
            // method type, its declaring type or a name match is missing; each check compares one
            // exact name, so their order does not change the result.
            private String resolveSecurityMiddlewareType(J.MethodInvocation arg) {
                JavaType.Method argMethodType = arg.getMethodType();
                if (argMethodType == null) {
                    return null;
                }
                JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(argMethodType.getDeclaringType());
                if (declaring == null) {
                    return null;
                }
                if (TypeUtils.isOfClassType(declaring, "cors")) {
                    return "cors";
                }
                if (TypeUtils.isOfClassType(declaring, "helmet")) {
                    return "helmet";
                }
                if (TypeUtils.isOfClassType(declaring, "csurf")) {
                    return "csurf";
                }
                if (TypeUtils.isOfClassType(declaring, "express-rate-limit")) {
                    return "rateLimit";
                }
                return null;
            }

            // Gives the same four labels as resolveSecurityMiddlewareType, but reads them from the
            // identifier's own type rather than a method's declaring type.
            private String resolveSecurityIdentifierType(J.Identifier identifier) {
                JavaType type = identifier.getType();
                if (TypeUtils.isOfClassType(type, "cors")) {
                    return "cors";
                }
                if (TypeUtils.isOfClassType(type, "helmet")) {
                    return "helmet";
                }
                if (TypeUtils.isOfClassType(type, "csurf")) {
                    return "csurf";
                }
                if (TypeUtils.isOfClassType(type, "express-rate-limit")) {
                    return "rateLimit";
                }
                return null;
            }

            private String getSourcePath() {
                return getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
            }

            // Turns a label into a configuration type and description with a null auth method; the
            // switch has no default, and only these four labels reach it from the resolvers.
            private void recordMiddleware(ExecutionContext ctx, String sourcePath, String middleware) {
                switch (middleware) {
                    case "cors":
                        record(ctx, sourcePath, "CORS", null, "CORS middleware enabled");
                        break;
                    case "helmet":
                        record(ctx, sourcePath, "SecurityHeaders", null, "Helmet security headers middleware");
                        break;
                    case "csurf":
                        record(ctx, sourcePath, "CSRF", null, "CSRF protection enabled");
                        break;
                    case "rateLimit":
                        record(ctx, sourcePath, "RateLimiting", null, "Rate limiting middleware configured");
                        break;
                }
            }

            private void record(ExecutionContext ctx, String sourcePath, String configurationType,
                               String authMethod, String description) {
                // The key holds authMethod, so a file calling `passport.use(...)` and then
                // `jwt.verify(...)` gets a Passport row and a JWT row.
                String key = sourcePath + "#" + configurationType + "#" + authMethod;
                // For middleware the auth method is null, which concatenates as text, so the key
                // reads like src/app.js#CORS#null and a second cors() in that file adds nothing.
                if (!seen.add(key)) {
                    return;
                }

                // The fourth column is always null here.
                securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                        sourcePath, configurationType, authMethod, null, description));
            }
        };
    }
}
