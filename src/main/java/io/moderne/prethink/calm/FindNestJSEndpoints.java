/*
 * Scans JavaScript and TypeScript trees for classes carrying a decorator named Controller, and
 * writes one ServiceEndpoints row for each method in them that carries an HTTP verb decorator.
 * visitClassDeclaration resets and then sets three visitor fields: the controller flag, the base
 * path and the class name. It descends only into controller classes. visitMethodDeclaration reads
 * those fields, so it relies on the enclosing class visit having run first. Each path comes from
 * the first literal argument of its decorator, and combinePaths joins the class part and the
 * method part into one path that starts with a slash.
 */
package io.moderne.prethink.calm;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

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
 * Detects NestJS controller endpoints and populates the ServiceEndpoints data table.
 * This recipe identifies endpoints from NestJS decorators like @Controller, @Get, @Post, @Put, @Delete, @Patch.
 * Designed to work with both TypeScript and JavaScript codebases.
 * <p>
 * Example NestJS code:
 * <pre>
 * &#64;Controller('api/users')
 * class UserController {
 *     &#64;Get()
 *     findAll() { }
 *
 *     &#64;Get(':id')
 *     findOne(&#64;Param('id') id: string) { }
 *
 *     &#64;Post()
 *     create(&#64;Body() dto: CreateUserDto) { }
 * }
 * </pre>
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindNestJSEndpoints extends Recipe {

    /**
     * Table to populate with discovered service endpoints.
     */
    private final transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    /**
     * NestJS HTTP method decorators mapped to HTTP methods
     */
    private static final Map<String, String> HTTP_METHOD_DECORATORS = new HashMap<>();

    static {
        // Keys are decorator simple names as written, and the lookup is case-sensitive, so a
        // decorator named get is not matched; All is recorded as the verb ALL.
        HTTP_METHOD_DECORATORS.put("Get", "GET");
        HTTP_METHOD_DECORATORS.put("Post", "POST");
        HTTP_METHOD_DECORATORS.put("Put", "PUT");
        HTTP_METHOD_DECORATORS.put("Delete", "DELETE");
        HTTP_METHOD_DECORATORS.put("Patch", "PATCH");
        HTTP_METHOD_DECORATORS.put("All", "ALL");
        HTTP_METHOD_DECORATORS.put("Head", "HEAD");
        HTTP_METHOD_DECORATORS.put("Options", "OPTIONS");
    }

    /**
     * Lombok's getter for this field supplies the recipe's display name, as the description field
     * below does for the description.
     */
    private final String displayName = "Find NestJS endpoints";

    private final String description = "Identify REST/HTTP endpoints in NestJS controllers. " +
            "Detects @Controller, @Get, @Post, @Put, @Delete, and @Patch decorators " +
            "and populates the ServiceEndpoints data table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // These fields are set by each class declaration and read by the method declarations
            // visited beneath it.
            private @Nullable String classPath;
            private @Nullable String className;
            private boolean isNestController;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Resetting first stops a plain class that follows a controller in the same file
                // from inheriting its path and name.
                this.classPath = null;
                this.className = null;
                this.isNestController = false;

                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType =
                            TypeUtils.asFullyQualified(annotation.getType());

                    // Matched on the simple name only, so any resolved decorator named
                    // Controller counts. If several match, the last one sets the path.
                    // rewrite-javascript types a decorator as the function it calls (class name
                    // "𝑓"), so the name is the decorator's as written.
                    if (annoType != null && "Controller".equals(annotation.getSimpleName())) {
                        this.isNestController = true;
                        this.classPath = extractPath(annotation);
                        JavaType.FullyQualified classType =
                                TypeUtils.asFullyQualified(classDecl.getType());
                        // Without type attribution the fully qualified name is unavailable, so the
                        // bare class name is used instead.
                        this.className = classType != null ? classType.getFullyQualifiedName() : classDecl.getSimpleName();
                    }
                }

                // Returning without calling super means no method of a non-controller class is
                // visited, and so none is recorded.
                if (!isNestController) {
                    return classDecl;
                }

                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Guards against method declarations reached while no controller class is active.
                if (!isNestController) {
                    return method;
                }

                String httpMethod = null;
                String methodPath = null;

                // If a method carries several verb decorators, the last one sets both the verb and
                // the path, and only one row is written.
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType =
                            TypeUtils.asFullyQualified(annotation.getType());

                    if (annoType != null) {
                        String mapped = HTTP_METHOD_DECORATORS.get(annotation.getSimpleName());
                        if (mapped != null) {
                            httpMethod = mapped;
                            methodPath = extractPath(annotation);
                        }
                    }
                }

                if (httpMethod != null) {
                    // For @Controller('api/users') and @Get(':id') this yields "/api/users/:id";
                    // for @Controller() with @Get() it yields "/".
                    String fullPath = combinePaths(classPath, methodPath);
                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                            .getSourcePath().toString();
                    String methodName = method.getSimpleName();

                    // For example "endpoint:UserController#findOne"; className holds the fully
                    // qualified name when attribution succeeded. Overloads share an id.
                    String entityId = "endpoint:" + className + "#" + methodName;
                    // Falls back to a built signature, such as "UserController.findAll()", when
                    // the method has no type attribution.
                    String methodSignature = method.getMethodType() != null
                            ? method.getMethodType().toString()
                            : className + "." + methodName + "()";

                    // A row is inserted each time a decorated method is visited; nothing here
                    // de-duplicates rows.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            entityId,
                            sourcePath,
                            className,
                            methodName,
                            httpMethod,
                            fullPath,
                            null,
                            null,
                            "NestJS",
                            methodSignature
                    ));
                }

                return method;
            }

            private @Nullable String extractPath(J.Annotation annotation) {
                // A decorator with no arguments, such as @Get(), contributes no path segment.
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return null;
                }

                for (Expression arg : annotation.getArguments()) {
                    // Only the first literal argument is used, and arguments that are not literals
                    // are skipped, so an object argument yields null. A literal whose value is
                    // null also gives null.
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        return value != null ? value.toString() : null;
                    }
                }
                return null;
            }

            private String combinePaths(@Nullable String basePath, @Nullable String methodPath) {
                // With neither part given, the endpoint is mapped to the root path.
                if (basePath == null && methodPath == null) {
                    return "/";
                }
                if (basePath == null) {
                    return methodPath.startsWith("/") ? methodPath : "/" + methodPath;
                }
                if (methodPath == null) {
                    return basePath.startsWith("/") ? basePath : "/" + basePath;
                }

                // Strips one trailing slash, for example "api/users/" becomes "api/users", so that
                // joining with the method part gives no double slash.
                String base = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
                String method = methodPath.startsWith("/") ? methodPath : "/" + methodPath;

                // A base of "/" or "" is empty once stripped, and the method part alone is the path.
                if (!base.isEmpty() && !base.startsWith("/")) {
                    base = "/" + base;
                }

                // For a base of "api/users/" and a method part of ":id", this gives "/api/users"
                // plus "/:id", which is "/api/users/:id".
                return base + method;
            }
        };
    }
}
