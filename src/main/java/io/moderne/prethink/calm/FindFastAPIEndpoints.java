package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Identifies REST/HTTP endpoints in FastAPI Python applications.
 * Scans methods annotated with FastAPI route decorators and extracts endpoint information.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindFastAPIEndpoints extends Recipe {

    /**
     * Rows go to the architecture group. Because the field is transient, it stays out of the
     * Lombok-generated equals and hashCode.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    // Mapping of FastAPI decorator method names to HTTP methods
    private static final java.util.Map<String, String> HTTP_METHODS = new java.util.HashMap<>();
    static {
        // Keys are lowercase decorator attribute names, matched case-sensitively. Decorators with
        // no entry, such as websocket or api_route, are skipped.
        HTTP_METHODS.put("get", "GET");
        HTTP_METHODS.put("post", "POST");
        HTTP_METHODS.put("put", "PUT");
        HTTP_METHODS.put("delete", "DELETE");
        HTTP_METHODS.put("patch", "PATCH");
        HTTP_METHODS.put("options", "OPTIONS");
        HTTP_METHODS.put("head", "HEAD");
    }

    String displayName = "Find FastAPI endpoints";

    String description = "Identify REST/HTTP endpoints in FastAPI applications. " +
            "Detects @app.get(), @router.post(), and similar route decorator patterns.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {

                // This is resolved for every method before any decorator check. It throws if no
                // SourceFile encloses the method.
                String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                        .getSourcePath().toString();

                // Look for FastAPI route decorators (e.g., @app.get("/path"))
                // In Python, these are FieldAccess annotations rather than simple FQN annotations
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    // Only dotted decorators like app.get qualify; a bare-name decorator is
                    // skipped.
                    if (!(annotation.getAnnotationType() instanceof J.FieldAccess)) {
                        continue;
                    }

                    // Extract the method type from the field access (e.g., "get" from app.get)
                    J.FieldAccess fa = (J.FieldAccess) annotation.getAnnotationType();
                    // A receiver with no type attribution fails isFastAPIType and is skipped.
                    JavaType targetType = fa.getTarget().getType();

                    // Check if target is from FastAPI
                    if (!isFastAPIType(targetType)) {
                        continue;
                    }

                    // Get the method name (get, post, put, delete, patch, etc.)
                    String methodPart = fa.getSimpleName();
                    String httpMethod = HTTP_METHODS.get(methodPart);
                    if (httpMethod == null) {
                        continue;
                    }

                    // Extract path from annotation arguments
                    String path = extractPath(annotation);
                    // The entity ID combines file, HTTP method and function name, e.g.
                    // "endpoint:app/main.py#GET:read_item". Same-named functions with the same
                    // method in one file share an ID.
                    String methodName = method.getSimpleName();

                    // Create entity ID
                    String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;

                    // Construct method signature
                    String methodSignature = methodName + "()";

                    // source_file_name and source_file_path both receive the full source path, and
                    // method_signature never lists parameters.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            entityId,                       //entity_id
                            sourcePath,                     //source_file_name
                            sourcePath,                     //source_file_path
                            methodName,                     //source_method
                            httpMethod,                     //http_method
                            path,                           //path
                            null,                     //service_name
                            null,                     //container_name
                            "FastAPI",                      //application_type
                            methodSignature                 //method_signature
                    ));
                    // Only the first recognized route decorator yields a row, so stacked @app.get
                    // and @app.head record GET only.
                    break; // Found a route annotation, move to next method
                }

                // Nested function definitions are visited too, so routes declared inside an
                // application factory function are found.
                return super.visitMethodDeclaration(method, ctx);
            }

            // This accepts an exact class match under either import path, or any subtype of
            // FastAPI or APIRouter.
            private boolean isFastAPIType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "fastapi.applications.FastAPI") ||
                       TypeUtils.isOfClassType(type, "fastapi.FastAPI") ||
                       TypeUtils.isOfClassType(type, "fastapi.routing.APIRouter") ||
                       TypeUtils.isOfClassType(type, "fastapi.APIRouter") ||
                       TypeUtils.isAssignableTo("fastapi.applications.FastAPI", type) ||
                       TypeUtils.isAssignableTo("fastapi.routing.APIRouter", type);
            }

            private @Nullable String extractPath(J.Annotation annotation) {
                // A decorator with no arguments still produces a row, with a null path.
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return null;
                }

                return extractFirstStringArg(annotation.getArguments());
            }

            // Arguments are scanned in order, and the first string literal or path= keyword wins.
            // So @app.get("/a", path="/b") gives "/a".
            private @Nullable String extractFirstStringArg(java.util.List<Expression> args) {
                if (args == null || args.isEmpty()) {
                    return null;
                }
                for (Expression arg : args) {
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        if (value instanceof String) {
                            return (String) value;
                        }
                    }
                    // Also check for named parameter "path="
                    if ("path".equals(PythonArguments.keyword(arg))) {
                        // A path= keyword with a non-literal value returns null at once instead
                        // of scanning further.
                        return extractStringLiteral(PythonArguments.value(arg));
                    }
                }
                // Otherwise fall back to the first argument
                Expression first = args.get(0);
                return extractStringLiteral(first);
            }

            private @Nullable String extractStringLiteral(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }
        };
    }
}
