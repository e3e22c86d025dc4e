/*
 * Scans JavaScript sources parsed by rewrite-javascript for Express route registrations and
 * records each one in the ServiceEndpoints data table. A single method-invocation hook filters
 * calls by name against the verb table, by receiver type through isExpressType, and by a literal
 * path argument. It then derives a handler name and an entity id for the row. Every branch
 * continues the traversal with super, so route calls nested in arguments or callbacks are also
 * found.
 */
package io.moderne.prethink.calm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Identify REST/HTTP endpoints in Express applications. Detects
 * {@code app.get()}, {@code router.post()}, and similar route-definition
 * patterns by analysing method invocations on objects whose type resolves to
 * an Express {@code Express}, {@code Router}, or {@code Application} class.
 *
 * <p>Each endpoint writes a row to the {@link ServiceEndpoints} data table.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindExpressEndpoints extends Recipe {

    /**
     * Receives one row per matching route call; the same verb and path registered twice in one
     * file produce two rows with the same entity id.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    String displayName = "Find Express endpoints";

    String description = "Identify REST/HTTP endpoints in Express and Fastify applications. " +
            "Detects app.get(), router.post(), and similar route definition patterns.";

    /**
     * Keys are exact lower-case invocation names, so app.GET or app.use is not treated as a route;
     * "all" is reported as the verb ALL.
     */
    private static final Map<String, String> HTTP_METHODS = new HashMap<>();

    static {
        HTTP_METHODS.put("get", "GET");
        HTTP_METHODS.put("post", "POST");
        HTTP_METHODS.put("put", "PUT");
        HTTP_METHODS.put("delete", "DELETE");
        HTTP_METHODS.put("patch", "PATCH");
        HTTP_METHODS.put("all", "ALL");
        HTTP_METHODS.put("head", "HEAD");
        HTTP_METHODS.put("options", "OPTIONS");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                String httpMethod = HTTP_METHODS.get(method.getSimpleName());
                if (httpMethod == null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Receiver must have an Express type
                Expression select = method.getSelect();
                if (select == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                JavaType selectType = select.getType();
                if (!isExpressType(selectType)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Need at least a path + handler argument
                List<Expression> args = method.getArguments();
                // A call with only one argument, such as app.get("/x"), is not recorded.
                if (args.size() < 2) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // First argument is the route path
                String path = extractStringLiteral(args.get(0));
                // Only string literals starting with a slash count, so template literals,
                // variables and "*" are skipped.
                if (path == null || !path.startsWith("/")) {
                    return super.visitMethodInvocation(method, ctx);
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Last argument is the handler
                String handlerName = extractHandlerName(args.get(args.size() - 1));

                // Example: GET "/users/:id" in src/app.js gives
                // endpoint:src/app.js#GET:/users/:id.
                String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + path;

                // The source path and the handler name each fill two positions, and "Express" is a
                // fixed label.
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath,
                        sourcePath,
                        handlerName,
                        httpMethod,
                        path,
                        null,
                        null,
                        "Express",
                        handlerName
                ));

                return super.visitMethodInvocation(method, ctx);
            }

            // Any single match passes: exact class-type checks cover three package spellings, and
            // the assignability checks for the last two spellings also accept subtypes.
            private boolean isExpressType(@Nullable JavaType type) {
                // rewrite-javascript names the types after their package: with @types/express
                // installed, app.get resolves to @types/express-serve-static-core.Express
                return TypeUtils.isOfClassType(type, "@types/express-serve-static-core.Express") ||
                        TypeUtils.isOfClassType(type, "@types/express-serve-static-core.Router") ||
                        TypeUtils.isOfClassType(type, "@types/express-serve-static-core.Application") ||
                        TypeUtils.isOfClassType(type, "express-serve-static-core.Express") ||
                        TypeUtils.isOfClassType(type, "express-serve-static-core.Router") ||
                        TypeUtils.isOfClassType(type, "express-serve-static-core.Application") ||
                        TypeUtils.isOfClassType(type, "express.Express") ||
                        TypeUtils.isOfClassType(type, "express.Router") ||
                        TypeUtils.isOfClassType(type, "express.Application") ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Express", type) ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Application", type) ||
                        TypeUtils.isAssignableTo("express-serve-static-core.Router", type) ||
                        TypeUtils.isAssignableTo("express.Express", type) ||
                        TypeUtils.isAssignableTo("express.Application", type) ||
                        TypeUtils.isAssignableTo("express.Router", type);
            }

            // Non-literal or non-string values return null, which the caller treats as no route.
            private @Nullable String extractStringLiteral(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }

            // Example: a handler written as asyncHandler(listUsers) is named asyncHandler, a bare
            // listUsers is named listUsers, and any other expression, such as an inline function,
            // falls back to "anonymous".
            private String extractHandlerName(Expression handler) {
                if (handler instanceof J.Identifier) {
                    return ((J.Identifier) handler).getSimpleName();
                }
                if (handler instanceof J.MethodInvocation) {
                    return ((J.MethodInvocation) handler).getSimpleName();
                }
                return "anonymous";
            }
        };
    }
}
