package io.moderne.prethink.calm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Identifies HTTP endpoints declared via ASP.NET Core. Two distinct surfaces:
 * <ul>
 *   <li><b>MVC controllers.</b> A class that is {@code [ApiController]} OR derives
 *       from {@code ControllerBase} / {@code Controller}. The class-level
 *       {@code [Route(...)]} prefixes every method-level route.</li>
 *   <li><b>Minimal API.</b> Invocations of {@code MapGet/MapPost/MapPut/MapDelete/MapPatch}
 *       declared in the {@code Microsoft.AspNetCore.Builder} or
 *       {@code Microsoft.AspNetCore.Routing} namespaces. Nested {@code MapGroup} chains
 *       contribute a combined path prefix.</li>
 * </ul>
 * HTTP method comes from the verb attribute (or the {@code MapXxx} verb name); a method
 * carrying only {@code [Route]} is recorded as {@code ANY}. Hints from {@code [Produces]}
 * and {@code [Consumes]} are recorded in {@link ServiceEndpoints}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindAspNetCoreEndpoints extends Recipe {

    /**
     * Lombok leaves transient fields out of the generated equals and hashCode, so the data table
     * does not affect recipe equality.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    private static final String FRAMEWORK_CONTROLLER = "ASP.NET Core MVC";
    private static final String FRAMEWORK_MINIMAL_API = "ASP.NET Core Minimal API";

    private static final String NS = "Microsoft.AspNetCore.Mvc";
    private static final String ROUTING_NS = "Microsoft.AspNetCore.Routing";
    private static final String BUILDER_NS = "Microsoft.AspNetCore.Builder";

    /** HTTP-verb attribute FQN → canonical HTTP method. */
    private static final Map<String, String> VERB_ATTRIBUTES = new HashMap<>();

    static {
        VERB_ATTRIBUTES.put(NS + ".HttpGetAttribute", "GET");
        VERB_ATTRIBUTES.put(NS + ".HttpPostAttribute", "POST");
        VERB_ATTRIBUTES.put(NS + ".HttpPutAttribute", "PUT");
        VERB_ATTRIBUTES.put(NS + ".HttpDeleteAttribute", "DELETE");
        VERB_ATTRIBUTES.put(NS + ".HttpPatchAttribute", "PATCH");
        VERB_ATTRIBUTES.put(NS + ".HttpHeadAttribute", "HEAD");
        VERB_ATTRIBUTES.put(NS + ".HttpOptionsAttribute", "OPTIONS");
    }

    /** Minimal API {@code MapXxx} method name → HTTP verb. */
    private static final Map<String, String> MAP_METHODS = new HashMap<>();

    static {
        MAP_METHODS.put("MapGet", "GET");
        MAP_METHODS.put("MapPost", "POST");
        MAP_METHODS.put("MapPut", "PUT");
        MAP_METHODS.put("MapDelete", "DELETE");
        MAP_METHODS.put("MapPatch", "PATCH");
    }

    private static final String CONTROLLER_BASE = NS + ".ControllerBase";
    private static final String CONTROLLER = NS + ".Controller";
    private static final String API_CONTROLLER_ATTR = NS + ".ApiControllerAttribute";
    private static final String ROUTE_ATTR = NS + ".RouteAttribute";
    private static final String NON_ACTION_ATTR = NS + ".NonActionAttribute";
    private static final String PRODUCES_ATTR = NS + ".ProducesAttribute";
    private static final String CONSUMES_ATTR = NS + ".ConsumesAttribute";

    // Common API-versioning attribute FQNs.
    private static final String API_VERSION_ATTR = "Asp.Versioning.ApiVersionAttribute";
    private static final String API_VERSION_ATTR_LEGACY = NS + ".ApiVersionAttribute";

    private static final String ROUTE_GROUP_BUILDER = ROUTING_NS + ".RouteGroupBuilder";

    String displayName = "Find ASP.NET Core endpoints";
    String description = "Identify HTTP endpoints declared via ASP.NET Core controllers " +
            "([ApiController], [Route], [HttpGet/Post/...]) and Minimal APIs " +
            "(app.MapGet/MapPost/MapPut/MapDelete/MapPatch).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // This state lives in the visitor instance, and each getVisitor() call starts with no
            // controller.
            private @Nullable ControllerCtx controllerCtx;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, List<J.Annotation> attributes, ExecutionContext ctx) {
                ControllerCtx prev = controllerCtx;
                ControllerCtx detected = detectController(classDecl, attributes);
                // A nested class that is not itself a controller inherits the enclosing
                // controller's context, so its action methods still get the outer route, version
                // and content types.
                controllerCtx = detected != null ? detected : prev;
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, attributes, ctx);
                // Restore on the way out so sibling classes after this one never see this class's
                // context.
                controllerCtx = prev;
                return result;
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, List<J.Annotation> attributes, ExecutionContext ctx) {
                if (controllerCtx == null || method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                if (CSharpAttributes.has(attributes, NON_ACTION_ATTR)) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }

                String httpMethod = null;
                String methodPath = null;
                // The first verb attribute found wins and stops the scan. A [Route] only sets ANY
                // and the scan goes on, so a later [HttpGet] still overrides it. A verb attribute
                // without a template takes the template of a [Route] beside it, in either order.
                for (J.Annotation anno : attributes) {
                    String typeFqn = CSharpAttributes.fqn(anno);
                    if (typeFqn == null) {
                        continue;
                    }
                    String mapped = VERB_ATTRIBUTES.get(typeFqn);
                    if (mapped != null) {
                        httpMethod = mapped;
                        methodPath = CSharpAttributes.firstStringArg(anno);
                        break;
                    }
                    if (ROUTE_ATTR.equals(typeFqn)) {
                        // [Route] with no [HttpX] — could carry AcceptVerbs but we don't try to
                        // resolve those at the AST level; treat as ANY and let the path drive the row.
                        httpMethod = "ANY";
                        methodPath = CSharpAttributes.firstStringArg(anno);
                    }
                }
                if (methodPath == null) {
                    J.Annotation route = CSharpAttributes.find(attributes, ROUTE_ATTR);
                    methodPath = route == null ? null : CSharpAttributes.firstStringArg(route);
                }
                if (httpMethod == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String serviceClass = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                String controllerToken = resolveControllerToken(serviceClass);
                // Tokens are expanded before joining. For OrdersController with base
                // "api/[controller]" and method path "{id}", the result is "/api/Orders/{id}".
                String fullPath = combinePaths(
                        applyControllerToken(controllerCtx.basePath, controllerToken),
                        applyControllerToken(methodPath, controllerToken));
                // The version segment goes in front of everything. Version "1.0" becomes prefix
                // "v1.0", giving "/v1.0/api/Orders/{id}".
                if (controllerCtx.versionPrefix != null) {
                    fullPath = combinePaths(controllerCtx.versionPrefix, fullPath);
                }
                String entityId = EntityIds.endpointId(serviceClass, method.getMethodType());
                String produces = mergeContentTypes(controllerCtx.produces,
                        contentTypes(attributes, PRODUCES_ATTR));
                String consumes = mergeContentTypes(controllerCtx.consumes,
                        contentTypes(attributes, CONSUMES_ATTR));
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath(),
                        serviceClass,
                        method.getSimpleName(),
                        httpMethod,
                        fullPath,
                        produces,
                        consumes,
                        FRAMEWORK_CONTROLLER,
                        method.getMethodType().toString()));
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                if (mt == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                String mapped = MAP_METHODS.get(mt.getName());
                if (mapped == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                JavaType.FullyQualified declaring = mt.getDeclaringType();
                if (declaring == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                String declaringFqn = declaring.getFullyQualifiedName();
                // Only MapXxx methods declared in the ASP.NET Core builder or routing namespaces
                // count. A user method that happens to be named MapGet elsewhere is skipped.
                if (!(declaringFqn.startsWith(BUILDER_NS + ".")
                        || declaringFqn.startsWith(ROUTING_NS + "."))) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // MapXxx with no arguments maps to "/". A first argument that is not a string
                // literal (a constant or an interpolation) is recorded as "?".
                String path = method.getArguments().isEmpty()
                        ? "/"
                        : CSharpAttributes.stringLiteral(method.getArguments().get(0));
                if (path == null) {
                    path = "?";
                }

                String groupPrefix = collectGroupPrefix(method.getSelect());
                // Without a group prefix the path is kept exactly as written, so a leading slash
                // is not added here.
                String fullPath = groupPrefix.isEmpty() ? path : combinePaths(groupPrefix, path);

                // The handler is the second argument. With fewer than two arguments the name falls
                // back to "<inline>".
                String handlerName = method.getArguments().size() >= 2
                        ? handlerName(method.getArguments().get(1))
                        : "<inline>";

                // The id is built from file, verb method and full path, so two identical mappings
                // in one file produce the same id.
                String entityId = "endpoint:" + sourcePath() + "#" + mt.getName() + "#" + fullPath;
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath(),
                        declaringFqn,
                        handlerName,
                        mapped,
                        fullPath,
                        null,
                        null,
                        FRAMEWORK_MINIMAL_API,
                        mt.toString()));
                return super.visitMethodInvocation(method, ctx);
            }

            /**
             * Walks a fluent {@code MapGroup(prefix)} chain and returns the joined prefix
             * outermost-first. {@code app.MapGroup("/api/v1").MapGroup("/orders").MapGet("/", ...)}
             * yields {@code "/api/v1/orders"}. Non-MapGroup calls in the chain are ignored,
             * so {@code app.MapGroup("/api").RequireAuthorization().MapGet...} still works.
             */
            private String collectGroupPrefix(@Nullable Expression select) {
                // The chain is walked from the call nearest MapXxx outward. push() puts each outer
                // prefix in front, so iteration runs outermost-first:
                // app.MapGroup("/api").MapGroup("orders") gives "/api/orders".
                Deque<String> prefixes = new ArrayDeque<>();
                Expression current = select;
                while (current instanceof J.MethodInvocation) {
                    J.MethodInvocation inv = (J.MethodInvocation) current;
                    JavaType.Method imt = inv.getMethodType();
                    if (imt != null && "MapGroup".equals(imt.getName())
                            && imt.getDeclaringType() != null) {
                        String declaringFqn = imt.getDeclaringType().getFullyQualifiedName();
                        if (declaringFqn.startsWith(BUILDER_NS + ".")
                                || declaringFqn.startsWith(ROUTING_NS + ".")
                                || ROUTE_GROUP_BUILDER.equals(declaringFqn)) {
                            String arg = inv.getArguments().isEmpty()
                                    ? null
                                    : CSharpAttributes.stringLiteral(inv.getArguments().get(0));
                            // A MapGroup whose argument is not a string literal adds no segment,
                            // but the walk keeps going outward.
                            if (arg != null) {
                                prefixes.push(arg);
                            }
                        }
                    }
                    current = inv.getSelect();
                }
                if (prefixes.isEmpty()) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (String p : prefixes) {
                    sb.append(p.startsWith("/") ? p : "/" + p);
                }
                return sb.toString();
            }
        };
    }

    // ---- Helpers ----

    private static @Nullable ControllerCtx detectController(J.ClassDeclaration classDecl, List<J.Annotation> classAttrs) {
        // A class whose type cannot be resolved is never treated as a controller.
        JavaType.FullyQualified classType = TypeUtils.asFullyQualified(classDecl.getType());
        if (classType == null) {
            return null;
        }
        boolean apiController = CSharpAttributes.has(classAttrs, API_CONTROLLER_ATTR);
        boolean derivesController = derivesFromController(classType);
        if (!apiController && !derivesController) {
            return null;
        }
        J.Annotation route = CSharpAttributes.find(classAttrs, ROUTE_ATTR);
        String produces = contentTypes(classAttrs, PRODUCES_ATTR);
        String consumes = contentTypes(classAttrs, CONSUMES_ATTR);
        String version = extractApiVersion(classAttrs);
        return new ControllerCtx(
                route == null ? null : CSharpAttributes.firstStringArg(route),
                produces,
                consumes,
                version == null ? null : "v" + version);
    }

    /**
     * Reads an API version out of either the modern {@code Asp.Versioning.ApiVersionAttribute}
     * or the legacy {@code Microsoft.AspNetCore.Mvc.ApiVersionAttribute}. A string argument is
     * preferred; otherwise the first non-null literal argument is used.
     */
    private static @Nullable String extractApiVersion(List<J.Annotation> attrs) {
        // When both attributes are present, the Asp.Versioning one takes precedence. Only the
        // first matching attribute of that kind is read.
        J.Annotation versionAttr = CSharpAttributes.find(attrs, API_VERSION_ATTR);
        if (versionAttr == null) {
            versionAttr = CSharpAttributes.find(attrs, API_VERSION_ATTR_LEGACY);
        }
        if (versionAttr == null) {
            return null;
        }
        String literal = CSharpAttributes.firstStringArg(versionAttr);
        if (literal != null) {
            return literal;
        }
        // This is the fallback for non-string versions such as [ApiVersion(2)], where the
        // literal's value is converted with toString().
        if (versionAttr.getArguments() != null) {
            for (Expression arg : versionAttr.getArguments()) {
                if (arg instanceof J.Literal) {
                    Object val = ((J.Literal) arg).getValue();
                    if (val != null) {
                        return val.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every matching attribute and every string argument is collected in order, so
     * [Produces("application/json", "text/xml")] yields "application/json,text/xml". It returns
     * null rather than an empty string when nothing matches, which lets mergeContentTypes fall
     * back to the class level.
     */
    private static @Nullable String contentTypes(List<J.Annotation> attrs, String attrFqn) {
        List<String> out = new ArrayList<>();
        for (J.Annotation a : attrs) {
            if (!attrFqn.equals(CSharpAttributes.fqn(a))) {
                continue;
            }
            if (a.getArguments() == null) {
                continue;
            }
            for (Expression arg : a.getArguments()) {
                String s = CSharpAttributes.stringLiteral(arg);
                if (s != null) {
                    out.add(s);
                }
            }
        }
        return out.isEmpty() ? null : String.join(",", out);
    }

    /** Method-level {@code [Produces]} overrides class-level. Same for {@code [Consumes]}. */
    private static @Nullable String mergeContentTypes(@Nullable String classLevel, @Nullable String methodLevel) {
        // The method-level list replaces the class-level list entirely; the two are never unioned.
        if (methodLevel != null) {
            return methodLevel;
        }
        return classLevel;
    }

    /**
     * True if any supertype in the chain is {@code ControllerBase} or {@code Controller}.
     * Returns {@code false} when supertype info is unavailable.
     */
    private static boolean derivesFromController(JavaType.@Nullable FullyQualified type) {
        // Only the superclass chain is followed, not interfaces. The loop ends at the first type
        // with no known supertype.
        for (JavaType.FullyQualified current = type; current != null; current = current.getSupertype()) {
            String fqn = current.getFullyQualifiedName();
            if (CONTROLLER_BASE.equals(fqn) || CONTROLLER.equals(fqn)) {
                return true;
            }
        }
        return false;
    }

    /** Extracts a meaningful handler display name from the second arg of a {@code MapXxx(...)} call. */
    private static String handlerName(Expression handler) {
        // For a field access or member reference, only the member's simple name is kept, without
        // its qualifier.
        if (handler instanceof J.Identifier) {
            return ((J.Identifier) handler).getSimpleName();
        }
        if (handler instanceof J.FieldAccess) {
            return ((J.FieldAccess) handler).getSimpleName();
        }
        if (handler instanceof J.MemberReference) {
            return ((J.MemberReference) handler).getReference().getSimpleName();
        }
        if (handler instanceof J.Lambda) {
            return "<lambda>";
        }
        return "<inline>";
    }

    /**
     * Joins a controller-level base path and a method-level path with exactly one slash.
     * Empty/null segments collapse; both null yields {@code "/"}. Leading slash is
     * normalized so {@code "/api/users/"} and {@code "users/"} compose identically.
     */
    static String combinePaths(@Nullable String basePath, @Nullable String methodPath) {
        // Examples: ("api/users/", "{id}") gives "/api/users/{id}", (null, "x") gives "/x", and
        // ("/a", "") gives "/a". A trailing slash on the method path is kept as is.
        if (StringUtils.isNullOrEmpty(basePath) && StringUtils.isNullOrEmpty(methodPath)) {
            return "/";
        }
        if (StringUtils.isNullOrEmpty(basePath)) {
            return ensureLeadingSlash(methodPath);
        }
        if (StringUtils.isNullOrEmpty(methodPath)) {
            return ensureLeadingSlash(basePath);
        }
        String base = ensureLeadingSlash(basePath);
        // Only one trailing slash is trimmed from the base, so "/a/" joined with "b" gives "/a/b".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String suffix = methodPath.startsWith("/") ? methodPath : "/" + methodPath;
        return base + suffix;
    }

    private static String ensureLeadingSlash(String s) {
        return s.startsWith("/") ? s : "/" + s;
    }

    /**
     * Resolves the value a {@code [controller]} token in a route template should expand to.
     * Per ASP.NET Core convention, this is the controller's simple name with any trailing
     * {@code "Controller"} suffix removed: {@code OrdersController} → {@code Orders}.
     */
    private static String resolveControllerToken(String fqn) {
        // A name without dots is used whole as the simple name.
        int lastDot = fqn.lastIndexOf('.');
        String simple = lastDot >= 0 ? fqn.substring(lastDot + 1) : fqn;
        // A class named exactly "Controller" yields an empty token.
        if (simple.endsWith("Controller")) {
            simple = simple.substring(0, simple.length() - "Controller".length());
        }
        return simple;
    }

    /** Expands {@code [controller]} to the controller token and renders {@code [action]} as {@code "?"}. */
    private static @Nullable String applyControllerToken(@Nullable String path, String controllerToken) {
        if (path == null) {
            return null;
        }
        // [action] is not resolved to the method name; every action route shows "?" in its place.
        return path.replace("[controller]", controllerToken).replace("[action]", "?");
    }

    @Value
    private static class ControllerCtx {
        @Nullable String basePath;
        @Nullable String produces;
        @Nullable String consumes;
        @Nullable String versionPrefix;
    }
}
