/*
 * Walks C# syntax trees and, for each action method on an ASP.NET Core controller, records one
 * response-schema row for its return type, one more row for each [ProducesResponseType] that
 * carries a numeric status, and one row for each parameter bound from the request. Class visits
 * save the enclosing class name, its route prefix and its controller flag, and restore them
 * afterwards, so nested classes see their own values; method visits read that state. Return types
 * are stripped of Task, ValueTask, ActionResult and one collection layer before recording. Both
 * tables share an endpoint id, so parameter rows join to schema rows.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointParameters;
import io.moderne.prethink.table.EndpointSchemas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Per-endpoint request/response plus per-parameter source
 * ({@code [FromBody]} / {@code [FromQuery]} / {@code [FromRoute]} / {@code
 * [FromHeader]} / {@code [FromForm]}) and wire name.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetEndpointContracts extends Recipe {

    /**
     * Receives the request and response rows. Marked transient so Lombok's generated equals and
     * hashCode leave it out.
     */
    transient EndpointSchemas endpointSchemas = new EndpointSchemas(this)
        .withGroup("architecture");

    /**
     * Receives one row per bound parameter, keyed by the same endpoint id as the schema rows.
     */
    transient EndpointParameters endpointParameters = new EndpointParameters(this)
        .withGroup("architecture");

    /**
     * Attribute and type names below are compared as full .NET names, so each is built on this
     * namespace prefix.
     */
    private static final String NS = "Microsoft.AspNetCore.Mvc";
    private static final String API_CONTROLLER_ATTR = NS + ".ApiControllerAttribute";
    private static final String FROM_BODY = NS + ".FromBodyAttribute";
    private static final String FROM_QUERY = NS + ".FromQueryAttribute";
    private static final String FROM_ROUTE = NS + ".FromRouteAttribute";
    private static final String FROM_HEADER = NS + ".FromHeaderAttribute";
    private static final String FROM_FORM = NS + ".FromFormAttribute";
    private static final String FROM_SERVICES = NS + ".FromServicesAttribute";
    private static final String PRODUCES_RESPONSE_TYPE = NS + ".ProducesResponseTypeAttribute";
    /**
     * The backtick and number is the .NET arity suffix that generic type names carry.
     */
    private static final String ACTION_RESULT_OF_T = NS + ".ActionResult`1";
    private static final String I_ACTION_RESULT = NS + ".IActionResult";

    private static final Set<String> VERB_ATTRS = new HashSet<>(Arrays.asList(
        NS + ".HttpGetAttribute",
        NS + ".HttpPostAttribute",
        NS + ".HttpPutAttribute",
        NS + ".HttpDeleteAttribute",
        NS + ".HttpPatchAttribute",
        NS + ".HttpHeadAttribute",
        NS + ".HttpOptionsAttribute",
        NS + ".RouteAttribute"
    ));

    /**
     * RouteAttribute is absent on purpose, because [Route] gives no verb and is handled separately
     * as "ANY".
     */
    private static final Map<String, String> VERB_BY_ATTR = new HashMap<>();

    static {
        VERB_BY_ATTR.put(NS + ".HttpGetAttribute", "GET");
        VERB_BY_ATTR.put(NS + ".HttpPostAttribute", "POST");
        VERB_BY_ATTR.put(NS + ".HttpPutAttribute", "PUT");
        VERB_BY_ATTR.put(NS + ".HttpDeleteAttribute", "DELETE");
        VERB_BY_ATTR.put(NS + ".HttpPatchAttribute", "PATCH");
        VERB_BY_ATTR.put(NS + ".HttpHeadAttribute", "HEAD");
        VERB_BY_ATTR.put(NS + ".HttpOptionsAttribute", "OPTIONS");
    }

    String displayName = "Find .NET endpoint contracts";
    String description =
        "Extract request body, response body (unwrapping ActionResult<T>/Task<T>), " +
        "and per-parameter binding source ([FromBody/Query/Route/Header/Form]) " +
        "for ASP.NET Core controller endpoints.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new visitor is made per call, and its three fields act as a stack frame for the class
        // currently being visited.
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            private @Nullable String currentClassFqn;
            private @Nullable String currentBasePath;
            private boolean currentIsController;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                                List<J.Annotation> attributes,
                                                                ExecutionContext ctx) {
                // The outer class's values are kept so that, after a nested class is visited, its
                // methods again see the outer prefix and controller flag.
                String prevClass = currentClassFqn;
                String prevPath = currentBasePath;
                boolean prevCtrl = currentIsController;

                // An unresolved class type leaves the name null, and every method in that class is
                // then skipped as an endpoint.
                JavaType.FullyQualified t = TypeUtils.asFullyQualified(classDecl.getType());
                currentClassFqn = t == null ? null : t.getFullyQualifiedName();
                currentIsController = isController(classDecl, attributes, t);
                J.Annotation route = CSharpAttributes.find(attributes, NS + ".RouteAttribute");
                // The class-level [Route] template becomes the base path; it is null when there is
                // no [Route] or it has no string argument.
                currentBasePath = route == null ? null : CSharpAttributes.firstStringArg(route);

                // The finally block restores the outer state even if visiting the body throws.
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClassFqn = prevClass;
                    currentBasePath = prevPath;
                    currentIsController = prevCtrl;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                  List<J.Annotation> attributes,
                                                                  ExecutionContext ctx) {
                // Methods outside controllers, or with no resolved method type, are still
                // traversed but produce no rows.
                if (!currentIsController || currentClassFqn == null || method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }

                String httpMethod = null;
                String methodPath = null;
                // A verb attribute wins and ends the scan, and when several are present the first
                // listed one is used. [Route] only sets "ANY" and keeps scanning, so a verb
                // attribute later in the list replaces it. A verb attribute without a template
                // takes the template of a [Route] beside it, in either order.
                for (J.Annotation a : attributes) {
                    String typeFqn = CSharpAttributes.fqn(a);
                    if (typeFqn == null) continue;
                    if (VERB_BY_ATTR.containsKey(typeFqn)) {
                        httpMethod = VERB_BY_ATTR.get(typeFqn);
                        methodPath = CSharpAttributes.firstStringArg(a);
                        break;
                    }
                    if ((NS + ".RouteAttribute").equals(typeFqn)) {
                        httpMethod = "ANY";
                        methodPath = CSharpAttributes.firstStringArg(a);
                    }
                }
                // Covers a verb attribute with no template, filling the path from any [Route] on
                // the same method.
                if (methodPath == null) {
                    J.Annotation route = CSharpAttributes.find(attributes, NS + ".RouteAttribute");
                    methodPath = route == null ? null : CSharpAttributes.firstStringArg(route);
                }
                // A method with neither a verb attribute nor [Route] is not treated as an
                // endpoint.
                if (httpMethod == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }

                String fullPath = FindAspNetCoreEndpoints.combinePaths(currentBasePath, methodPath);
                // The id depends only on the class name and method type, so every row written for
                // this method below shares it.
                String endpointId = EntityIds.endpointId(currentClassFqn, method.getMethodType());

                // Response — unwrap Task<T> / ValueTask<T> / ActionResult<T>.
                ReturnInfo ri = unwrapReturn(method.getMethodType().getReturnType());
                // For example, a POST always gets 201 and a DELETE 204; a GET returning a bare
                // Task has no body and gets 204, while a GET returning Task<Order> gets 200.
                int status = defaultStatusFor(httpMethod, ri.bodyFqn);

                // Request body — scan parameters for [FromBody].
                String requestBodyFqn = inferRequestBody(method);

                // The request body counts as required exactly when a [FromBody] parameter type was
                // resolved.
                endpointSchemas.insertRow(ctx, new EndpointSchemas.Row(
                    endpointId,
                    sourcePath(),
                    currentClassFqn,
                    method.getSimpleName(),
                    httpMethod,
                    fullPath,
                    requestBodyFqn,
                    requestBodyFqn != null ? "resolved" : "none",
                    requestBodyFqn != null,            // requestBodyRequired
                    status,
                    ri.bodyFqn,
                    ri.bodyFqn != null ? "resolved" : "none",
                    ri.isCollection,
                    "return-type",                     // primary row
                    "ASP.NET Core MVC"
                ));

                // Additional response rows from multiple [ProducesResponseType] attributes.
                for (J.Annotation a : attributes) {
                    // Each such attribute adds a row with its own status but the same request and
                    // response types as the primary row. An attribute with no numeric literal
                    // argument adds nothing.
                    if (PRODUCES_RESPONSE_TYPE.equals(CSharpAttributes.fqn(a))) {
                        Integer s = firstIntArg(a);
                        if (s == null) continue;
                        endpointSchemas.insertRow(ctx, new EndpointSchemas.Row(
                            endpointId, sourcePath(), currentClassFqn, method.getSimpleName(),
                            httpMethod, fullPath,
                            requestBodyFqn, requestBodyFqn != null ? "resolved" : "none",
                            requestBodyFqn != null, s,
                            ri.bodyFqn, ri.bodyFqn != null ? "resolved" : "none", ri.isCollection,
                            "[ProducesResponseType]", "ASP.NET Core MVC"
                        ));
                    }
                }

                // Parameter rows are written after the schema rows and use the same endpoint id.
                emitParameters(ctx, endpointId, method);
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            // -------- Parameters --------

            private void emitParameters(ExecutionContext ctx, String endpointId, J.MethodDeclaration method) {
                if (method.getParameters() == null) return;
                for (Statement param : method.getParameters()) {
                    // Parameters that carry attributes arrive wrapped in an AnnotatedStatement, so
                    // the declaration is unwrapped first; other shapes are skipped.
                    J.VariableDeclarations vd = unwrapToVariableDeclarations(param);
                    if (vd == null) continue;
                    List<J.Annotation> attrs = paramAttributes(param, vd);

                    // Every variable in one declaration shares the same attribute list, so each
                    // gets the same kind.
                    for (J.VariableDeclarations.NamedVariable v : vd.getVariables()) {
                        String kind = paramKind(attrs);
                        // Parameters without a From attribute produce no row. [FromServices]
                        // parameters are skipped because they are injected dependencies, not
                        // request data.
                        if (kind == null) continue;
                        if ("service".equals(kind)) continue;

                        // The variable's own type is preferred, and the declared type expression
                        // is the fallback; if neither resolves, the row is marked "unresolved"
                        // with a null type.
                        JavaType type = v.getType() != null ? v.getType() :
                            vd.getTypeExpression() == null ? null : vd.getTypeExpression().getType();
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);

                        // Only body parameters are flagged as required.
                        endpointParameters.insertRow(ctx, new EndpointParameters.Row(
                            endpointId,
                            paramWireName(attrs, v.getSimpleName()),
                            kind,
                            fq == null ? null : fq.getFullyQualifiedName(),
                            fq != null ? "resolved" : "unresolved",
                            null,               // format — not represented for .NET
                            "body".equals(kind),
                            null,               // defaultValueJson
                            v.getSimpleName()
                        ));
                    }
                }
            }

            // Returns the declaration whether it is bare or inside an AnnotatedStatement, and null
            // for any other statement.
            private J.@Nullable VariableDeclarations unwrapToVariableDeclarations(Statement s) {
                if (s instanceof J.VariableDeclarations) return (J.VariableDeclarations) s;
                if (s instanceof Cs.AnnotatedStatement) {
                    Statement inner = ((Cs.AnnotatedStatement) s).getStatement();
                    if (inner instanceof J.VariableDeclarations) return (J.VariableDeclarations) inner;
                }
                return null;
            }

            // Attributes can sit in the AnnotatedStatement's attribute lists or on the declaration
            // itself, so both are merged.
            private List<J.Annotation> paramAttributes(Statement outer, J.VariableDeclarations vd) {
                List<J.Annotation> result = new ArrayList<>();
                if (outer instanceof Cs.AnnotatedStatement) {
                    result.addAll(CSharpAttributes.flatten(((Cs.AnnotatedStatement) outer).getAttributeLists()));
                }
                if (vd.getLeadingAnnotations() != null) result.addAll(vd.getLeadingAnnotations());
                return result;
            }

            // Checks run in a fixed order, so a parameter carrying both [FromQuery] and
            // [FromRoute] is classed as "query".
            private @Nullable String paramKind(List<J.Annotation> attrs) {
                if (CSharpAttributes.has(attrs, FROM_BODY)) return "body";
                if (CSharpAttributes.has(attrs, FROM_QUERY)) return "query";
                if (CSharpAttributes.has(attrs, FROM_ROUTE)) return "path";
                if (CSharpAttributes.has(attrs, FROM_HEADER)) return "header";
                if (CSharpAttributes.has(attrs, FROM_FORM)) return "form";
                if (CSharpAttributes.has(attrs, FROM_SERVICES)) return "service";
                return null;
            }

            // [FromBody] is not in the list, so a body parameter always keeps its declared name.
            // For example, if [FromQuery] on term yields the string "q", the wire name is "q";
            // otherwise it is "term".
            private String paramWireName(List<J.Annotation> attrs, String defaultName) {
                for (String fqn : Arrays.asList(FROM_QUERY, FROM_ROUTE, FROM_HEADER, FROM_FORM)) {
                    J.Annotation a = CSharpAttributes.find(attrs, fqn);
                    if (a != null) {
                        String s = CSharpAttributes.firstStringArg(a);
                        if (s != null) return s;
                    }
                }
                return defaultName;
            }

            // Only the first [FromBody] parameter counts. If its type does not resolve, the method
            // returns null without looking at later parameters.
            private @Nullable String inferRequestBody(J.MethodDeclaration method) {
                if (method.getParameters() == null) return null;
                for (Statement param : method.getParameters()) {
                    J.VariableDeclarations vd = unwrapToVariableDeclarations(param);
                    if (vd == null) continue;
                    List<J.Annotation> attrs = paramAttributes(param, vd);
                    if (CSharpAttributes.has(attrs, FROM_BODY)) {
                        // The type is taken from the first variable, with the declared type
                        // expression as a fallback when that is null.
                        JavaType t = vd.getVariables().isEmpty() ? null : vd.getVariables().get(0).getType();
                        if (t == null && vd.getTypeExpression() != null) t = vd.getTypeExpression().getType();
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(t);
                        return fq == null ? null : fq.getFullyQualifiedName();
                    }
                }
                return null;
            }

            // Returns the first numeric literal among the arguments. In
            // [ProducesResponseType(typeof(Foo), 404)] the typeof argument is not a literal, so
            // the result is 404; a long literal is narrowed with intValue.
            private @Nullable Integer firstIntArg(J.Annotation a) {
                if (a.getArguments() == null) return null;
                for (Expression arg : a.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object v = ((J.Literal) arg).getValue();
                        if (v instanceof Integer) return (Integer) v;
                        if (v instanceof Number) return ((Number) v).intValue();
                    }
                }
                return null;
            }

            // -------- Helpers --------

            private boolean isController(J.ClassDeclaration cd, List<J.Annotation> attrs,
                                         JavaType.@Nullable FullyQualified classType) {
                // [ApiController] is enough on its own; otherwise the supertype chain is walked
                // until it reaches ControllerBase or Controller, or runs out.
                if (CSharpAttributes.has(attrs, API_CONTROLLER_ATTR)) return true;
                for (JavaType.FullyQualified t = classType; t != null; t = t.getSupertype()) {
                    String fqn = t.getFullyQualifiedName();
                    if ((NS + ".ControllerBase").equals(fqn) || (NS + ".Controller").equals(fqn)) {
                        return true;
                    }
                }
                return false;
            }

            /** Unwraps Task&lt;T&gt;, ValueTask&lt;T&gt;, and ActionResult&lt;T&gt;. */
            private ReturnInfo unwrapReturn(JavaType returnType) {
                if (returnType == null) return ReturnInfo.EMPTY;
                JavaType cur = returnType;
                // Each round tries Task, then ValueTask, then ActionResult, and at most four
                // rounds run. For Task<ActionResult<Foo>>, round one removes Task and then
                // ActionResult, giving Foo; round two changes nothing and stops.
                for (int i = 0; i < 4; i++) {
                    JavaType next = cur;
                    next = unwrapParameterizedNamed(next, "System.Threading.Tasks.Task");
                    next = unwrapParameterizedNamed(next, "System.Threading.Tasks.ValueTask");
                    next = unwrapParameterizedNamed(next, "Microsoft.AspNetCore.Mvc.ActionResult");
                    // Comparing by identity works because the unwrap helper returns the same
                    // object when nothing matches.
                    if (next == cur) break;
                    cur = next;
                }

                // Only one collection layer is removed and flagged. List<Foo> gives Foo with
                // isCollection true, but List<List<Foo>> gives List<Foo>, which still carries its
                // generic parameter.
                boolean isCollection = false;
                if (cur instanceof JavaType.Parameterized) {
                    JavaType.Parameterized p = (JavaType.Parameterized) cur;
                    if (p.getType() != null) {
                        String f = p.getType().getFullyQualifiedName();
                        if (f.startsWith("System.Collections.Generic.IEnumerable") ||
                            f.startsWith("System.Collections.Generic.IList") ||
                            f.startsWith("System.Collections.Generic.List") ||
                            f.startsWith("System.Collections.Generic.ICollection")) {
                            isCollection = true;
                            if (!p.getTypeParameters().isEmpty()) {
                                cur = p.getTypeParameters().get(0);
                            }
                        }
                    }
                }

                // Types that TypeUtils cannot view as fully qualified, such as primitives, yield
                // no body.
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(cur);
                if (fq == null) return ReturnInfo.EMPTY;
                String fqn = fq.getFullyQualifiedName();
                // A wrapper left without a type argument, such as IActionResult or a plain Task,
                // says nothing about the body, so it is reported as none.
                if (I_ACTION_RESULT.equals(fqn) ||
                    "Microsoft.AspNetCore.Mvc.ActionResult".equals(fqn) ||
                    "System.Threading.Tasks.Task".equals(fqn) ||
                    "System.Threading.Tasks.ValueTask".equals(fqn)) {
                    return ReturnInfo.EMPTY;
                }
                return new ReturnInfo(fqn, isCollection);
            }

            // Accepts the exact name, the name with a `1 suffix, or any arity suffix, but only
            // ever returns the first type argument.
            private JavaType unwrapParameterizedNamed(JavaType t, String wantedFqn) {
                if (t instanceof JavaType.Parameterized) {
                    JavaType.Parameterized p = (JavaType.Parameterized) t;
                    if (p.getType() != null) {
                        String fqn = p.getType().getFullyQualifiedName();
                        if ((wantedFqn.equals(fqn) || fqn.equals(wantedFqn + "`1") ||
                             fqn.startsWith(wantedFqn + "`")) && !p.getTypeParameters().isEmpty()) {
                            return p.getTypeParameters().get(0);
                        }
                    }
                }
                return t;
            }

            // The verb is checked before the body, so POST gives 201 and DELETE gives 204 whatever
            // they return; other verbs give 204 with no body and 200 with one.
            private int defaultStatusFor(String verb, @Nullable String bodyFqn) {
                if ("POST".equals(verb)) return 201;
                if ("DELETE".equals(verb)) return 204;
                if (bodyFqn == null) return 204;
                return 200;
            }
        };
    }

    /**
     * Holds the resolved response type name and whether a collection layer was removed. EMPTY is
     * the shared value meaning no body type.
     */
    private static class ReturnInfo {
        static final ReturnInfo EMPTY = new ReturnInfo(null, false);
        final @Nullable String bodyFqn;
        final boolean isCollection;
        ReturnInfo(@Nullable String bodyFqn, boolean isCollection) {
            this.bodyFqn = bodyFqn;
            this.isCollection = isCollection;
        }
    }
}
