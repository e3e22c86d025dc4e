/*
 * Records HTTP endpoints declared by Flask decorators into the ServiceEndpoints table, one row per
 * HTTP method per decorated function. For each function the visitor scans its decorators and keeps
 * only attribute forms such as app.route whose target is typed as a Flask application, blueprint
 * or scaffold. It then reads the path and methods from the decorator arguments through extractPath
 * and extractMethods. The static map supplies the verb for shortcut decorators, and after
 * recording, the visitor still descends into the function body.
 */
package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Discovers REST/HTTP endpoints in Flask applications.
 *
 * <p>
 * Detects:
 * </p>
 * <ul>
 * <li>{@code @app.route('/path')} decorators</li>
 * <li>{@code @blueprint.route('/path')} decorators</li>
 * <li>Method extraction from {@code methods=['GET', 'POST']} parameter</li>
 * <li>Flask 2.0+ shortcut decorators: {@code @app.get()},
 * {@code @app.post()}, etc.</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
@SuppressWarnings("unused")
public class FindFlaskEndpoints extends Recipe {

    @Getter
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    /**
     * Mapping of Flask 2.0+ shortcut decorator names to HTTP methods.
     */
    private static final Map<String, String> HTTP_METHOD_DECORATORS = new HashMap<>();

    static {
        // Keys are the lower-case attribute names used after the dot, so @app.post maps to POST; a
        // name absent from this map is not treated as a shortcut.
        HTTP_METHOD_DECORATORS.put("get", "GET");
        HTTP_METHOD_DECORATORS.put("post", "POST");
        HTTP_METHOD_DECORATORS.put("put", "PUT");
        HTTP_METHOD_DECORATORS.put("delete", "DELETE");
        HTTP_METHOD_DECORATORS.put("patch", "PATCH");
    }

    /**
     * Set of decorators that define endpoints.
     */
    private static final Set<String> ROUTE_METHODS = new HashSet<>();

    static {
        // This block must come after the one filling HTTP_METHOD_DECORATORS, because static
        // initializers run in textual order and it copies that map's keys; the set ends with six
        // names.
        ROUTE_METHODS.add("route");
        ROUTE_METHODS.addAll(HTTP_METHOD_DECORATORS.keySet());
    }

    String displayName = "Find Flask endpoints";

    String description = "Identify REST/HTTP endpoints in Flask applications. " +
            "Detects @app.route(), @blueprint.route(), and Flask 2.0+ " +
            "shortcut decorators like @app.get() and @app.post().";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodDeclaration visitMethodDeclaration(
                    J.MethodDeclaration method, ExecutionContext ctx) {

                // Get source file path
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Check for route decorators
                for (J.Annotation annotation : method.getLeadingAnnotations()) {

                    // Bare-name decorators such as @login_required have no target object and are
                    // skipped, so only object.attribute forms are considered.
                    if (!(annotation.getAnnotationType() instanceof J.FieldAccess)) {
                        continue;
                    }

                    J.FieldAccess fa = (J.FieldAccess) annotation.getAnnotationType();

                    // Check if we're accessing a Flask app or blueprint
                    JavaType targetType = fa.getTarget().getType();
                    // The decision rests on type attribution: if the target's type was not
                    // resolved to a Flask class, the decorator is ignored even when its name is
                    // route.
                    if (!isFlaskType(targetType)) {
                        continue;
                    }

                    // Only the first Flask route or shortcut decorator on a function is recorded,
                    // because both branches below return right after inserting rows; a Flask
                    // decorator with any other name falls through to the next decorator.
                    String decoratorName = fa.getSimpleName();

                    // Handle @app.route() or @blueprint.route()
                    if ("route".equals(decoratorName)) {
                        String path = extractPath(annotation);
                        List<String> methods = extractMethods(annotation);

                        // Default to GET if no methods specified
                        if (methods.isEmpty()) {
                            methods = Collections.singletonList("GET");
                        }

                        String methodName = method.getSimpleName();
                        for (String httpMethod : methods) {
                            // Example: in app.py, @app.route('/users', methods=['get', 'post']) on
                            // def users yields two rows with ids endpoint:app.py#GET:users and
                            // endpoint:app.py#POST:users, both with path /users. A repeated method
                            // in the list gives a repeated id.
                            String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                            // The source path fills both the second and third columns, the seventh
                            // and eighth columns get null, and the last column is the function
                            // name followed by ().
                            serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                    entityId,
                                    sourcePath,
                                    sourcePath,
                                    methodName,
                                    httpMethod,
                                    path,
                                    null,
                                    null,
                                    "Flask",
                                    methodName + "()"));
                        }
                        return super.visitMethodDeclaration(method, ctx);
                    }

                    // Handle Flask 2.0+ shortcut decorators (@app.get(), @app.post(), etc.)
                    String httpMethod = HTTP_METHOD_DECORATORS.get(decoratorName);
                    if (httpMethod != null) {
                        // A shortcut decorator carries its verb in its name, so no methods
                        // argument is read here; @app.delete('/items/<id>') gives exactly one
                        // DELETE row.
                        String path = extractPath(annotation);
                        String methodName = method.getSimpleName();
                        String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId,
                                sourcePath,
                                sourcePath,
                                methodName,
                                httpMethod,
                                path,
                                null,
                                null,
                                "Flask",
                                methodName + "()"));
                        return super.visitMethodDeclaration(method, ctx);
                    }
                }

                // Nested function definitions are visited too, so routes declared inside an
                // application factory function are found.
                return super.visitMethodDeclaration(method, ctx);
            }

            /**
             * Check if the type is a Flask application or blueprint type.
             */
            private boolean isFlaskType(@Nullable JavaType type) {
                // The exact-name checks cover both the defining modules and the names the flask
                // package exposes directly. The assignability checks also accept any type
                // assignable to Flask or Scaffold, such as a user subclass of Flask.
                return TypeUtils.isOfClassType(type, "flask.app.Flask") ||
                        TypeUtils.isOfClassType(type, "flask.Flask") ||
                        TypeUtils.isOfClassType(type, "flask.blueprints.Blueprint") ||
                        TypeUtils.isOfClassType(type, "flask.Blueprint") ||
                        TypeUtils.isOfClassType(type, "flask.sansio.scaffold.Scaffold") ||
                        TypeUtils.isAssignableTo("flask.app.Flask", type) ||
                        TypeUtils.isAssignableTo("flask.sansio.scaffold.Scaffold", type);
            }

            /**
             * Extract the path from a decorator (e.g., "/users" from @app.route('/users')).
             */
            private @Nullable String extractPath(J.Annotation annotation) {
                // Without arguments there is no path, so the row's path column is null.
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return null;
                }

                // The first string argument, or a named rule/path argument, is the path
                for (Expression arg : annotation.getArguments()) {
                    // Direct string argument
                    if (arg instanceof J.Literal) {
                        // Arguments are checked in order and the first string literal or rule/path
                        // keyword wins; a literal of another type is passed over.
                        Object value = ((J.Literal) arg).getValue();
                        if (value instanceof String) {
                            return (String) value;
                        }
                    }

                    // Named argument: rule="..." or path="..."
                    String name = PythonArguments.keyword(arg);
                    // The keyword's value must itself be a string literal, otherwise null is
                    // returned at once without looking at later arguments.
                    if ("rule".equals(name) || "path".equals(name)) {
                        return extractStringLiteral(PythonArguments.value(arg));
                    }
                }

                return null;
            }

            /**
             * Extract HTTP methods from decorator arguments.
             * Looks for methods=['GET', 'POST'] parameter.
             */
            private List<String> extractMethods(J.Annotation annotation) {
                // Stays empty when there is no methods argument, and the caller then falls back to
                // GET.
                List<String> methods = new ArrayList<>();

                if (annotation.getArguments() == null) {
                    return methods;
                }

                for (Expression arg : annotation.getArguments()) {
                    if ("methods".equals(PythonArguments.keyword(arg))) {
                        Expression value = PythonArguments.value(arg);
                        // A null element list means the value is not list-shaped, so it is read as
                        // one method, as in methods='POST'. If the keyword appears twice, both
                        // contributions are appended.
                        List<Expression> elements = PythonArguments.elements(value);

                        // List of methods, e.g. methods=['GET', 'POST']
                        if (elements != null) {
                            for (Expression elem : elements) {
                                String s = extractStringLiteral(elem);
                                if (s != null) {
                                    // Upper-casing makes ['get'] and ['GET'] produce the same
                                    // verb. Entries that are not string literals, such as a
                                    // variable name, are dropped, and if all are dropped the
                                    // caller still uses GET.
                                    methods.add(s.toUpperCase());
                                }
                            }
                        } else {
                            // Single method
                            String s = extractStringLiteral(value);
                            if (s != null) {
                                methods.add(s.toUpperCase());
                            }
                        }
                    }
                }

                return methods;
            }

            /**
             * Extract a string literal value from an expression.
             */
            private @Nullable String extractStringLiteral(Expression expr) {
                // Any non-literal expression, such as a variable or a concatenation, gives null,
                // as does a literal whose value is not a string.
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }
        };
    }
}
