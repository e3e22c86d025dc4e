/*
 * Scans Java sources for Spring exception handler methods and records each handled exception type
 * as a row in the ExceptionHandlers data table. The class hook decides whether the current class
 * is an advice, a controller or neither. It stores that scope in three visitor fields, which it
 * saves and restores around each class so nested classes see their own scope. The method hook acts
 * only inside such a scope, on methods carrying @ExceptionHandler, and resolves the handled types,
 * the response body type and a status code. Status comes from @ResponseStatus first, otherwise
 * from a StatusFinder walk of a ResponseEntity-returning body, and otherwise stays null and is
 * marked unresolved.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ExceptionHandlers;

import java.util.ArrayList;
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
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Spring MVC exception handler detection that captures {@code @ControllerAdvice}
 * classes and controller-local {@code @ExceptionHandler} methods, emitting one
 * {@link ExceptionHandlers} row per handled exception type.
 *
 * <p>Detection covers:
 * <ul>
 *   <li>Classes annotated {@code @ControllerAdvice} or {@code @RestControllerAdvice}.</li>
 *   <li>Methods annotated {@code @ExceptionHandler} on advice or controller
 *       classes. {@code basePackages} on the enclosing advice is captured
 *       verbatim — same string format as the annotation literal.</li>
 *   <li>HTTP status code from the method's
 *       {@code @ResponseStatus(HttpStatus.X)} or by inspecting
 *       {@code ResponseEntity.status(HttpStatus.X)} calls inside
 *       the method body.</li>
 *   <li>The handled exception types from {@code @ExceptionHandler}'s
 *       arguments (or the first parameter type if none are given).</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindExceptionHandlers extends Recipe {

    /**
     * Data table the method hook writes into, with one row per exception type of each handler
     * method, so a handler listing three exception classes adds three rows sharing the same scope,
     * status and body type.
     */
    transient ExceptionHandlers exceptionHandlers = new ExceptionHandlers(this)
            .withGroup("architecture");

    String displayName = "Find exception handlers";

    String description = "Capture @ControllerAdvice and controller-local @ExceptionHandler methods " +
            "so that OpenAPI 3.0.3 specs include non-2xx response branches. " +
            "Emits one row per (scope, exception type, status) triple.";

    /**
     * Annotations are matched by fully qualified name against the resolved annotation type, so an
     * annotation whose type does not resolve is skipped rather than matched by simple name.
     */
    private static final String SPRING_CONTROLLER_ADVICE = "org.springframework.web.bind.annotation.ControllerAdvice";
    private static final String SPRING_REST_CONTROLLER_ADVICE = "org.springframework.web.bind.annotation.RestControllerAdvice";
    private static final String SPRING_EXCEPTION_HANDLER = "org.springframework.web.bind.annotation.ExceptionHandler";
    private static final String SPRING_RESPONSE_STATUS = "org.springframework.web.bind.annotation.ResponseStatus";
    private static final String SPRING_RESPONSE_ENTITY = "org.springframework.http.ResponseEntity";

    /** Map of {@code HttpStatus} enum constant simple-name → integer code. */
    private static final Map<String, Integer> HTTP_STATUS_CONSTANTS = new HashMap<>();

    static {
        // Lookups use only the constant's simple name, so HttpStatus.NOT_FOUND and a bare
        // NOT_FOUND both give 404, while a constant absent from this table resolves to null.
        HTTP_STATUS_CONSTANTS.put("OK", 200);
        HTTP_STATUS_CONSTANTS.put("CREATED", 201);
        HTTP_STATUS_CONSTANTS.put("ACCEPTED", 202);
        HTTP_STATUS_CONSTANTS.put("NO_CONTENT", 204);
        HTTP_STATUS_CONSTANTS.put("BAD_REQUEST", 400);
        HTTP_STATUS_CONSTANTS.put("UNAUTHORIZED", 401);
        HTTP_STATUS_CONSTANTS.put("FORBIDDEN", 403);
        HTTP_STATUS_CONSTANTS.put("NOT_FOUND", 404);
        HTTP_STATUS_CONSTANTS.put("METHOD_NOT_ALLOWED", 405);
        HTTP_STATUS_CONSTANTS.put("CONFLICT", 409);
        HTTP_STATUS_CONSTANTS.put("GONE", 410);
        HTTP_STATUS_CONSTANTS.put("UNPROCESSABLE_ENTITY", 422);
        HTTP_STATUS_CONSTANTS.put("TOO_MANY_REQUESTS", 429);
        HTTP_STATUS_CONSTANTS.put("INTERNAL_SERVER_ERROR", 500);
        HTTP_STATUS_CONSTANTS.put("BAD_GATEWAY", 502);
        HTTP_STATUS_CONSTANTS.put("SERVICE_UNAVAILABLE", 503);
        HTTP_STATUS_CONSTANTS.put("GATEWAY_TIMEOUT", 504);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A fresh visitor per call; its scope fields are state shared by the class and method
        // hooks, so the method hook only sees a correct scope while the class hook for its class
        // is on the stack.
        return new JavaIsoVisitor<ExecutionContext>() {

            // Scope of the class being visited: "advice", "controller" or null for neither;
            // scopeFqn is set only when scopeKind is, and basePackages is read only for advice.
            private @Nullable String scopeKind;
            private @Nullable String scopeFqn;
            private @Nullable String basePackages;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without a resolved type this class and everything nested in it are skipped,
                // since the fully qualified name needed for scopeFqn is unavailable.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Remember the enclosing class's scope so nested classes don't clobber it.
                String outerScopeKind = scopeKind;
                String outerScopeFqn = scopeFqn;
                String outerBasePackages = basePackages;

                // Reset before reading annotations so a plain nested class does not inherit its
                // outer advice's scope; otherwise its @ExceptionHandler methods would be reported
                // under the outer class.
                scopeKind = null;
                scopeFqn = null;
                basePackages = null;

                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
                    if (t == null) continue;
                    String fqn = t.getFullyQualifiedName();

                    // Advice overwrites any earlier controller decision while controller only
                    // fills an empty scope, so a class annotated with both @RestController and
                    // @ControllerAdvice becomes advice in either annotation order.
                    if (SPRING_CONTROLLER_ADVICE.equals(fqn) || SPRING_REST_CONTROLLER_ADVICE.equals(fqn)) {
                        scopeKind = "advice";
                        basePackages = readBasePackages(annotation);
                    } else if ("org.springframework.web.bind.annotation.RestController".equals(fqn)
                            || "org.springframework.stereotype.Controller".equals(fqn)) {
                        if (scopeKind == null) {
                            scopeKind = "controller";
                        }
                    }
                }

                if (scopeKind != null) {
                    scopeFqn = classDecl.getType().getFullyQualifiedName();
                }

                // Walk the body of plain classes too: their own methods are skipped by the
                // per-method visitor, but an advice or controller nested in them is reached.
                J.ClassDeclaration visited = super.visitClassDeclaration(classDecl, ctx);

                // Restoring after the body walk hands the outer scope back to members that follow
                // the nested class.
                scopeKind = outerScopeKind;
                scopeFqn = outerScopeFqn;
                basePackages = outerBasePackages;
                return visited;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods outside an advice or controller, or with no resolved method type, return
                // at once; this hook never calls super, so the body is walked only by
                // StatusFinder.
                if (scopeKind == null || scopeFqn == null || method.getMethodType() == null) {
                    return method;
                }

                J.Annotation exceptionHandler = null;
                Integer responseStatus = null;
                String statusSource = null;

                // If an annotation appears twice, the last occurrence wins for both
                // @ExceptionHandler and @ResponseStatus.
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
                    if (t == null) continue;
                    String fqn = t.getFullyQualifiedName();

                    if (SPRING_EXCEPTION_HANDLER.equals(fqn)) {
                        exceptionHandler = annotation;
                    } else if (SPRING_RESPONSE_STATUS.equals(fqn)) {
                        // An unreadable @ResponseStatus leaves the status null, which still lets
                        // body inference run; if that fails too, the source is replaced by
                        // unresolved.
                        responseStatus = readHttpStatus(annotation);
                        statusSource = "@ResponseStatus";
                    }
                }

                if (exceptionHandler == null) {
                    return method;
                }

                // Never empty, because extractExceptionTypes falls back to the first parameter and
                // then to java.lang.Throwable, so every handler yields at least one row.
                List<String> exceptionFqns = extractExceptionTypes(exceptionHandler, method);
                // Prefers the declared return type expression and falls back to the method type's
                // return type before handing it to TypeUnwrapper.unwrapToFqn.
                String responseBodyFqn = TypeUnwrapper.unwrapToFqn(
                        method.getReturnTypeExpression() == null
                                ? (method.getMethodType() != null ? method.getMethodType().getReturnType() : null)
                                : method.getReturnTypeExpression().getType());
                // Strip "void" — a void handler has no response body.
                if ("void".equals(responseBodyFqn)) {
                    responseBodyFqn = null;
                }

                // No @ResponseStatus — try to infer from ResponseEntity.status(...) calls in the body.
                Integer statusFromBody = null;
                // Inference runs only when no @ResponseStatus value resolved and the declared
                // return type is ResponseEntity; a handler returning a plain body type keeps a
                // null status.
                if (responseStatus == null && returnsResponseEntity(method)) {
                    statusFromBody = findStatusInMethodBody(method);
                    if (statusFromBody != null) {
                        responseStatus = statusFromBody;
                        statusSource = "ResponseEntity.status";
                    }
                }

                // If neither resolves, the status stays null and statusSource marks it as unresolved.
                if (responseStatus == null) {
                    statusSource = "unresolved";
                }

                // Taken from the source file enclosing the cursor; firstEnclosingOrThrow throws if
                // there is none.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                for (String exceptionFqn : exceptionFqns) {
                    exceptionHandlers.insertRow(ctx, new ExceptionHandlers.Row(
                            sourcePath,
                            scopeFqn,
                            scopeKind,
                            basePackages,
                            exceptionFqn,
                            method.getSimpleName(),
                            responseStatus,
                            statusSource,
                            responseBodyFqn
                    ));
                }

                return method;
            }

            // Collects class literals from every argument, positional as in
            // @ExceptionHandler(Foo.class) or named as in value = {A.class, B.class}; named
            // arguments are not filtered by attribute name.
            private List<String> extractExceptionTypes(J.Annotation annotation, J.MethodDeclaration method) {
                List<String> types = new ArrayList<>();
                if (annotation.getArguments() != null) {
                    for (Expression arg : annotation.getArguments()) {
                        Expression valueExpr = arg;
                        if (arg instanceof J.Assignment) {
                            valueExpr = ((J.Assignment) arg).getAssignment();
                        }
                        collectClassLiterals(valueExpr, types);
                    }
                }

                // If @ExceptionHandler has no explicit value, fall back to the
                // first parameter's declared type.
                if (types.isEmpty() && method.getMethodType() != null
                        && !method.getMethodType().getParameterTypes().isEmpty()) {
                    // Example: handle(MyException e) under a bare @ExceptionHandler gives
                    // MyException; a primitive or other non-class first parameter adds nothing and
                    // falls through to Throwable.
                    JavaType firstParam = method.getMethodType().getParameterTypes().get(0);
                    if (firstParam instanceof JavaType.FullyQualified) {
                        types.add(((JavaType.FullyQualified) firstParam).getFullyQualifiedName());
                    }
                }

                // Last resort when neither source gives a type, such as a handler with no
                // annotation arguments and no parameters.
                if (types.isEmpty()) {
                    types.add("java.lang.Throwable");
                }
                return types;
            }

            // Recurses into array initializers, so {A.class, B.class} adds both names in source
            // order; any other expression shape, including a constant reference, contributes
            // nothing.
            private void collectClassLiterals(Expression expr, List<String> acc) {
                if (expr instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) expr;
                    // Only X.class accesses count, and the target's type is the class named, e.g.
                    // IllegalStateException.class adds java.lang.IllegalStateException.
                    if ("class".equals(fa.getSimpleName())) {
                        JavaType type = fa.getTarget().getType();
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                        if (fq != null) {
                            acc.add(fq.getFullyQualifiedName());
                        }
                    }
                } else if (expr instanceof J.NewArray) {
                    J.NewArray arr = (J.NewArray) expr;
                    if (arr.getInitializer() != null) {
                        for (Expression el : arr.getInitializer()) {
                            collectClassLiterals(el, acc);
                        }
                    }
                }
            }

            // Accepts the positional value or an attribute named value or code, skipping others
            // such as reason. An integer literal returns directly, and a constant reference
            // returns its table lookup even when that is null. A non-integer literal moves on to
            // the next argument. Example: @ResponseStatus(code = HttpStatus.CONFLICT, reason =
            // "x") returns 409.
            private @Nullable Integer readHttpStatus(J.Annotation annotation) {
                if (annotation.getArguments() == null) return null;
                for (Expression arg : annotation.getArguments()) {
                    Expression valueExpr = arg;
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // A target that is not a plain identifier becomes the empty string and is
                        // therefore skipped.
                        String name = assignment.getVariable() instanceof J.Identifier
                                ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                                : "";
                        if (!"value".equals(name) && !"code".equals(name)) continue;
                        valueExpr = assignment.getAssignment();
                    }

                    if (valueExpr instanceof J.Literal) {
                        Object v = ((J.Literal) valueExpr).getValue();
                        if (v instanceof Integer) return (Integer) v;
                    } else if (valueExpr instanceof J.FieldAccess) {
                        String simple = ((J.FieldAccess) valueExpr).getSimpleName();
                        return HTTP_STATUS_CONSTANTS.get(simple);
                    } else if (valueExpr instanceof J.Identifier) {
                        return HTTP_STATUS_CONSTANTS.get(((J.Identifier) valueExpr).getSimpleName());
                    }
                }
                return null;
            }

            // Reads basePackages or value, given by name or as the bare positional value. Array
            // elements are joined by a comma with no space, so {"a", "b"} gives "a,b". The first
            // matching attribute returns, and an empty result becomes null.
            private @Nullable String readBasePackages(J.Annotation annotation) {
                if (annotation.getArguments() == null) return null;
                for (Expression arg : annotation.getArguments()) {
                    Expression value = arg;
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        String name = assignment.getVariable() instanceof J.Identifier
                                ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                                : "";
                        // Other attributes, such as assignableTypes, are skipped so a later
                        // basePackages can still be read.
                        if (!"basePackages".equals(name) && !"value".equals(name)) continue;
                        value = assignment.getAssignment();
                    }
                    // Non-string literal values are appended in their string form; array elements
                    // that are not literals, such as constant references, are dropped.
                    StringBuilder sb = new StringBuilder();
                    if (value instanceof J.Literal) {
                        Object v = ((J.Literal) value).getValue();
                        if (v != null) sb.append(v);
                    } else if (value instanceof J.NewArray) {
                        J.NewArray arr = (J.NewArray) value;
                        if (arr.getInitializer() != null) {
                            boolean first = true;
                            for (Expression el : arr.getInitializer()) {
                                if (el instanceof J.Literal) {
                                    Object v = ((J.Literal) el).getValue();
                                    if (v != null) {
                                        if (!first) sb.append(',');
                                        sb.append(v);
                                        first = false;
                                    }
                                }
                            }
                        }
                    }
                    return sb.length() > 0 ? sb.toString() : null;
                }
                return null;
            }

            private boolean returnsResponseEntity(J.MethodDeclaration method) {
                if (method.getReturnTypeExpression() == null) return false;
                // Matches when the declared return type resolves to
                // org.springframework.http.ResponseEntity; a method without a return type
                // expression, such as a constructor, gives false.
                JavaType.FullyQualified returnType = TypeUtils.asFullyQualified(method.getReturnTypeExpression().getType());
                return returnType != null && SPRING_RESPONSE_ENTITY.equals(returnType.getFullyQualifiedName());
            }

            /**
             * Walk the method body collecting local-variable bindings of the
             * form {@code HttpStatus x = HttpStatus.UNPROCESSABLE_ENTITY} so
             * that {@code ResponseEntity.status(x)} can resolve back to a
             * constant name. Keeps the first successful resolution. Returns
             * {@code null} when the status cannot be resolved (e.g. a runtime
             * expression like {@code getStatus()}).
             */
            private @Nullable Integer findStatusInMethodBody(J.MethodDeclaration method) {
                // A method without a body, such as an abstract one, yields no inferred status.
                if (method.getBody() == null) return null;

                // A new finder per method keeps variable bindings from carrying over between
                // handlers; the 0 passed to visit is never read by StatusFinder.
                StatusFinder finder = new StatusFinder();
                finder.visit(method.getBody(), 0);
                return finder.status;
            }

        };
    }

    /** Inner visitor that walks a method body collecting both local-var bindings and status() args. */
    private static final class StatusFinder extends JavaIsoVisitor<Integer> {

        /**
         * First resolved status() argument; stays null until one resolves and is not overwritten
         * afterwards.
         */
        @Nullable Integer status;
        /**
         * Latest resolved value per local name in traversal order, keyed by simple name only, so
         * same-named variables in different blocks share one entry.
         */
        final Map<String, Integer> currentValues = new HashMap<>();

        @Override
        public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable v, Integer p) {
            // Track local variables that initialize from HttpStatus or
            // numeric literals so a later status(name) call can resolve.
            Integer resolved = resolveValueExpr(v.getInitializer());
            // Example: HttpStatus s = HttpStatus.CONFLICT stores s → 409, so a later
            // ResponseEntity.status(s) resolves to 409; an initializer that does not resolve
            // leaves any earlier entry for that name in place.
            if (resolved != null) {
                currentValues.put(v.getSimpleName(), resolved);
            }
            return super.visitVariable(v, p);
        }

        @Override
        public J.Assignment visitAssignment(J.Assignment assignment, Integer p) {
            // Reassignment updates the binding, so a status() call sees whichever value was
            // assigned last before it in traversal order; qualified targets such as this.s are
            // ignored.
            if (assignment.getVariable() instanceof J.Identifier) {
                String name = ((J.Identifier) assignment.getVariable()).getSimpleName();
                Integer resolved = resolveValueExpr(assignment.getAssignment());
                if (resolved != null) {
                    currentValues.put(name, resolved);
                }
            }
            return super.visitAssignment(assignment, p);
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
            // Matches any one-argument call named status regardless of receiver, and only until
            // the first resolution; ResponseEntity.status(404) followed by status(HttpStatus.OK)
            // yields 404.
            if ("status".equals(method.getSimpleName()) && method.getArguments().size() == 1 && status == null) {
                Integer resolved = resolveValueExpr(method.getArguments().get(0));
                if (resolved != null) {
                    status = resolved;
                }
            }
            return super.visitMethodInvocation(method, p);
        }

        /**
         * Resolves an integer literal, a field access by its simple name, or a bare identifier;
         * anything else, such as a method call, yields null.
         */
        private @Nullable Integer resolveValueExpr(@Nullable Expression expr) {
            if (expr == null) return null;
            if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof Integer) {
                return (Integer) ((J.Literal) expr).getValue();
            }
            if (expr instanceof J.FieldAccess) {
                return HTTP_STATUS_CONSTANTS.get(((J.FieldAccess) expr).getSimpleName());
            }
            if (expr instanceof J.Identifier) {
                String name = ((J.Identifier) expr).getSimpleName();
                // A bare identifier may name an HttpStatus constant; try the
                // enum-name lookup first, then fall back to a tracked local var.
                Integer asConst = HTTP_STATUS_CONSTANTS.get(name);
                // Constant names win over locals, so a local named NOT_FOUND resolves to 404
                // whatever was assigned to it.
                if (asConst != null) return asConst;
                return currentValues.get(name);
            }
            return null;
        }

    }

}
