/*
 * Scans Go compilation units for calls that look like route registrations and writes one
 * ServiceEndpoints row for each call whose attributed declaring type names a known router package.
 * visitMethodInvocation first filters by simple name, using HTTP_METHODS or Handle/HandleFunc.
 * detectFramework then maps the declaring type's fully qualified name to a label.
 * extractStringLiteral and extractHandlerName take the route path and the handler from the first
 * two arguments. Every branch ends in super.visitMethodInvocation, so nested calls are still
 * visited and the tree is returned unmodified.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Detects HTTP endpoints registered via common Go web frameworks:
 * <ul>
 *   <li>{@code net/http}: {@code http.HandleFunc(path, handler)} /
 *       {@code http.Handle(path, handler)} /
 *       {@code mux.HandleFunc(path, handler)}</li>
 *   <li>{@code gin-gonic/gin}: {@code router.GET(path, handler)} /
 *       POST / PUT / DELETE / PATCH / OPTIONS / HEAD</li>
 *   <li>{@code labstack/echo}: {@code e.GET(path, handler)} /
 *       POST / PUT / DELETE / PATCH / OPTIONS / HEAD</li>
 *   <li>{@code go-chi/chi}: {@code r.Get(path, handler)} /
 *       Post / Put / Delete / Patch / Options / Head
 *       (chi uses mixed-case method names)</li>
 *   <li>{@code gorilla/mux}: {@code r.HandleFunc(path, handler)} /
 *       {@code r.Handle(path, handler)}</li>
 * </ul>
 *
 * <p>The framework is identified from the declaring type of the attributed
 * method type.
 *
 * <p>Emits a row into {@link ServiceEndpoints} for each recognized
 * registration.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoServiceEndpoints extends Recipe {

    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    String displayName = "Find Go service endpoints";
    String description = "Detect HTTP endpoints registered via net/http, " +
                         "gin, echo, chi, gorilla/mux, and fiber routers.";

    /**
     * Both upper-case and capitalized spellings are listed because the set lookup is
     * case-sensitive. The upper-cased form is what goes into the HTTP method column.
     */
    private static final Set<String> HTTP_METHODS = new HashSet<>(Arrays.asList(
            "GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS", "HEAD",
            "Get", "Post", "Put", "Delete", "Patch", "Options", "Head"
    ));

    /**
     * Substring of the declaring-type fully-qualified name → framework label.
     */
    private static final Map<String, String> FRAMEWORK_BY_PACKAGE = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this order, and detectFramework returns the first key found as a
        // substring. A name containing several keys therefore gets the earliest label, and
        // net/http is checked last.
        FRAMEWORK_BY_PACKAGE.put("gin-gonic/gin", "Gin");
        FRAMEWORK_BY_PACKAGE.put("labstack/echo", "Echo");
        FRAMEWORK_BY_PACKAGE.put("go-chi/chi", "Chi");
        FRAMEWORK_BY_PACKAGE.put("gorilla/mux", "GorillaMux");
        FRAMEWORK_BY_PACKAGE.put("gofiber/fiber", "Fiber");
        FRAMEWORK_BY_PACKAGE.put("net/http", "net/http");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Restricts the visitor to Go sources, so other compilation units in the same run
                // are skipped.
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method,
                                                            ExecutionContext ctx) {
                // Without a method type the framework cannot be identified, so unresolved calls
                // produce no row, but their arguments are still visited.
                JavaType.Method type = method.getMethodType();
                if (type == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                String methodName = method.getSimpleName();
                boolean isHttpVerb = HTTP_METHODS.contains(methodName);
                boolean isHandleFunc = "HandleFunc".equals(methodName) ||
                        "Handle".equals(methodName);
                if (!isHttpVerb && !isHandleFunc) {
                    return super.visitMethodInvocation(method, ctx);
                }

                String framework = detectFramework(type.getDeclaringType());
                // net/http registers routes only through Handle and HandleFunc; its Get, Post and
                // Head are client calls.
                if (framework == null || isHttpVerb && "net/http".equals(framework)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // For example, a Chi r.Post call gives POST. Handle and HandleFunc calls are not
                // tied to one verb and are reported as ANY.
                String httpMethod = isHttpVerb
                        ? methodName.toUpperCase(Locale.ROOT)
                        : "ANY";
                // Only a string literal in the first argument is used. A constant, a concatenation
                // or a missing argument leaves path null, and it is then recorded as "?".
                String path = extractStringLiteral(method.getArguments().isEmpty() ? null : method.getArguments().get(0));
                if (path == null) {
                    path = "?";
                }

                // The cursor is inside a Go compilation unit here because isAcceptable admits only
                // those, so the enclosing SourceFile is expected to exist.
                String sourcePath = getCursor()
                        .firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                String handlerName = extractHandlerName(method);

                // The id joins the file, method name and route, as in main.go#GET#/users. The same
                // route registered twice in one file gets the same id. The source path fills the
                // second and third columns, and the handler name fills the fourth and the last.
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        sourcePath + "#" + methodName + "#" + path,
                        sourcePath,
                        sourcePath,
                        handlerName,
                        httpMethod,
                        path,
                        null,
                        null,
                        framework,
                        handlerName
                ));

                return super.visitMethodInvocation(method, ctx);
            }

            // A declaring type that is null or not fully qualified yields null, which makes the
            // caller skip the call.
            private @Nullable String detectFramework(@Nullable JavaType declaringType) {
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(declaringType);
                if (fq == null) {
                    return null;
                }
                String fqName = fq.getFullyQualifiedName();
                for (Map.Entry<String, String> entry : FRAMEWORK_BY_PACKAGE.entrySet()) {
                    // Matching is by substring, so subpackages and versioned module paths, such as
                    // one containing labstack/echo/v4, still match their key.
                    if (fqName.contains(entry.getKey())) {
                        return entry.getValue();
                    }
                }
                return null;
            }

            // Returns null for non-literal arguments and for literals whose value is not a String,
            // such as numbers.
            private @Nullable String extractStringLiteral(@Nullable Expression arg) {
                if (arg instanceof J.Literal) {
                    Object val = ((J.Literal) arg).getValue();
                    return val instanceof String ? (String) val : null;
                }
                return null;
            }

            // Reads the second argument. An identifier or a field access gives its simple name
            // (h.List gives List), and a lambda gives anonymous. Anything else, including a call
            // with fewer than two arguments, gives unknown.
            private String extractHandlerName(J.MethodInvocation method) {
                if (method.getArguments().size() >= 2) {
                    Expression handler = method.getArguments().get(1);
                    if (handler instanceof J.Identifier) {
                        return ((J.Identifier) handler).getSimpleName();
                    }
                    if (handler instanceof J.FieldAccess) {
                        return ((J.FieldAccess) handler).getSimpleName();
                    }
                    if (handler instanceof J.Lambda) {
                        return "anonymous";
                    }
                }
                return "unknown";
            }
        };
    }
}
