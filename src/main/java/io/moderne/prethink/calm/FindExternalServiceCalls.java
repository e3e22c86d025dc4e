/*
 * Scans Java source for outbound HTTP client usage and records each find as a row in one shared
 * ExternalServiceCalls data table. Class declarations are checked for the OpenFeign and
 * MicroProfile REST Client annotations, and their service name and base URL are taken from literal
 * annotation attributes. Variable declarations and constructor calls are checked against a fixed
 * list of client type names. For these, the service name is derived from the enclosing class name,
 * and protocol and base URL are left null. Every row's entity id is "external:" plus a class name,
 * so one class can produce several rows with the same id.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;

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
import org.openrewrite.prethink.table.ExternalServiceCalls;

/**
 * Identifies outbound HTTP calls to external services. Detects Spring RestTemplate,
 * WebClient, Feign clients, Retrofit, and other HTTP client implementations.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindExternalServiceCalls extends Recipe {

    /**
     * Every row from all three visit methods lands in this one table, grouped under
     * "architecture".
     */
    transient ExternalServiceCalls externalServiceCalls = new ExternalServiceCalls(this)
            .withGroup("architecture");

    // HTTP Client type names for detection
    private static final String SPRING_REST_TEMPLATE = "org.springframework.web.client.RestTemplate";
    /**
     * Besides this exact name, identifyClientType also accepts any name that starts with this one
     * followed by a dot.
     */
    private static final String SPRING_WEB_CLIENT = "org.springframework.web.reactive.function.client.WebClient";
    /**
     * Compared against class-level annotation types in visitClassDeclaration, not passed to
     * identifyClientType. The same holds for MP_REGISTER_REST_CLIENT.
     */
    private static final String FEIGN_CLIENT = "org.springframework.cloud.openfeign.FeignClient";
    private static final String RETROFIT = "retrofit2.Retrofit";
    private static final String APACHE_HTTP_CLIENT = "org.apache.http.client.HttpClient";
    private static final String APACHE_HTTP_CLIENT_5 = "org.apache.hc.client5.http.classic.HttpClient";
    private static final String APACHE_CLOSEABLE_HTTP_CLIENT = "org.apache.http.impl.client.CloseableHttpClient";
    private static final String OKHTTP_CLIENT = "okhttp3.OkHttpClient";
    private static final String OKHTTP_CALL = "okhttp3.Call";
    private static final String JAXRS_CLIENT = "javax.ws.rs.client.Client";
    private static final String JAKARTA_CLIENT = "jakarta.ws.rs.client.Client";
    private static final String JAVA_HTTP_CLIENT = "java.net.http.HttpClient";
    private static final String MP_REGISTER_REST_CLIENT = "org.eclipse.microprofile.rest.client.inject.RegisterRestClient";

    String displayName = "Find external service calls";

    String description = "Identify outbound HTTP calls to external services. " +
            "Detects RestTemplate, WebClient, Feign clients, MicroProfile REST Client, Apache HttpClient, OkHttp, and JAX-RS clients.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new anonymous visitor is built on each call. It holds no state of its own beyond the
        // cursor; results go only to externalServiceCalls.
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without a resolved type there is no FQN for the entity id. Returning here
                // without super also skips the class body, so clients declared inside an
                // unresolved class are not reported.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Throws if the cursor path holds no SourceFile, which is expected only for trees
                // visited outside a compilation unit.
                String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                        .getSourcePath().toString();

                String classFqn = classDecl.getType().getFullyQualifiedName();

                // Check for Feign and MicroProfile REST Client annotations on the class declaration
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    // Annotations whose type cannot be resolved to a fully qualified type come
                    // back null and are skipped.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }

                    String annoFqn = annoType.getFullyQualifiedName();

                    // The service name falls back in order: name, then value (including a bare
                    // literal such as @FeignClient("billing")), then the class's simple name.
                    if (FEIGN_CLIENT.equals(annoFqn)) {
                        String serviceName = extractAnnotationValue(annotation, "name");
                        if (serviceName == null) {
                            serviceName = extractAnnotationValue(annotation, "value");
                        }
                        if (serviceName == null) {
                            serviceName = classDecl.getSimpleName();
                        }
                        String url = extractAnnotationValue(annotation, "url");
                        // Stays null when url is absent or not a plain literal. A url that starts
                        // with "https" (case-sensitive) gives HTTPS; anything else, for example
                        // "localhost:8080", gives HTTP.
                        String protocol = null;
                        if (url != null) {
                            protocol = url.startsWith("https") ? "HTTPS" : "HTTP";
                        }

                        // Create entity ID from class FQN
                        String entityId = "external:" + classFqn;

                        externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                                entityId,                       //entity_id
                                sourcePath,                     //source_file_name
                                classFqn,                       //source_class
                                serviceName,                    //target_service
                                "OpenFeign",              //client_type
                                protocol,                       //protocol
                                url                             //base_url
                        ));
                    }

                    // A separate if, not else, so a class carrying both annotations yields two
                    // rows with the same entity id.
                    if (MP_REGISTER_REST_CLIENT.equals(annoFqn)) {
                        // Extract configKey value for the service name
                        String serviceName = extractAnnotationValue(annotation, "configKey");
                        // Only a named configKey is read. A bare literal argument is returned only
                        // for "value", so @RegisterRestClient("x") falls back to the simple name.
                        if (serviceName == null) {
                            // If no configKey, use class simple name as fallback
                            serviceName = classDecl.getSimpleName();
                        }

                        // Extract baseUri value for the base URL
                        String baseUri = extractAnnotationValue(annotation, "baseUri");
                        String protocol = null;
                        if (baseUri != null) {
                            protocol = baseUri.startsWith("https") ? "HTTPS" : "HTTP";
                        }

                        // Create entity ID from class FQN
                        String entityId = "external:" + classFqn;

                        externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                                entityId,                      //entity_id
                                sourcePath,                    //source_file_name
                                classFqn,                      //source_class
                                serviceName,                   //target_service
                                "MicroProfile REST Client",    //client_type
                                protocol,                      //protocol
                                baseUri                        //base_url
                        ));
                    }
                }

                // Descending into the body lets visitVariableDeclarations and visitNewClass report
                // fields and constructor calls inside this class.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(
                    J.VariableDeclarations multiVariable,
                    ExecutionContext ctx) {

                // Array and primitive declarations give no fully qualified type and are simply
                // descended into.
                JavaType type = multiVariable.getType();
                JavaType.FullyQualified fqType = TypeUtils.asFullyQualified(type);
                if (fqType == null) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                String typeFqn = fqType.getFullyQualifiedName();
                // Only the declared type's exact name is matched (plus the WebClient prefix), so a
                // variable declared with a subtype or supertype not in the list is not reported
                // here.
                String clientType = identifyClientType(typeFqn);

                if (clientType != null) {
                    String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                            .getSourcePath().toString();

                    // Get the enclosing class name
                    J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                    // Falls back to "Unknown" when there is no enclosing class or it has no type.
                    // The derived target service is then "Unknown Service".
                    String className = classDecl != null && classDecl.getType() != null ?
                            classDecl.getType().getFullyQualifiedName() : "Unknown";

                    // Try to determine target service from class name
                    String targetService = deriveServiceName(className);

                    // Create entity ID from class FQN
                    String entityId = "external:" + className;

                    // One row per declaration statement, not per variable: "RestTemplate a, b;"
                    // produces a single row.
                    externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                            entityId,                       //entity_id
                            sourcePath,                     //source_file_name
                            className,                      //source_class
                            targetService,                  //target_service
                            clientType,                     //client_type
                            null,                     //protocol
                            null                      //base_url
                    ));
                }

                // A client variable returns without super, skipping the initializer. So
                // "RestTemplate t = new RestTemplate()" yields one row here, not a second one from
                // visitNewClass. Other variables descend, so a client created in their initializer
                // is reported there.
                return clientType != null ? multiVariable : super.visitVariableDeclarations(multiVariable, ctx);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Detect when client is instantiated inline
                JavaType.FullyQualified clazzType = TypeUtils.asFullyQualified(newClass.getType());
                // An unresolved constructed type still descends, so clients created inside its
                // arguments are found.
                if (clazzType == null) {
                    return super.visitNewClass(newClass, ctx);
                }

                String typeFqn = clazzType.getFullyQualifiedName();
                // Reports constructions outside client-typed declarations, such as a client passed
                // straight as an argument or assigned to an existing field.
                String clientType = identifyClientType(typeFqn);

                if (clientType != null) {
                    String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                            .getSourcePath().toString();

                    // Get the enclosing class name
                    J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                    // Same enclosing-class lookup and "Unknown" fallback as in
                    // visitVariableDeclarations.
                    String className = classDecl != null && classDecl.getType() != null ?
                            classDecl.getType().getFullyQualifiedName() : "Unknown";

                    // Try to determine target service from class name
                    String targetService = deriveServiceName(className);

                    // Create entity ID from class FQN
                    String entityId = "external:" + className;

                    externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                            entityId,                       //entity_id
                            sourcePath,                     //source_file_name
                            className,                      //source_class
                            targetService,                  //target_service
                            clientType,                     //client_type
                            null,                     //protocol
                            null                      //base_url
                    ));
                }

                // Super visits the constructor arguments and any anonymous class body, where further
                // clients may be created or declared.
                return super.visitNewClass(newClass, ctx);
            }

            // Maps a type name to a client label, or returns null when it is not a known client.
            // Each caller treats null as "not a client". The tested names are all distinct, so the
            // order of checks does not change the result.
            private @Nullable String identifyClientType(String typeFqn) {
                // Spring RestTemplate
                if (SPRING_REST_TEMPLATE.equals(typeFqn)) {
                    return "Spring RestTemplate";
                }

                // Spring WebClient
                if (SPRING_WEB_CLIENT.equals(typeFqn) ||
                        typeFqn.startsWith("org.springframework.web.reactive.function.client.WebClient.")) {
                    return "Spring WebClient";
                }

                // Retrofit
                if (RETROFIT.equals(typeFqn)) {
                    return "Retrofit";
                }

                // Apache HttpClient variants (HC4 and HC5)
                if (APACHE_HTTP_CLIENT.equals(typeFqn) ||
                        APACHE_HTTP_CLIENT_5.equals(typeFqn) ||
                        APACHE_CLOSEABLE_HTTP_CLIENT.equals(typeFqn)) {
                    return "Apache HttpClient";
                }

                // OkHttp (client and Call)
                if (OKHTTP_CLIENT.equals(typeFqn) || OKHTTP_CALL.equals(typeFqn)) {
                    return "OkHttp";
                }

                // JAX-RS Client (javax and jakarta)
                if (JAXRS_CLIENT.equals(typeFqn) || JAKARTA_CLIENT.equals(typeFqn)) {
                    return "JAX-RS Client";
                }

                // Java HttpClient
                if (JAVA_HTTP_CLIENT.equals(typeFqn)) {
                    return "Java HttpClient";
                }

                return null;
            }

            // Returns the literal value of one attribute, or null. Non-literal values such as
            // constant references or concatenations give null.
            private @Nullable String extractAnnotationValue(J.Annotation annotation, String attrName) {
                if (annotation.getArguments() == null) {
                    return null;
                }

                // Returns on the first match in argument order. A bare literal is only accepted
                // when the caller asks for "value", so asking for "name" on
                // @FeignClient("billing") gives null and the caller's "value" lookup then gives
                // "billing".
                for (Expression arg : annotation.getArguments()) {
                    // Simple string literal: @FeignClient("my-service")
                    if (arg instanceof J.Literal && "value".equals(attrName)) {
                        Object value = ((J.Literal) arg).getValue();
                        return value != null ? value.toString() : null;
                    }

                    // Named parameter: @FeignClient(name = "my-service", url = "http://...")
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // A left side that is not a plain identifier becomes "", which never
                        // equals any attribute name passed in here.
                        String name = assignment.getVariable() instanceof J.Identifier ?
                                ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                        if (name.equals(attrName) && assignment.getAssignment() instanceof J.Literal) {
                            Object value = ((J.Literal) assignment.getAssignment()).getValue();
                            // Non-string literals are turned into text, so a boolean attribute
                            // would come back as "true".
                            return value != null ? value.toString() : null;
                        }
                    }
                }
                return null;
            }

            // Example: "a.b.PaymentGatewayClient" gives "PaymentGatewayClient", then drops
            // "Client" to get "PaymentGateway", then splits to "Payment Gateway" and returns
            // "Payment Gateway Service".
            private String deriveServiceName(String fqn) {
                // A name with no dot has lastIndexOf -1, so the whole string is kept.
                String simpleName = fqn.substring(fqn.lastIndexOf('.') + 1);

                // Remove common suffixes
                for (String suffix : Arrays.asList("Client", "Service", "Gateway", "Adapter", "Connector")) {
                    // The length check keeps at least one character, so a class named exactly
                    // "Service" stays "Service" and becomes "Service Service".
                    if (simpleName.endsWith(suffix) && simpleName.length() > suffix.length()) {
                        simpleName = simpleName.substring(0, simpleName.length() - suffix.length());
                        // Only the first matching suffix in list order is removed.
                        // "UserServiceClient" loses "Client" only, becoming "User Service
                        // Service".
                        break;
                    }
                }

                // Convert CamelCase to space-separated
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < simpleName.length(); i++) {
                    char c = simpleName.charAt(i);
                    // A space goes before every uppercase letter except the first, so runs of
                    // capitals are split letter by letter: "HTTPClient" becomes "H T T P Service".
                    if (Character.isUpperCase(c) && i > 0) {
                        result.append(' ');
                    }
                    result.append(c);
                }

                return result.toString().trim() + " Service";
            }
        };
    }
}
