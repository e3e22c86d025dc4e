/*
 * Builds two data tables describing the request and response contracts of REST handlers in Spring
 * MVC, JAX-RS and Micronaut controllers. The scanning pass runs first over interface-like
 * controllers. It stores each handler's HTTP info, a position-indexed list of parameter
 * classifications and the request body in the shared `InheritedEndpoints` accumulator, keyed by
 * method type. The visiting pass then walks concrete controllers. It uses a method's own mapping
 * annotation or, failing that, the contract recorded for the interface method it overrides, and
 * emits parameter rows plus one schema row per response status. Static helpers classify parameters
 * by annotation FQN and read annotation attributes, but only from literal arguments.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointParameters;
import io.moderne.prethink.table.EndpointSchemas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Extracts per-endpoint <em>contract-level</em> details — request/response schemas
 * and parameters — into two data tables:
 * <ul>
 *   <li>{@code EndpointSchemas} — one row per (endpoint, response status code).
 *       For handlers without {@code @ApiResponse}, a single row is
 *       emitted with {@code statusCode=200} (or the method's {@code @ResponseStatus}
 *       / class-level {@code @ResponseStatus} default) and the return type.</li>
 *   <li>{@code EndpointParameters} — one row per parameter.</li>
 * </ul>
 *
 * <p>Frameworks supported:
 * <ul>
 *   <li>Spring MVC</li>
 *   <li>JAX-RS</li>
 *   <li>Micronaut</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class FindEndpointContracts extends ScanningRecipe<InheritedEndpoints> {

    /**
     * Receives one row per endpoint and response status. Lombok's generated equals and hashCode
     * skip transient fields, so this table does not affect recipe equality.
     */
    transient EndpointSchemas endpointSchemas = new EndpointSchemas(this)
            .withGroup("architecture");

    transient EndpointParameters endpointParameters = new EndpointParameters(this)
            .withGroup("architecture");

    // ─────────────────────── FQN constants ───────────────────────

    static final String SPRING_REQUEST_BODY = "org.springframework.web.bind.annotation.RequestBody";
    static final String SPRING_PATH_VARIABLE = "org.springframework.web.bind.annotation.PathVariable";
    static final String SPRING_REQUEST_PARAM = "org.springframework.web.bind.annotation.RequestParam";
    static final String SPRING_REQUEST_HEADER = "org.springframework.web.bind.annotation.RequestHeader";
    static final String SPRING_REQUEST_PART = "org.springframework.web.bind.annotation.RequestPart";
    static final String SPRING_MODEL_ATTRIBUTE = "org.springframework.web.bind.annotation.ModelAttribute";
    static final String SPRING_RESPONSE_STATUS = "org.springframework.web.bind.annotation.ResponseStatus";

    /**
     * JAX-RS annotations are matched under both the javax and jakarta namespaces, so each lookup
     * below tests both names.
     */
    static final String JAXRS_PATH_PARAM = "javax.ws.rs.PathParam";
    static final String JAKARTA_PATH_PARAM = "jakarta.ws.rs.PathParam";
    static final String JAXRS_QUERY_PARAM = "javax.ws.rs.QueryParam";
    static final String JAKARTA_QUERY_PARAM = "jakarta.ws.rs.QueryParam";
    static final String JAXRS_HEADER_PARAM = "javax.ws.rs.HeaderParam";
    static final String JAKARTA_HEADER_PARAM = "jakarta.ws.rs.HeaderParam";
    static final String JAXRS_FORM_PARAM = "javax.ws.rs.FormParam";
    static final String JAKARTA_FORM_PARAM = "jakarta.ws.rs.FormParam";
    static final String JAXRS_DEFAULT_VALUE = "javax.ws.rs.DefaultValue";
    static final String JAKARTA_DEFAULT_VALUE = "jakarta.ws.rs.DefaultValue";

    static final String MICRONAUT_BODY = "io.micronaut.http.annotation.Body";
    static final String MICRONAUT_PATH_VARIABLE = "io.micronaut.http.annotation.PathVariable";
    static final String MICRONAUT_QUERY_VALUE = "io.micronaut.http.annotation.QueryValue";
    static final String MICRONAUT_HEADER = "io.micronaut.http.annotation.Header";
    static final String MICRONAUT_PART = "io.micronaut.http.annotation.Part";

    static final String API_RESPONSE = "io.swagger.v3.oas.annotations.responses.ApiResponse";
    static final String API_RESPONSES = "io.swagger.v3.oas.annotations.responses.ApiResponses";

    private static final Map<String, Integer> HTTP_STATUS_CONSTANTS = new HashMap<>();

    String displayName = "Find endpoint contracts";

    String description = "Extract per-endpoint request body, response body (per status code), and parameter " +
                         "details from Spring/JAX-RS/Micronaut handlers to support OpenAPI 3.0.3 spec " +
                         "generation and consumer/provider contract-test generation. Walks interface " +
                         "inheritance for OpenAPI-codegen-first projects.";

    static {
        // Only these constants resolve. For example `HttpStatus.I_AM_A_TEAPOT` is absent, so a
        // `@ResponseStatus` naming it is treated as if no status were given.
        HTTP_STATUS_CONSTANTS.put("OK", 200);
        HTTP_STATUS_CONSTANTS.put("CREATED", 201);
        HTTP_STATUS_CONSTANTS.put("ACCEPTED", 202);
        HTTP_STATUS_CONSTANTS.put("NO_CONTENT", 204);
        HTTP_STATUS_CONSTANTS.put("MOVED_PERMANENTLY", 301);
        HTTP_STATUS_CONSTANTS.put("FOUND", 302);
        HTTP_STATUS_CONSTANTS.put("NOT_MODIFIED", 304);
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
        HTTP_STATUS_CONSTANTS.put("NOT_IMPLEMENTED", 501);
        HTTP_STATUS_CONSTANTS.put("BAD_GATEWAY", 502);
        HTTP_STATUS_CONSTANTS.put("SERVICE_UNAVAILABLE", 503);
        HTTP_STATUS_CONSTANTS.put("GATEWAY_TIMEOUT", 504);
    }

    /**
     * A fresh, empty accumulator per run; the scanner fills it and the visitor only reads it.
     */
    @Override
    public InheritedEndpoints getInitialValue(ExecutionContext ctx) {
        return new InheritedEndpoints();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(InheritedEndpoints acc) {
        // Records handler contracts declared on interface-like controllers so that
        // implementing classes can inherit them in the visitor phase.
        return new JavaIsoVisitor<ExecutionContext>() {
            // Controller info of the innermost class being visited, or null when that class is not
            // interface-like. Methods visited while this is null are ignored.
            private RestEndpointDetector.@Nullable ControllerInfo classCtx;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without type attribution the class and all of its members are skipped, because
                // `super` is never called.
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // This phase looks only for interface-like controllers. Their handler contracts
                // are stored in the accumulator under each method's type, so the visitor phase can
                // find them through an implementing method's override.
                // The enclosing class's context is restored after a nested type, so handlers
                // declared after it are recorded under the enclosing class.
                RestEndpointDetector.@Nullable ControllerInfo outerCtx = classCtx;
                // A nested class that is not interface-like sets this to null, so its own methods
                // are not recorded even inside an interface controller.
                classCtx = RestEndpointDetector.detectInterfaceLikeController(classDecl);
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                classCtx = outerCtx;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // The method type is required because it is the key the visitor later uses to find
                // this contract through an override.
                if (classCtx == null || method.getMethodType() == null) {
                    return method;
                }
                RestEndpointDetector.HandlerInfo handler = RestEndpointDetector.detectHandler(classCtx, method);
                if (handler == null) {
                    return method;
                }

                // The list is positional, with one slot per parameter and null where no annotation
                // was recognised. For example `(@PathVariable id, HttpServletRequest req,
                // @RequestBody Foo f)` gives `[PATH, null, BODY]`, which the visitor reads by
                // index.
                List<ParamClassification> params = new ArrayList<>();
                String requestBodyFqn = null;
                boolean requestBodyRequired = true;
                for (Statement s : method.getParameters()) {
                    // Non-declaration entries (such as the empty placeholder of a no-argument
                    // method) still take a slot, so positions stay aligned with the visitor's
                    // `idx` counter.
                    if (!(s instanceof J.VariableDeclarations)) {
                        params.add(null);
                        continue;
                    }
                    J.VariableDeclarations vd = (J.VariableDeclarations) s;
                    for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
                        ParamClassification c = classifyParameter(vd, var);
                        params.add(c);
                        // If several parameters are classified as BODY, the last one determines
                        // the recorded body type and its required flag.
                        if (c != null && c.kind == ParamClassification.ParamKind.BODY) {
                            requestBodyFqn = c.typeFqn;
                            requestBodyRequired = c.required;
                        }
                    }
                }

                acc.recordWithContract(method.getMethodType(), classCtx, handler, params, requestBodyFqn, requestBodyRequired);
                return method;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(InheritedEndpoints acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            // State for the class currently being visited. All three fields are null outside a
            // detected controller, and `visitMethodDeclaration` ignores methods when the first two
            // are null.
            private RestEndpointDetector.@Nullable ControllerInfo controller;
            private @Nullable String controllerClassFqn;
            // Status from a class-level `@ResponseStatus`. It becomes the default status for
            // handlers that declare none of their own.
            private @Nullable Integer classResponseStatus;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // Controller state is replaced for each class visit and the enclosing class's state
                // is restored after it, so a nested class neither leaks its state into nor clears
                // that of the enclosing controller's later handlers.
                RestEndpointDetector.@Nullable ControllerInfo outerController = controller;
                @Nullable String outerClassFqn = controllerClassFqn;
                @Nullable Integer outerResponseStatus = classResponseStatus;
                // Detection returns null for classes that are not controllers.
                controller = RestEndpointDetector.detectController(classDecl);
                controllerClassFqn = controller != null
                        ? classDecl.getType().getFullyQualifiedName()
                        : null;
                classResponseStatus = null;
                // A class that is not a controller restores the enclosing state and returns
                // without visiting its members. Its methods, and any classes nested inside it, are
                // therefore never reported.
                if (controller == null) {
                    controller = outerController;
                    controllerClassFqn = outerClassFqn;
                    classResponseStatus = outerResponseStatus;
                    return classDecl;
                }
                // If the annotation's argument cannot be resolved, the class default stays null
                // and handlers fall back to 200.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
                    if (t == null) continue;
                    if (SPRING_RESPONSE_STATUS.equals(t.getFullyQualifiedName())) {
                        classResponseStatus = extractHttpStatusArg(annotation);
                    }
                }
                // Members are visited only after all three fields are set, so each handler sees
                // this class's base path, FQN and default status.
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                controller = outerController;
                controllerClassFqn = outerClassFqn;
                classResponseStatus = outerResponseStatus;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                if (controller == null || method.getMethodType() == null || controllerClassFqn == null) {
                    return method;
                }

                // A null result means the method has no mapping annotation of its own; the
                // inherited lookup below is tried next.
                RestEndpointDetector.HandlerInfo handler = RestEndpointDetector.detectHandler(controller, method);
                String framework = controller.framework;
                InheritedEndpoints.Inherited inherited = null;

                if (handler == null) {
                    // Finds the contract the scanner recorded for an interface method that this
                    // method overrides. If there is none, the method is not an endpoint.
                    inherited = acc.lookupOverride(method.getMethodType());
                    if (inherited == null) {
                        return method;
                    }
                    // The inherited path is combined with this class's base path, because the
                    // interface contract does not know which class implements it.
                    String fullPath = FindServiceEndpoints.inheritedPath(controller.basePath, inherited);
                    // Class-level `produces` and `consumes` values take precedence over the
                    // interface handler's values when they are set.
                    handler = new RestEndpointDetector.HandlerInfo(
                            inherited.handlerInfo.httpMethod,
                            fullPath,
                            controller.produces != null ? controller.produces : inherited.handlerInfo.produces,
                            controller.consumes != null ? controller.consumes : inherited.handlerInfo.consumes);
                    // A controller detected only through inheritance reports the interface
                    // controller's framework, so rows name a real framework.
                    if ("Inherited".equals(framework)) {
                        framework = inherited.controllerInfo.framework;
                    }
                }

                // The same id is written to both tables, so parameter rows can be joined to schema
                // rows.
                String endpointId = EntityIds.endpointId(controllerClassFqn, method.getMethodType());
                // Throws if the cursor has no enclosing `SourceFile`; the visitor is only run over
                // source files.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Contract processing — parameters and response rows
                ParameterResult paramResult = processParameters(method, endpointId, ctx, inherited);
                List<ResponseRow> responseRows = extractResponseRows(method, handler.httpMethod, classResponseStatus);

                // Emit one EndpointSchemas row per (endpoint, response status code).
                // The request body is constant across rows for this endpoint, so report
                // its resolution on every row.
                String requestBodyResolution = paramResult.requestBodyFqn != null
                        ? paramResult.requestBodyResolution : "none";
                for (ResponseRow r : responseRows) {
                    // Response rows with no body type, such as `void` returns, report `"none"`
                    // whatever resolution was computed for them.
                    String responseBodyResolution = r.responseBodyFqn != null ? r.responseBodyResolution : "none";
                    endpointSchemas.insertRow(ctx, new EndpointSchemas.Row(
                            endpointId, sourcePath, controllerClassFqn, method.getSimpleName(),
                            handler.httpMethod, handler.fullPath,
                            paramResult.requestBodyFqn, requestBodyResolution, paramResult.requestBodyRequired,
                            r.status, r.responseBodyFqn, responseBodyResolution, r.responseIsCollection,
                            r.source, framework));
                }

                return method;
            }

            private ParameterResult processParameters(J.MethodDeclaration method, String endpointId,
                                                       ExecutionContext ctx,
                                                       InheritedEndpoints.@Nullable Inherited inherited) {
                // Starts from the interface's recorded body. A BODY parameter classified below
                // overrides it. Required defaults to true unless the inherited contract says
                // otherwise.
                String requestBodyFqn = inherited != null ? inherited.requestBodyFqn : null;
                String requestBodyResolution = inherited != null && inherited.requestBodyFqn != null
                        ? "resolved" : "unresolved";
                boolean requestBodyRequired = inherited == null || inherited.requestBodyRequired;
                // Counts parameter positions the same way the scanner builds its list: one step
                // per non-declaration entry and one per named variable, whether classified or not.
                // Both loops must step in the same way, or inherited classifications would attach
                // to the wrong parameters.
                int idx = 0;
                for (Statement s : method.getParameters()) {
                    if (!(s instanceof J.VariableDeclarations)) {
                        idx++;
                        continue;
                    }
                    J.VariableDeclarations vd = (J.VariableDeclarations) s;
                    for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
                        ParamClassification c = classifyParameter(vd, var);
                        // Inheritance applies only when the implementing parameter carries no
                        // recognised annotation of its own, so a local annotation always wins.
                        if (c == null && inherited != null && idx < inherited.parameters.size()) {
                            ParamClassification inheritedParam = inherited.parameters.get(idx);
                            if (inheritedParam != null) {
                                // The implementing method's own declared type is preferred. The
                                // interface's type is used only when unwrapping yields no FQN.
                                TypeUnwrapper.Unwrapped uw = TypeUnwrapper.unwrap(vd.getType());
                                String typeFqn = uw.innerFqn();
                                String typeRes = uw.resolution();
                                if (typeFqn == null) {
                                    typeFqn = inheritedParam.typeFqn;
                                    typeRes = inheritedParam.typeResolution;
                                }
                                // Kind, wire name, format, required flag and default all come from
                                // the interface parameter; only the type may be local.
                                c = new ParamClassification(inheritedParam.kind, inheritedParam.wireName,
                                        typeFqn, typeRes, inheritedParam.format,
                                        inheritedParam.required, inheritedParam.defaultValue);
                            }
                        }
                        if (c == null) {
                            idx++;
                            continue;
                        }
                        // BODY parameters produce no parameter row; their details go to every
                        // schema row instead. If several appear, the last one wins.
                        if (c.kind == ParamClassification.ParamKind.BODY) {
                            requestBodyFqn = c.typeFqn;
                            requestBodyResolution = c.typeResolution;
                            requestBodyRequired = c.required;
                        } else if (c.kind == ParamClassification.ParamKind.FORM_OBJECT) {
                            // A model attribute whose type cannot be named produces no row at all.
                            if (c.typeFqn != null) {
                                emitFormParamsForModelAttribute(c.typeFqn, endpointId, ctx);
                            }
                        } else {
                            // PATH, QUERY, HEADER, PART and FORM kinds each produce one row, with
                            // the kind's CSV label and the Java variable name in the last column.
                            endpointParameters.insertRow(ctx, new EndpointParameters.Row(
                                    endpointId, c.wireName, c.kind.csv,
                                    c.typeFqn, c.typeResolution, c.format, c.required,
                                    c.defaultValue, var.getSimpleName()));
                        }
                        idx++;
                    }
                }
                return new ParameterResult(requestBodyFqn, requestBodyResolution, requestBodyRequired);
            }

            private void emitFormParamsForModelAttribute(String modelClassFqn, String endpointId,
                                                         ExecutionContext ctx) {
                // The model class's fields are not expanded. One row with wire name `"*"` stands
                // for all of them, and is marked resolved only when the type name contains a
                // package dot.
                endpointParameters.insertRow(ctx, new EndpointParameters.Row(
                        endpointId, "*", ParamClassification.ParamKind.FORM.csv,
                        modelClassFqn, modelClassFqn.contains(".") ? "resolved" : "simple-name",
                        null, false, null, "modelAttribute"));
            }

            private List<ResponseRow> extractResponseRows(J.MethodDeclaration method, String httpMethod,
                                                          @Nullable Integer classResponseStatus) {
                // Collects `@ApiResponse` rows in annotation order and remembers any method-level
                // `@ResponseStatus` for the defaulting below.
                List<ResponseRow> rows = new ArrayList<>();
                Integer responseStatusAnno = null;

                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
                    if (t == null) continue;
                    String fqn = t.getFullyQualifiedName();

                    if (SPRING_RESPONSE_STATUS.equals(fqn)) {
                        responseStatusAnno = extractHttpStatusArg(annotation);
                    }
                    if (API_RESPONSE.equals(fqn)) {
                        ResponseRow r = buildApiResponseRow(annotation, method);
                        // An `@ApiResponse` without a parseable `responseCode` is dropped.
                        if (r != null) rows.add(r);
                    }
                    if (API_RESPONSES.equals(fqn) && annotation.getArguments() != null) {
                        // Each argument of the container may be a named array, a bare array or a
                        // single annotation; `collectNestedAnnotations` handles all three.
                        for (Expression arg : annotation.getArguments()) {
                            for (J.Annotation nested : collectNestedAnnotations(arg)) {
                                ResponseRow r = buildApiResponseRow(nested, method);
                                if (r != null) rows.add(r);
                            }
                        }
                    }
                }

                // Without `@ApiResponse` rows, the single return-type row takes its status from
                // the method annotation first, then the class annotation, then 200. For example, a
                // handler with no status annotations yields `(200, "return-type")`.
                if (rows.isEmpty()) {
                    int status;
                    String source;
                    if (responseStatusAnno != null) {
                        status = responseStatusAnno;
                        source = "@ResponseStatus";
                    } else if (classResponseStatus != null) {
                        status = classResponseStatus;
                        source = "@ResponseStatus(class)";
                    } else {
                        status = 200;
                        source = "return-type";
                    }
                    rows.add(buildReturnTypeRow(method, status, source));
                } else if (responseStatusAnno != null) {
                    rows.add(0, buildReturnTypeRow(method, responseStatusAnno, "@ResponseStatus"));
                } else if (classResponseStatus != null) {
                    rows.add(0, buildReturnTypeRow(method, classResponseStatus, "@ResponseStatus(class)"));
                }

                return rows;
            }

            private ResponseRow buildReturnTypeRow(J.MethodDeclaration method, int status, String source) {
                // Prefers the type attributed to the written return type. It falls back to the
                // method type's return type when there is no return type expression or that
                // expression is unattributed.
                JavaType returnType = method.getReturnTypeExpression() == null ? null
                        : method.getReturnTypeExpression().getType();
                if (returnType == null && method.getMethodType() != null) {
                    returnType = method.getMethodType().getReturnType();
                }
                TypeUnwrapper.Unwrapped unwrapped = TypeUnwrapper.unwrap(returnType);
                String bodyFqn = unwrapped.innerFqn();
                String resolution = unwrapped.resolution();
                // A `void` return means no response body, so the FQN is cleared and resolution
                // becomes `"none"`.
                if ("void".equals(bodyFqn)) {
                    bodyFqn = null;
                    resolution = "none";
                }
                return new ResponseRow(status, bodyFqn, resolution, unwrapped.isCollection, source);
            }

            private @Nullable ResponseRow buildApiResponseRow(J.Annotation annotation, J.MethodDeclaration method) {
                // `responseCode` is a string in the annotation. `"200"` parses to 200, while a
                // non-numeric code such as `"default"` yields null and the row is skipped.
                String codeStr = readStringAttr(annotation, "responseCode");
                Integer status = codeStr != null ? tryParseInt(codeStr) : null;
                if (status == null) {
                    return null;
                }
                // The body type comes only from `content`, then `schema`, then `implementation`.
                // When it is absent the resolution is `"unresolved"`, and collection detection is
                // always false for these rows.
                String bodyFqn = readApiResponseImplementation(annotation);
                String resolution = bodyFqn == null ? "unresolved"
                        : bodyFqn.contains(".") ? "resolved" : "simple-name";
                return new ResponseRow(status, bodyFqn, resolution, false, "@ApiResponse");
            }
        };
    }

    // ─────────────────────── Shared static helpers ───────────────────────

    static @Nullable ParamClassification classifyParameter(J.VariableDeclarations vd,
                                                           J.VariableDeclarations.NamedVariable var) {
        // Type, format and JAX-RS default are computed once up front. The first annotation in
        // declaration order that matches a known FQN decides the kind, and null is returned when
        // none matches.
        JavaType paramType = vd.getType();
        List<J.Annotation> annotations = vd.getLeadingAnnotations();
        TypeUnwrapper.Unwrapped unwrapped = TypeUnwrapper.unwrap(paramType);
        String typeFqn = unwrapped.innerFqn();
        String typeRes = unwrapped.resolution();
        String format = FormatDetector.detect(unwrapped.innerType, annotations);
        // A JAX-RS `@DefaultValue` applies to path, query, header and form parameters regardless
        // of where it sits among the annotations.
        String defaultValue = extractJaxRsDefault(annotations);

        for (J.Annotation annotation : annotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null) continue;
            String fqn = t.getFullyQualifiedName();

            if (SPRING_REQUEST_BODY.equals(fqn) || MICRONAUT_BODY.equals(fqn)) {
                // Body parameters use the Java variable name and carry no default. Required is
                // true unless `required = false` is written as a literal.
                boolean required = readBooleanAttr(annotation, "required", true);
                return new ParamClassification(ParamClassification.ParamKind.BODY, var.getSimpleName(),
                        typeFqn, typeRes, format, required, null);
            }
            if (SPRING_REQUEST_PART.equals(fqn) || MICRONAUT_PART.equals(fqn)) {
                // The wire name is the first non-empty value of `value` (positional or named),
                // then `name`, then the variable name. For example `@RequestPart("file")
                // MultipartFile f` gives `"file"`.
                String wireName = firstNonEmpty(readStringAttr(annotation, "value"),
                        readStringAttr(annotation, "name"), var.getSimpleName());
                boolean required = readBooleanAttr(annotation, "required", true);
                return new ParamClassification(ParamClassification.ParamKind.PART, wireName, typeFqn, typeRes, format, required, null);
            }
            if (SPRING_MODEL_ATTRIBUTE.equals(fqn)) {
                // Format is not recorded, and the parameter is marked not required, because it is
                // later reported only as the wildcard form row.
                return new ParamClassification(ParamClassification.ParamKind.FORM_OBJECT, var.getSimpleName(),
                        typeFqn, typeRes, null, false, null);
            }
            if (SPRING_PATH_VARIABLE.equals(fqn) || JAXRS_PATH_PARAM.equals(fqn) || JAKARTA_PATH_PARAM.equals(fqn)
                    || MICRONAUT_PATH_VARIABLE.equals(fqn)) {
                String wireName = firstNonEmpty(readStringAttr(annotation, "value"),
                        readStringAttr(annotation, "name"), var.getSimpleName());
                // Path parameters are always marked required, even when a default is found.
                return new ParamClassification(ParamClassification.ParamKind.PATH, wireName,
                        typeFqn, typeRes, format, true, defaultValue);
            }
            if (SPRING_REQUEST_PARAM.equals(fqn) || JAXRS_QUERY_PARAM.equals(fqn) || JAKARTA_QUERY_PARAM.equals(fqn)
                    || MICRONAUT_QUERY_VALUE.equals(fqn)) {
                String wireName = firstNonEmpty(readStringAttr(annotation, "value"),
                        readStringAttr(annotation, "name"), var.getSimpleName());
                // Any default forces required to false, even with an explicit `required = true`.
                // For example `@RequestParam(value = "size", defaultValue = "10") int s` gives
                // wire name `"size"`, required false and default `"10"`.
                boolean required = readBooleanAttr(annotation, "required", true);
                // An explicit defaultValue attribute wins over a JAX-RS @DefaultValue.
                String declaredDefault = readStringAttr(annotation, "defaultValue");
                String chosenDefault = declaredDefault != null ? declaredDefault : defaultValue;
                if (chosenDefault != null) required = false;
                return new ParamClassification(ParamClassification.ParamKind.QUERY, wireName,
                        typeFqn, typeRes, format, required, chosenDefault);
            }
            if (SPRING_REQUEST_HEADER.equals(fqn) || JAXRS_HEADER_PARAM.equals(fqn) || JAKARTA_HEADER_PARAM.equals(fqn)
                    || MICRONAUT_HEADER.equals(fqn)) {
                String wireName = firstNonEmpty(readStringAttr(annotation, "value"),
                        readStringAttr(annotation, "name"), var.getSimpleName());
                // Headers follow the same default-beats-required rule as query parameters,
                // including the fallback to a JAX-RS `@DefaultValue`.
                boolean required = readBooleanAttr(annotation, "required", true);
                String declaredDefault = readStringAttr(annotation, "defaultValue");
                String chosenDefault = declaredDefault != null ? declaredDefault : defaultValue;
                if (chosenDefault != null) required = false;
                return new ParamClassification(ParamClassification.ParamKind.HEADER, wireName,
                        typeFqn, typeRes, format, required, chosenDefault);
            }
            if (JAXRS_FORM_PARAM.equals(fqn) || JAKARTA_FORM_PARAM.equals(fqn)) {
                String wireName = firstNonEmpty(readStringAttr(annotation, "value"),
                        readStringAttr(annotation, "name"), var.getSimpleName());
                // Form parameters are always marked required, even when a JAX-RS default is
                // present.
                return new ParamClassification(ParamClassification.ParamKind.FORM, wireName,
                        typeFqn, typeRes, format, true, defaultValue);
            }
        }
        return null;
    }

    private static @Nullable Integer extractHttpStatusArg(J.Annotation annotation) {
        // Accepts a positional argument or a named `value`/`code` argument and skips others such
        // as `reason`. The first argument that resolves wins; for example `@ResponseStatus(code =
        // HttpStatus.CREATED, reason = "x")` gives 201.
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            Expression valueExpr = arg;
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                if (!"value".equals(name) && !"code".equals(name)) continue;
                valueExpr = assignment.getAssignment();
            }
            Integer parsed = resolveHttpStatusExpression(valueExpr);
            if (parsed != null) return parsed;
        }
        return null;
    }

    private static @Nullable Integer resolveHttpStatusExpression(Expression expr) {
        // Integer literals are returned directly, and string literals are parsed after trimming.
        if (expr instanceof J.Literal) {
            Object v = ((J.Literal) expr).getValue();
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof String) return tryParseInt((String) v);
            return null;
        }
        // Only the simple name is used and the qualifier is ignored, so any type's constant named
        // `OK` resolves to 200.
        if (expr instanceof J.FieldAccess) {
            // HttpStatus.OK or org.springframework.http.HttpStatus.OK
            String simple = ((J.FieldAccess) expr).getSimpleName();
            return HTTP_STATUS_CONSTANTS.get(simple);
        }
        if (expr instanceof J.Identifier) {
            // Bare constant after a static import (e.g. OK)
            String simple = ((J.Identifier) expr).getSimpleName();
            return HTTP_STATUS_CONSTANTS.get(simple);
        }
        return null;
    }

    private static List<J.Annotation> collectNestedAnnotations(Expression arg) {
        // Unwraps a named argument such as `value = {...}` so that both named and positional forms
        // are handled alike.
        Expression value = arg;
        if (arg instanceof J.Assignment) {
            value = ((J.Assignment) arg).getAssignment();
        }
        if (value instanceof J.NewArray) {
            J.NewArray array = (J.NewArray) value;
            // An array without an initializer contributes nothing; elements that are not
            // annotations are also skipped.
            if (array.getInitializer() == null) return Collections.emptyList();
            List<J.Annotation> out = new ArrayList<>();
            for (Expression el : array.getInitializer()) {
                if (el instanceof J.Annotation) {
                    out.add((J.Annotation) el);
                }
            }
            return out;
        }
        if (value instanceof J.Annotation) {
            return Collections.singletonList((J.Annotation) value);
        }
        return Collections.emptyList();
    }

    private static @Nullable String readApiResponseImplementation(J.Annotation annotation) {
        // Follows `content = @Content(schema = @Schema(implementation = X.class))`, where
        // `content` may also be an array. The first class literal whose target type is attributed
        // wins.
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            if (!(arg instanceof J.Assignment)) continue;
            J.Assignment a = (J.Assignment) arg;
            String name = a.getVariable() instanceof J.Identifier
                    ? ((J.Identifier) a.getVariable()).getSimpleName() : "";
            if (!"content".equals(name)) continue;
            Expression contentExpr = a.getAssignment();
            List<J.Annotation> contents = collectNestedAnnotations(contentExpr);
            if (contents.isEmpty() && contentExpr instanceof J.Annotation) {
                contents = Collections.singletonList((J.Annotation) contentExpr);
            }
            for (J.Annotation contentAnno : contents) {
                if (contentAnno.getArguments() == null) continue;
                for (Expression cArg : contentAnno.getArguments()) {
                    if (!(cArg instanceof J.Assignment)) continue;
                    J.Assignment cA = (J.Assignment) cArg;
                    String cName = cA.getVariable() instanceof J.Identifier
                            ? ((J.Identifier) cA.getVariable()).getSimpleName() : "";
                    if (!"schema".equals(cName)) continue;
                    Expression schemaExpr = cA.getAssignment();
                    if (schemaExpr instanceof J.Annotation) {
                        J.Annotation schemaAnno = (J.Annotation) schemaExpr;
                        if (schemaAnno.getArguments() == null) continue;
                        for (Expression sArg : schemaAnno.getArguments()) {
                            if (!(sArg instanceof J.Assignment)) continue;
                            J.Assignment sA = (J.Assignment) sArg;
                            String sName = sA.getVariable() instanceof J.Identifier
                                    ? ((J.Identifier) sA.getVariable()).getSimpleName() : "";
                            if (!"implementation".equals(sName)) continue;
                            Expression implExpr = sA.getAssignment();
                            // `X.class` parses as a field access whose target is `X`, so the FQN
                            // is read from the target's type.
                            if (implExpr instanceof J.FieldAccess) {
                                JavaType.FullyQualified ft = TypeUtils.asFullyQualified(
                                        ((J.FieldAccess) implExpr).getTarget().getType());
                                if (ft != null) {
                                    return ft.getFullyQualifiedName();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static @Nullable String extractJaxRsDefault(List<J.Annotation> annotations) {
        // Returns the `value` of the first JAX-RS `@DefaultValue` found, or null when there is
        // none or it is not a literal.
        for (J.Annotation annotation : annotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null) continue;
            String fqn = t.getFullyQualifiedName();
            if (JAXRS_DEFAULT_VALUE.equals(fqn) || JAKARTA_DEFAULT_VALUE.equals(fqn)) {
                return readStringAttr(annotation, "value");
            }
        }
        return null;
    }

    static @Nullable String readStringAttr(J.Annotation annotation, String attr) {
        // Reads only literal values, so a constant or a concatenated string yields null. A
        // positional literal counts only as `value`; for example `@PathVariable("id")` returns
        // `"id"` for `value` but null for `name`.
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Literal && "value".equals(attr)) {
                Object v = ((J.Literal) arg).getValue();
                // Non-string literals are returned as their `toString` text, for example 5 becomes
                // `"5"`.
                return v == null ? null : v.toString();
            }
            if (arg instanceof J.Assignment) {
                J.Assignment a = (J.Assignment) arg;
                String name = a.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) a.getVariable()).getSimpleName() : "";
                if (name.equals(attr) && a.getAssignment() instanceof J.Literal) {
                    Object v = ((J.Literal) a.getAssignment()).getValue();
                    return v == null ? null : v.toString();
                }
            }
        }
        return null;
    }

    static boolean readBooleanAttr(J.Annotation annotation, String attr, boolean defaultValue) {
        // Only a named argument with a boolean literal is honoured; a constant or a positional
        // argument leaves the given default in place.
        if (annotation.getArguments() == null) return defaultValue;
        for (Expression arg : annotation.getArguments()) {
            if (!(arg instanceof J.Assignment)) continue;
            J.Assignment a = (J.Assignment) arg;
            String name = a.getVariable() instanceof J.Identifier
                    ? ((J.Identifier) a.getVariable()).getSimpleName() : "";
            if (name.equals(attr) && a.getAssignment() instanceof J.Literal) {
                Object v = ((J.Literal) a.getAssignment()).getValue();
                if (v instanceof Boolean) return (Boolean) v;
            }
        }
        return defaultValue;
    }

    private static @Nullable String firstNonEmpty(@Nullable String... values) {
        // Null and empty strings are skipped, so an empty `value` attribute falls through to
        // `name` and then to the Java variable name.
        for (String v : values) {
            if (StringUtils.isNotEmpty(v)) return v;
        }
        return null;
    }

    private static @Nullable Integer tryParseInt(String s) {
        try {
            // The input is trimmed before parsing, so `" 404 "` gives 404. Non-numeric text or
            // values outside int range give null instead of throwing.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The response half of one schema row: status code, body FQN (null when there is no body),
     * resolution label, collection flag and a label naming the annotation or return type that
     * supplied it.
     */
    private static final class ResponseRow {
        final int status;
        final @Nullable String responseBodyFqn;
        final String responseBodyResolution;
        final boolean responseIsCollection;
        final String source;

        ResponseRow(int status, @Nullable String responseBodyFqn, String responseBodyResolution,
                    boolean responseIsCollection, String source) {
            this.status = status;
            this.responseBodyFqn = responseBodyFqn;
            this.responseBodyResolution = responseBodyResolution;
            this.responseIsCollection = responseIsCollection;
            this.source = source;
        }
    }

    /**
     * Request-body details returned by `processParameters`; they are copied unchanged into every
     * schema row of the endpoint.
     */
    private static final class ParameterResult {
        final @Nullable String requestBodyFqn;
        final String requestBodyResolution;
        final boolean requestBodyRequired;

        ParameterResult(@Nullable String requestBodyFqn, String requestBodyResolution, boolean requestBodyRequired) {
            this.requestBodyFqn = requestBodyFqn;
            this.requestBodyResolution = requestBodyResolution;
            this.requestBodyRequired = requestBodyRequired;
        }
    }
}
