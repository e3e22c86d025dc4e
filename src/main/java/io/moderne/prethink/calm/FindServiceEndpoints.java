package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Detects REST/HTTP endpoints across Spring Web MVC, JAX-RS, Micronaut,
 * and Quarkus REST controllers.
 * <p>
 * Uses two rounds: a scanning phase that walks every compilation unit to
 * build an {@link InheritedEndpoints} index of the handler methods of
 * controller-like classes and interfaces, then a visitor phase that
 * emits one row per concrete endpoint. Handler methods that don't carry
 * mapping annotations themselves (typical in OpenAPI-codegen-first
 * projects where the contract lives on a generated interface) are resolved
 * by looking up the overridden method in that index and inheriting its
 * mapping.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public final class FindServiceEndpoints extends ScanningRecipe<InheritedEndpoints> {

    /**
     * Kept out of equality because it is per-instance output state rather than configuration.
     */
    @EqualsAndHashCode.Exclude
    private final transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    private final String displayName = "Find service endpoints";

    private final String description = "Identify all REST/HTTP service endpoints exposed by the application. " +
            "Supports Spring MVC, JAX-RS, Micronaut, and Quarkus REST endpoints. Also walks interface " +
            "inheritance to detect endpoints in OpenAPI-codegen-first projects where @GetMapping etc. " +
            "live on the interface methods.";

    @Override
    public InheritedEndpoints getInitialValue(ExecutionContext ctx) {
        return new InheritedEndpoints();
    }

    /**
     * This runs over every source before the visitor phase, so lookupOverride can find an
     * interface mapping even when the interface lives in another file.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(InheritedEndpoints acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            private RestEndpointDetector.@Nullable ControllerInfo classCtx;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // The enclosing type's context is restored on the way out, so its methods after a
                // nested type are still indexed under it.
                RestEndpointDetector.@Nullable ControllerInfo outer = classCtx;
                classCtx = RestEndpointDetector.detectInterfaceLikeController(classDecl);
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                classCtx = outer;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                if (classCtx != null && method.getMethodType() != null) {
                    RestEndpointDetector.HandlerInfo handler = RestEndpointDetector.detectHandler(classCtx, method);
                    if (handler != null) {
                        acc.record(method.getMethodType(), classCtx, handler);
                    }
                }
                // Method bodies are not visited, so local and anonymous classes add nothing to the
                // index.
                return method;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(InheritedEndpoints acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            private RestEndpointDetector.@Nullable ControllerInfo classCtx;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // Classes that are not detected as controllers are skipped entirely, including
                // their nested classes. The enclosing controller's context is restored on the way
                // out, so its handlers after a nested class are still found.
                RestEndpointDetector.@Nullable ControllerInfo outer = classCtx;
                classCtx = RestEndpointDetector.detectController(classDecl);
                if (classCtx == null) {
                    classCtx = outer;
                    return classDecl;
                }
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                classCtx = outer;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                if (classCtx == null || method.getMethodType() == null) {
                    return method;
                }

                RestEndpointDetector.HandlerInfo handler = RestEndpointDetector.detectHandler(classCtx, method);
                String framework = classCtx.framework;
                if (handler == null) {
                    // Falls back to the mapping of the method this one overrides when it has no
                    // mapping annotation of its own.
                    InheritedEndpoints.Inherited inherited = acc.lookupOverride(method.getMethodType());
                    if (inherited == null) {
                        return method;
                    }
                    String fullPath = inheritedPath(classCtx.basePath, inherited);
                    handler = new RestEndpointDetector.HandlerInfo(
                            inherited.handlerInfo.httpMethod,
                            fullPath,
                            classCtx.produces != null ? classCtx.produces : inherited.handlerInfo.produces,
                            classCtx.consumes != null ? classCtx.consumes : inherited.handlerInfo.consumes
                    );
                    // Replaces the "Inherited" placeholder with the framework that was detected on
                    // the interface.
                    if ("Inherited".equals(framework)) {
                        framework = inherited.controllerInfo.framework;
                    }
                }

                // Uses the method's declaring type, not the controller detection result, as the
                // service class.
                String serviceClass = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                String methodSignature = method.getMethodType().toString();
                String entityId = EntityIds.endpointId(serviceClass, method.getMethodType());

                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath,
                        serviceClass,
                        method.getSimpleName(),
                        handler.httpMethod,
                        handler.fullPath,
                        handler.produces,
                        handler.consumes,
                        framework,
                        methodSignature
                ));

                // Does not descend, because handlers are not expected inside method bodies.
                return method;
            }
        };
    }

    /**
     * Rebases an inherited handler's path onto the implementing class. For example, an inherited
     * "/api/pets" under interface base "/api" becomes "/pets", joined with the class's base path.
     * A class without a base path of its own keeps the interface's, as Spring does.
     */
    static String inheritedPath(@Nullable String classBase, InheritedEndpoints.Inherited inherited) {
        if (classBase == null) {
            return inherited.handlerInfo.fullPath;
        }
        return RestEndpointDetector.combinePaths(classBase,
                stripBase(inherited.handlerInfo.fullPath, inherited.controllerInfo.basePath));
    }

    /**
     * If {@code fullPath} begins with {@code base} (normalized to a leading slash),
     * return the suffix after {@code base}, or {@code "/"} if nothing remains;
     * otherwise the original path. Used to rebase an inherited interface's full
     * path onto the concrete class's base path.
     */
    static String stripBase(String fullPath, @Nullable String base) {
        // A null or empty base leaves the path unchanged.
        if (StringUtils.isNullOrEmpty(base)) {
            return fullPath;
        }
        // The base is normalized to a leading slash, so "api" and "/api" behave the same.
        String b = base.startsWith("/") ? base : "/" + base;
        if (fullPath.startsWith(b)) {
            String rest = fullPath.substring(b.length());
            // For example, stripBase("/api", "/api") returns "/" rather than an empty string.
            return rest.isEmpty() ? "/" : rest;
        }
        return fullPath;
    }
}
