package io.moderne.prethink.calm;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects REST endpoint annotations and extracts their metadata for
 * Spring MVC, JAX-RS, and Micronaut frameworks.
 */
public final class RestEndpointDetector {

    // ── Framework annotation FQNs ────────────────────────────────────

    public static final String SPRING_REST_CONTROLLER = "org.springframework.web.bind.annotation.RestController";
    public static final String SPRING_CONTROLLER = "org.springframework.stereotype.Controller";
    public static final String SPRING_REQUEST_MAPPING = "org.springframework.web.bind.annotation.RequestMapping";
    public static final String SPRING_GET_MAPPING = "org.springframework.web.bind.annotation.GetMapping";
    public static final String SPRING_POST_MAPPING = "org.springframework.web.bind.annotation.PostMapping";
    public static final String SPRING_PUT_MAPPING = "org.springframework.web.bind.annotation.PutMapping";
    public static final String SPRING_DELETE_MAPPING = "org.springframework.web.bind.annotation.DeleteMapping";
    public static final String SPRING_PATCH_MAPPING = "org.springframework.web.bind.annotation.PatchMapping";

    /**
     * Both the javax and jakarta namespaces are listed, and every check below tests the pair.
     */
    public static final String JAXRS_PATH = "javax.ws.rs.Path";
    public static final String JAKARTA_PATH = "jakarta.ws.rs.Path";
    public static final String JAXRS_GET = "javax.ws.rs.GET";
    public static final String JAXRS_POST = "javax.ws.rs.POST";
    public static final String JAXRS_PUT = "javax.ws.rs.PUT";
    public static final String JAXRS_DELETE = "javax.ws.rs.DELETE";
    public static final String JAXRS_PATCH = "javax.ws.rs.PATCH";
    public static final String JAKARTA_GET = "jakarta.ws.rs.GET";
    public static final String JAKARTA_POST = "jakarta.ws.rs.POST";
    public static final String JAKARTA_PUT = "jakarta.ws.rs.PUT";
    public static final String JAKARTA_DELETE = "jakarta.ws.rs.DELETE";
    public static final String JAKARTA_PATCH = "jakarta.ws.rs.PATCH";
    public static final String JAXRS_PRODUCES = "javax.ws.rs.Produces";
    public static final String JAXRS_CONSUMES = "javax.ws.rs.Consumes";
    public static final String JAKARTA_PRODUCES = "jakarta.ws.rs.Produces";
    public static final String JAKARTA_CONSUMES = "jakarta.ws.rs.Consumes";

    public static final String MICRONAUT_CONTROLLER = "io.micronaut.http.annotation.Controller";
    public static final String MICRONAUT_GET = "io.micronaut.http.annotation.Get";
    public static final String MICRONAUT_POST = "io.micronaut.http.annotation.Post";
    public static final String MICRONAUT_PUT = "io.micronaut.http.annotation.Put";
    public static final String MICRONAUT_DELETE = "io.micronaut.http.annotation.Delete";
    public static final String MICRONAUT_PATCH = "io.micronaut.http.annotation.Patch";

    // ── Mapping annotation → HTTP method lookup ──────────────────────

    private static final Map<String, String> HTTP_METHOD_ANNOTATIONS = new HashMap<>();

    static {
        // Keys are annotation FQNs and values are upper-case HTTP verbs. @RequestMapping is
        // deliberately absent because its verb comes from its "method" attribute.
        HTTP_METHOD_ANNOTATIONS.put(SPRING_GET_MAPPING, "GET");
        HTTP_METHOD_ANNOTATIONS.put(SPRING_POST_MAPPING, "POST");
        HTTP_METHOD_ANNOTATIONS.put(SPRING_PUT_MAPPING, "PUT");
        HTTP_METHOD_ANNOTATIONS.put(SPRING_DELETE_MAPPING, "DELETE");
        HTTP_METHOD_ANNOTATIONS.put(SPRING_PATCH_MAPPING, "PATCH");
        HTTP_METHOD_ANNOTATIONS.put(JAXRS_GET, "GET");
        HTTP_METHOD_ANNOTATIONS.put(JAXRS_POST, "POST");
        HTTP_METHOD_ANNOTATIONS.put(JAXRS_PUT, "PUT");
        HTTP_METHOD_ANNOTATIONS.put(JAXRS_DELETE, "DELETE");
        HTTP_METHOD_ANNOTATIONS.put(JAXRS_PATCH, "PATCH");
        HTTP_METHOD_ANNOTATIONS.put(JAKARTA_GET, "GET");
        HTTP_METHOD_ANNOTATIONS.put(JAKARTA_POST, "POST");
        HTTP_METHOD_ANNOTATIONS.put(JAKARTA_PUT, "PUT");
        HTTP_METHOD_ANNOTATIONS.put(JAKARTA_DELETE, "DELETE");
        HTTP_METHOD_ANNOTATIONS.put(JAKARTA_PATCH, "PATCH");
        HTTP_METHOD_ANNOTATIONS.put(MICRONAUT_GET, "GET");
        HTTP_METHOD_ANNOTATIONS.put(MICRONAUT_POST, "POST");
        HTTP_METHOD_ANNOTATIONS.put(MICRONAUT_PUT, "PUT");
        HTTP_METHOD_ANNOTATIONS.put(MICRONAUT_DELETE, "DELETE");
        HTTP_METHOD_ANNOTATIONS.put(MICRONAUT_PATCH, "PATCH");
    }

    /**
     * Static helpers only; not instantiable.
     */
    private RestEndpointDetector() {
    }

    // ── Data classes ─────────────────────────────────────────────────

    /**
     * Detected controller class metadata.
     */
    public static final class ControllerInfo {
        /**
         * One of "Spring", "JAX-RS", "Micronaut", or "Inherited" for the interface fallback.
         */
        public final String framework;
        public final @Nullable String basePath;
        public final @Nullable String produces;
        public final @Nullable String consumes;

        ControllerInfo(String framework, @Nullable String basePath,
                       @Nullable String produces, @Nullable String consumes) {
            this.framework = framework;
            this.basePath = basePath;
            this.produces = produces;
            this.consumes = consumes;
        }
    }

    /**
     * Detected handler method metadata.
     */
    public static final class HandlerInfo {
        /**
         * Never null. It is a map value, the text after the last dot of a RequestMethod reference,
         * or the "GET" default.
         */
        public final String httpMethod;
        /**
         * Always starts with "/" because it comes from combinePaths.
         */
        public final String fullPath;
        public final @Nullable String produces;
        public final @Nullable String consumes;

        HandlerInfo(String httpMethod, String fullPath,
                    @Nullable String produces, @Nullable String consumes) {
            this.httpMethod = httpMethod;
            this.fullPath = fullPath;
            this.produces = produces;
            this.consumes = consumes;
        }
    }

    // ── Detection methods ────────────────────────────────────────────

    /**
     * Scans a class declaration for REST controller annotations.
     * Works for both concrete classes (Spring/Micronaut) and interface-like
     * contexts (JAX-RS where @Path is on the interface).
     *
     * @return controller info if this is a REST controller, null otherwise
     */
    public static @Nullable ControllerInfo detectController(J.ClassDeclaration classDecl) {
        // Annotations are read in source order and later matches overwrite earlier ones. With
        // @Path and @Controller on one class, the last one decides the framework and base path.
        String framework = null;
        String classPath = null;
        String classProduces = null;
        String classConsumes = null;

        for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
            if (annoType == null) continue;

            String annoFqn = annoType.getFullyQualifiedName();

            // Spring stereotype
            if (SPRING_REST_CONTROLLER.equals(annoFqn) || SPRING_CONTROLLER.equals(annoFqn)) {
                framework = "Spring";
            }
            // Spring class-level @RequestMapping (acts as base path)
            else if (SPRING_REQUEST_MAPPING.equals(annoFqn)) {
                framework = "Spring";
                classPath = extractPath(annotation);
                classProduces = extractNamedString(annotation, "produces");
                classConsumes = extractNamedString(annotation, "consumes");
            }
            // JAX-RS / Jakarta @Path on class
            else if (JAXRS_PATH.equals(annoFqn) || JAKARTA_PATH.equals(annoFqn)) {
                framework = "JAX-RS";
                classPath = extractPathValue(annotation);
            }
            // JAX-RS / Jakarta @Produces/@Consumes at class level
            else if (JAXRS_PRODUCES.equals(annoFqn) || JAKARTA_PRODUCES.equals(annoFqn)) {
                // @Produces and @Consumes never set the framework on their own, so a class
                // carrying only these is still not a controller.
                classProduces = extractPathValue(annotation);
            }
            else if (JAXRS_CONSUMES.equals(annoFqn) || JAKARTA_CONSUMES.equals(annoFqn)) {
                classConsumes = extractPathValue(annotation);
            }
            // Micronaut @Controller
            else if (MICRONAUT_CONTROLLER.equals(annoFqn)) {
                framework = "Micronaut";
                classPath = extractPathValue(annotation);
            }
        }

        // A class with no stereotype, @RequestMapping, @Path or Micronaut @Controller yields null.
        if (framework == null) return null;

        return new ControllerInfo(framework, classPath, classProduces, classConsumes);
    }

    /**
     * For interface-like contexts, falls back to collecting the base path and
     * produces/consumes from mapping annotations on the class declaration even
     * when no controller stereotype is present. The result then carries the
     * framework "Inherited".
     */
    public static ControllerInfo detectInterfaceLikeController(J.ClassDeclaration classDecl) {
        // Try the normal detection first (works for concrete classes)
        ControllerInfo fromClass = detectController(classDecl);
        // A recognised controller is returned unchanged, with its real framework name.
        if (fromClass != null) {
            return fromClass;
        }

        String classPath = null;
        String produces = null;
        String consumes = null;

        for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
            if (annoType == null) continue;
            String annoFqn = annoType.getFullyQualifiedName();

            // Spring @RequestMapping on interface
            if (SPRING_REQUEST_MAPPING.equals(annoFqn)) {
                classPath = extractPath(annotation);
                produces = extractNamedString(annotation, "produces");
                consumes = extractNamedString(annotation, "consumes");
            }
            // JAX-RS / Jakarta @Path on interface
            else if (JAXRS_PATH.equals(annoFqn) || JAKARTA_PATH.equals(annoFqn)) {
                classPath = extractPathValue(annotation);
            }
            else if (JAXRS_PRODUCES.equals(annoFqn) || JAKARTA_PRODUCES.equals(annoFqn)) {
                produces = extractPathValue(annotation);
            }
            else if (JAXRS_CONSUMES.equals(annoFqn) || JAKARTA_CONSUMES.equals(annoFqn)) {
                consumes = extractPathValue(annotation);
            }
        }

        // Never null. With no matching annotations the result is "Inherited" with all other fields
        // null.
        return new ControllerInfo("Inherited", classPath, produces, consumes);
    }

    /**
     * Scans a method declaration for REST endpoint mapping annotations.
     *
     * @param controller the controller info this method belongs to
     * @return handler info if this is a REST handler method, null otherwise
     */
    public static @Nullable HandlerInfo detectHandler(ControllerInfo controller, J.MethodDeclaration method) {
        String httpMethod = null;
        String methodPath = null;
        // Class-level produces and consumes are the defaults that method-level annotations
        // replace.
        String methodProduces = controller.produces;
        String methodConsumes = controller.consumes;

        for (J.Annotation annotation : method.getLeadingAnnotations()) {
            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
            if (annoType == null) continue;

            String annoFqn = annoType.getFullyQualifiedName();

            // Spring, JAX-RS and Micronaut HTTP method annotations
            String mapped = HTTP_METHOD_ANNOTATIONS.get(annoFqn);
            // A match with a path overwrites methodPath, so of several path-bearing annotations the
            // last one in source order wins. A verb without a path, such as a JAX-RS @GET after
            // @Path, keeps the path read so far.
            if (mapped != null) {
                httpMethod = mapped;
                String path = extractPath(annotation);
                if (path != null) {
                    methodPath = path;
                }
                // Shortcut mappings such as @GetMapping can override produces/consumes too, and a
                // null extraction keeps the class-level value.
                String produces = extractNamedString(annotation, "produces");
                String consumes = extractNamedString(annotation, "consumes");
                if (produces != null) {
                    methodProduces = produces;
                }
                if (consumes != null) {
                    methodConsumes = consumes;
                }
            }
            // Spring @RequestMapping on method
            else if (SPRING_REQUEST_MAPPING.equals(annoFqn)) {
                methodPath = extractPath(annotation);
                String reqMethod = extractRequestMethod(annotation);
                // An explicit "method" attribute wins. Without one, a verb from an earlier mapping
                // annotation is kept, and otherwise GET is assumed.
                if (reqMethod != null) {
                    httpMethod = reqMethod;
                } else if (httpMethod == null) {
                    httpMethod = "GET";
                }
                // Methods can override produces/consumes
                String produces = extractNamedString(annotation, "produces");
                String consumes = extractNamedString(annotation, "consumes");
                // A null extraction keeps the class-level value rather than clearing it.
                if (produces != null) {
                    methodProduces = produces;
                }
                if (consumes != null) {
                    methodConsumes = consumes;
                }
            }
            // JAX-RS / Jakarta @Path on method
            else if (JAXRS_PATH.equals(annoFqn) || JAKARTA_PATH.equals(annoFqn)) {
                methodPath = extractPathValue(annotation);
            }
            // Method-level @Produces / @Consumes
            else if (JAXRS_PRODUCES.equals(annoFqn) || JAKARTA_PRODUCES.equals(annoFqn)) {
                methodProduces = extractPathValue(annotation);
            }
            else if (JAXRS_CONSUMES.equals(annoFqn) || JAKARTA_CONSUMES.equals(annoFqn)) {
                methodConsumes = extractPathValue(annotation);
            }
        }

        // A method without any HTTP verb is not a handler, even if it carries @Path, @Produces or
        // @Consumes.
        if (httpMethod == null) return null;

        // Example: base "api/" and method "users" give "/api/users".
        String fullPath = combinePaths(controller.basePath, methodPath);

        return new HandlerInfo(httpMethod, fullPath, methodProduces, methodConsumes);
    }

    // ── Annotation argument extraction ───────────────────────────────

    /**
     * Extracts the first literal String argument from an annotation.
     * Handles both positional (@Path("/foo")) and named (value="/foo" or path="/foo") forms.
     */
    public static @Nullable String extractPath(J.Annotation annotation) {
        // Marker annotations such as @GET have no argument list and yield null.
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            // The first positional literal is returned at once. Non-literal positional arguments,
            // such as constant references, are skipped.
            if (arg instanceof J.Literal) {
                Object value = ((J.Literal) arg).getValue();
                // Non-String literals are returned via toString. A null literal ends the scan with
                // null.
                return value != null ? value.toString() : null;
            }
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                // Spring accepts both "value" and "path" as the path attribute. Any other named
                // attribute is ignored.
                if ("value".equals(name) || "path".equals(name)) {
                    return extractLiteralValue(assignment.getAssignment());
                }
            }
        }
        return null;
    }

    /**
     * Extracts the positional/value argument from a JAX-RS annotation like @Path("/url") or @Produces("text/html").
     */
    public static @Nullable String extractPathValue(J.Annotation annotation) {
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Literal) {
                Object value = ((J.Literal) arg).getValue();
                return value != null ? value.toString() : null;
            }
            // A positional array, as in @Produces({"a/json", "t/xml"}), is joined like a named one.
            if (arg instanceof J.NewArray) {
                return extractLiteralValue(arg);
            }
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                // Only "value" is accepted here; a "path=" attribute is ignored.
                if ("value".equals(name)) {
                    return extractLiteralValue(assignment.getAssignment());
                }
            }
        }
        return null;
    }

    /**
     * Extracts a named String attribute from a Spring @RequestMapping annotation.
     * E.g., produces = "application/json" or produces = {"application/json"}.
     */
    public static @Nullable String extractNamedString(J.Annotation annotation, String attrName) {
        if (annotation.getArguments() == null) return null;
        // Positional arguments are ignored. Only the first assignment whose name matches attrName
        // counts.
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                // Array values are joined by extractLiteralValue, e.g. {"a/json", "t/xml"} becomes
                // "a/json, t/xml".
                if (name.equals(attrName)) {
                    return extractLiteralValue(assignment.getAssignment());
                }
            }
        }
        return null;
    }

    /**
     * Extracts the HTTP method from a Spring @RequestMapping method attribute.
     * E.g., method = RequestMethod.POST → "POST"
     */
    public static @Nullable String extractRequestMethod(J.Annotation annotation) {
        if (annotation.getArguments() == null) return null;
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                // With method = {GET, POST} only the first element is used, so the handler reports
                // GET.
                if ("method".equals(name)) {
                    String value = extractEnumValue(assignment.getAssignment());
                    if (value != null) {
                        // RequestMethod.POST → POST
                        if (value.contains(".")) {
                            // Keeps only the text after the last dot, e.g. "RequestMethod.POST"
                            // becomes "POST".
                            return value.substring(value.lastIndexOf('.') + 1);
                        }
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts a literal value from an expression, handling both simple literals
     * and array initializers like {"application/json"}.
     */
    public static @Nullable String extractLiteralValue(Expression expr) {
        // A null literal value gives null.
        if (expr instanceof J.Literal) {
            Object value = ((J.Literal) expr).getValue();
            return value != null ? value.toString() : null;
        }
        // Array initializer: {"a", "b"}
        if (expr instanceof J.NewArray) {
            J.NewArray newArray = (J.NewArray) expr;
            // An empty array {} gives null, not "".
            if (newArray.getInitializer() != null && !newArray.getInitializer().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Expression elem : newArray.getInitializer()) {
                    // Non-literal elements are skipped. An array with no literal elements gives
                    // "".
                    if (elem instanceof J.Literal) {
                        // The separator is added only after something has been written, so a
                        // leading null element leaves no stray ", ".
                        if (sb.length() > 0) sb.append(", ");
                        Object value = ((J.Literal) elem).getValue();
                        if (value != null) {
                            sb.append(value);
                        }
                    }
                }
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Extracts the simple name of an enum or field reference from an expression.
     * E.g., RequestMethod.POST → "POST"
     */
    public static @Nullable String extractEnumValue(Expression expr) {
        // A qualified reference yields only its last segment, e.g. RequestMethod.POST becomes
        // "POST".
        if (expr instanceof J.FieldAccess) {
            return ((J.FieldAccess) expr).getSimpleName();
        }
        if (expr instanceof J.Identifier) {
            return ((J.Identifier) expr).getSimpleName();
        }
        // Array initializer: {a, b}
        if (expr instanceof J.NewArray) {
            J.NewArray newArray = (J.NewArray) expr;
            if (newArray.getInitializer() != null && !newArray.getInitializer().isEmpty()) {
                // Return the first element
                return extractEnumValue(newArray.getInitializer().get(0));
            }
        }
        return null;
    }

    // ── Path combination ─────────────────────────────────────────────

    /**
     * Combines a class-level base path with a method-level path, normalizing slashes.
     *
     * @param basePath  class-level path (may be null)
     * @param methodPath method-level path (may be null)
     * @return combined path
     */
    public static String combinePaths(@Nullable String basePath, @Nullable String methodPath) {
        // No paths at all map to the root.
        if (basePath == null && methodPath == null) {
            return "/";
        }
        if (basePath == null) {
            // Example: "users" becomes "/users".
            return methodPath.startsWith("/") ? methodPath : "/" + methodPath;
        }
        if (methodPath == null) {
            // The base path is returned with a leading slash added; any trailing slash is kept.
            return basePath.startsWith("/") ? basePath : "/" + basePath;
        }

        // Normalize: strip trailing slash from base, ensure leading slash on method
        String base = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        // An empty method path becomes "/", so "/api" and "" give "/api/".
        String method = methodPath.startsWith("/") ? methodPath : "/" + methodPath;
        // Ensure base starts with /, unless it is empty (a base of "/"), as the method path
        // already supplies the slash.
        if (!base.isEmpty() && !base.startsWith("/")) {
            base = "/" + base;
        }

        return base + method;
    }
}
