/*
 * Scans source trees whose types carry Django and Django REST Framework qualified names, and
 * records one ServiceEndpoints row per detected HTTP endpoint, grouped under "architecture". Class
 * declarations are first classified as DRF or Django views by their base or implemented types, and
 * only view classes are descended into. Their name, view flag and framework label are held in
 * visitor fields for the methods inside. Each method is then checked for a recognised decorator,
 * which yields rows for the verbs it names; failing that, inside a view class, its name is mapped
 * to a verb through a static table. Every row id joins source path, verb and method name.
 */
package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.Collections;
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
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDjangoEndpoints extends Recipe {
    /**
     * Transient, so Lombok's equals and hashCode skip it; every endpoint found, whether a
     * decorated function or a view-class method, is written through this one table.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    /**
     * Maps lowercase method names to HTTP verbs; lookups are exact and case-sensitive, so "Get"
     * finds nothing. list and retrieve both map to GET, so a viewset defining both yields two GET
     * rows that differ only by method name.
     */
    private static final Map<String, String> VIEW_METHOD_TO_HTTP = new HashMap<>();

    String displayName = "Find Django endpoints";

    String description = "Identify REST/HTTP endpoints in Django and Django REST Framework applications. " +
            "Detects class-based views, function-based views with @api_view, and regular Django views with @require_http_methods decorators.";

    static {
        // Filled once, when the class is initialised; in the shown code the map is only read
        // afterwards.
        VIEW_METHOD_TO_HTTP.put("get", "GET");
        VIEW_METHOD_TO_HTTP.put("post", "POST");
        VIEW_METHOD_TO_HTTP.put("put", "PUT");
        VIEW_METHOD_TO_HTTP.put("delete", "DELETE");
        VIEW_METHOD_TO_HTTP.put("patch", "PATCH");
        VIEW_METHOD_TO_HTTP.put("head", "HEAD");
        VIEW_METHOD_TO_HTTP.put("options", "OPTIONS");
        VIEW_METHOD_TO_HTTP.put("list", "GET");
        VIEW_METHOD_TO_HTTP.put("create", "POST");
        VIEW_METHOD_TO_HTTP.put("retrieve", "GET");
        VIEW_METHOD_TO_HTTP.put("update", "PUT");
        VIEW_METHOD_TO_HTTP.put("destroy", "DELETE");
        VIEW_METHOD_TO_HTTP.put("partial_update", "PATCH");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A single visitor instance carries the class context fields between the class visit and
        // the method visits beneath it.
        return new JavaIsoVisitor<ExecutionContext>() {
            // These fields describe the class declaration being visited; they are set on entry and
            // restored when that class ends, so neither a nested class nor a later module-level
            // function sees them.
            private @Nullable String currentClassName;
            private boolean isViewClass;
            private @Nullable String viewFramework;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // The previous values are saved so that, after a nested view class ends, the outer
                // class's context is back in place for its remaining methods.
                @Nullable String prevClassName = currentClassName;
                boolean prevIsViewClass = isViewClass;
                @Nullable String prevViewFramework = viewFramework;
                currentClassName = classDecl.getSimpleName();
                isViewClass = false;
                viewFramework = null;

                // Check if this class extends a Django/DRF view class
                if (classDecl.getExtends() != null) {
                    JavaType extendsType = classDecl.getExtends().getType();
                    // DRF is tested before Django, so a base type matching both lists is labelled
                    // Django REST Framework.
                    if (isDRFViewType(extendsType)) {
                        isViewClass = true;
                        viewFramework = "Django REST Framework";
                    } else if (isDjangoViewType(extendsType)) {
                        isViewClass = true;
                        viewFramework = "Django";
                    }
                }

                // Check if this class implements a Django/DRF view interface/class
                if (!isViewClass && classDecl.getImplements() != null) {
                    // Implemented types are examined only when the base type did not already
                    // match, and the first one that matches decides the label.
                    for (TypeTree impl : classDecl.getImplements()) {
                        JavaType implType = impl.getType();
                        if (isDRFViewType(implType)) {
                            isViewClass = true;
                            viewFramework = "Django REST Framework";
                            break;
                        } else if (isDjangoViewType(implType)) {
                            isViewClass = true;
                            viewFramework = "Django";
                            break;
                        }
                    }
                }

                try {
                    // Non-view classes are not descended into, so no method inside them, decorated
                    // or not, is reported, and neither is anything in classes nested within them.
                    if (!isViewClass) {
                        return classDecl;
                    }

                    return super.visitClassDeclaration(classDecl, ctx);
                } finally {
                    // Restoring in finally keeps the context correct even when visiting the class
                    // body throws.
                    currentClassName = prevClassName;
                    isViewClass = prevIsViewClass;
                    viewFramework = prevViewFramework;
                }
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Check for decorators on function-based views
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // The name is used exactly as declared, both in row ids and for the view-method
                // table lookup.
                String methodName = method.getSimpleName();

                // Check for @api_view decorator and @require_http_methods decorators
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType annoType = annotation.getAnnotationType().getType();

                    // Only the first recognised decorator in declaration order counts; any later
                    // ones on the same function are ignored because each branch returns.
                    if (isApiViewType(annoType)) {
                        // Function-based view with @api_view
                        List<String> methods = extractMethodsFromApiView(annotation);

                        // Example: a bare @api_view, or one whose arguments hold no string
                        // literals, gives a single GET row.
                        if (methods.isEmpty()) {
                            // @api_view defaults to GET
                            methods = Collections.singletonList("GET");
                        }

                        for (String httpMethod : methods) {
                            // Example: function users in views/api.py with POST gives
                            // "endpoint:views/api.py#POST:users".
                            String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                            // For functions the source path fills both the second and the third
                            // value, where a view method puts its class name in the third.
                            serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                    entityId,
                                    sourcePath,
                                    sourcePath,
                                    methodName,
                                    httpMethod,
                                    null,
                                    null,
                                    null,
                                    "Django REST Framework",
                                    methodName + "()"
                            ));
                        }
                        // Returning here skips the view-class mapping, so a decorated method
                        // inside a view class is reported once per decorator verb, with its path
                        // in place of its class.
                        return method;
                    } else if (isRequireHttpMethodsType(annoType)) {
                        // Regular Django view with @require_http_methods
                        List<String> methods = extractMethodsFromApiView(annotation);

                        // Unlike @api_view there is no default: with no string arguments no row is
                        // written, yet the method still returns below and skips the view-class
                        // mapping.
                        for (String httpMethod : methods) {
                            String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                            serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                    entityId,
                                    sourcePath,
                                    sourcePath,
                                    methodName,
                                    httpMethod,
                                    null,
                                    null,
                                    null,
                                    "Django",
                                    methodName + "()"
                            ));
                        }
                        return method;
                    } else if (isRequireGETType(annoType)) {
                        // @require_GET decorator
                        emitFunctionEndpoint(ctx, sourcePath, methodName, "GET", "Django");
                        return method;
                    } else if (isRequirePOSTType(annoType)) {
                        // @require_POST decorator
                        emitFunctionEndpoint(ctx, sourcePath, methodName, "POST", "Django");
                        return method;
                    } else if (isRequireSafeType(annoType)) {
                        // @require_safe decorator (GET and HEAD)
                        emitFunctionEndpoint(ctx, sourcePath, methodName, "GET", "Django");
                        // Two rows are written, and their ids differ only in the verb part.
                        emitFunctionEndpoint(ctx, sourcePath, methodName, "HEAD", "Django");
                        return method;
                    }
                }

                // If we're inside a view class, this method might be a view method
                if (isViewClass && currentClassName != null) {
                    // Map method names to HTTP methods
                    String httpMethod = VIEW_METHOD_TO_HTTP.get(methodName);

                    // Names outside the table, such as helper methods or get_queryset, give no
                    // row.
                    if (httpMethod != null) {
                        String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                        // Here the class name fills the third value and prefixes the signature,
                        // for example "UserView.get()", while the id still uses only path, verb
                        // and method name.
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId,
                                sourcePath,
                                currentClassName,
                                methodName,
                                httpMethod,
                                null,
                                null,
                                null,
                                viewFramework,
                                currentClassName + "." + methodName + "()"
                        ));
                    }
                }

                // Also reached when no decorator matched and the name is not a view method. super
                // is never called, so functions defined inside this one are not visited.
                return method;
            }

            // Used by the single-verb and safe-method decorators; it builds the same row shape as
            // the @api_view and @require_http_methods branches, with the path standing in for the
            // class.
            private void emitFunctionEndpoint(ExecutionContext ctx, String sourcePath, String methodName, String httpMethod, String framework) {
                String entityId = "endpoint:" + sourcePath + "#" + httpMethod + ":" + methodName;
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath,
                        sourcePath,
                        methodName,
                        httpMethod,
                        null,
                        null,
                        null,
                        framework,
                        methodName + "()"
                ));
            }

            // Besides the listed exact types, anything assignable to APIView counts, so a
            // project's own APIView subclasses are also treated as DRF views.
            private boolean isDRFViewType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "rest_framework.views.APIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.viewsets.ViewSet") ||
                        TypeUtils.isOfClassType(type, "rest_framework.viewsets.ModelViewSet") ||
                        TypeUtils.isOfClassType(type, "rest_framework.viewsets.GenericViewSet") ||
                        TypeUtils.isOfClassType(type, "rest_framework.viewsets.ReadOnlyModelViewSet") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.GenericAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.CreateAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.ListAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.RetrieveAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.DestroyAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.UpdateAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.ListCreateAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.RetrieveUpdateAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.RetrieveDestroyAPIView") ||
                        TypeUtils.isOfClassType(type, "rest_framework.generics.RetrieveUpdateDestroyAPIView") ||
                        TypeUtils.isAssignableTo("rest_framework.views.APIView", type);
            }

            // Matches the listed generic views exactly, or any type assignable to either of the
            // two View names.
            private boolean isDjangoViewType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "django.views.View") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.View") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.TemplateView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.ListView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.DetailView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.CreateView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.UpdateView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.DeleteView") ||
                        TypeUtils.isOfClassType(type, "django.views.generic.FormView") ||
                        TypeUtils.isAssignableTo("django.views.View", type) ||
                        TypeUtils.isAssignableTo("django.views.generic.View", type);
            }

            // Accepts either of two type names, matched exactly or by assignability.
            private boolean isApiViewType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "rest_framework.decorators.api_view") ||
                        TypeUtils.isOfClassType(type, "rest_framework.views.AsView") ||
                        TypeUtils.isAssignableTo("rest_framework.decorators.api_view", type) ||
                        TypeUtils.isAssignableTo("rest_framework.views.AsView", type);
            }

            // This and the three checks below each match one exact type name, with no
            // assignability test.
            private boolean isRequireHttpMethodsType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "django.views.decorators.http.require_http_methods");
            }

            private boolean isRequireGETType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "django.views.decorators.http.require_GET");
            }

            private boolean isRequirePOSTType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "django.views.decorators.http.require_POST");
            }

            private boolean isRequireSafeType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "django.views.decorators.http.require_safe");
            }

            // Shared by @api_view and @require_http_methods. It returns verbs uppercased in
            // argument order and keeps duplicates, so ['get', 'post'] gives GET and POST, while
            // ['get', 'GET'] gives two GET rows with the same id.
            private List<String> extractMethodsFromApiView(J.Annotation annotation) {
                List<String> methods = new ArrayList<>();

                // A missing or empty argument list gives an empty result; each caller decides
                // whether that means GET or no rows at all.
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return methods; // Will default to GET in @api_view case
                }

                // @api_view(['GET', 'POST']) or @api_view(['GET']) or @require_http_methods(['GET'])
                for (Expression arg : annotation.getArguments()) {
                    // When elements returns null, the argument itself is read as one string.
                    // Within a list, elements that are not string literals, such as a constant's
                    // name, are dropped.
                    List<Expression> elements = PythonArguments.elements(arg);
                    if (elements != null) {
                        for (Expression elem : elements) {
                            String val = extractStringLiteral(elem);
                            if (val != null) {
                                methods.add(val.toUpperCase());
                            }
                        }
                    } else {
                        // Handle case: @api_view('GET') or @require_http_methods('GET') - single string without list
                        String val = extractStringLiteral(arg);
                        if (val != null) {
                            methods.add(val.toUpperCase());
                        }
                    }
                }

                return methods;
            }

            // Only literals holding a String count; numbers, names and other expressions give
            // null, which the caller skips.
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
