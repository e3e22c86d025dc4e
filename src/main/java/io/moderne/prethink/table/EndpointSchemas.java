/*
 * Defines a data table that records, for each HTTP endpoint, which types bind its request and
 * response bodies, with one row per status code the endpoint can answer with. The table is built
 * with its owning recipe, and its rows are Lombok value objects whose fields become columns in
 * declaration order. Rows join to other endpoint tables through the endpoint ID, so the request
 * columns repeat on every row of one endpoint.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class EndpointSchemas extends DataTable<EndpointSchemas.Row> {

    /**
     * The two strings passed to the parent constructor become the table's display name and
     * description.
     */
    public EndpointSchemas(Recipe recipe) {
        super(recipe,
                "Endpoint request/response schemas",
                "Per-endpoint request body and response body bindings, one row per (endpoint, status code) pair. " +
                        "Supports OpenAPI 3.0.3 generation by giving the LLM a full mapping from handler to body DTO FQNs.");
    }

    @Value
    @SuppressWarnings("NotNullFieldNotInitialized")
    public static class Row {
        @Column(displayName = "Endpoint ID",
                description = "Join key matching the 'Entity ID' column of service-endpoints.csv.")
        String endpointId;

        @Column(displayName = "Source path",
                description = "The path to the source file containing the handler.")
        String sourcePath;

        @Column(displayName = "Service class",
                description = "The fully qualified name of the controller/resource class.")
        String serviceClass;

        @Column(displayName = "Method name",
                description = "The handler method name.")
        String methodName;

        @Column(displayName = "HTTP method",
                description = "The HTTP method (GET, POST, etc.).")
        String httpMethod;

        @Column(displayName = "Path",
                description = "The full request path including class-level prefix.")
        String path;

        @Column(displayName = "Request body FQN",
                description = "Fully qualified name of the request body DTO class, or null when the handler takes no body.")
        @Nullable
        String requestBodyFqn;

        @Column(displayName = "Request body resolution",
                description = "How the request body type was resolved: 'resolved' (FQN known), " +
                        "'simple-name' (only the class simple name could be recovered), 'unresolved' (could not be determined), " +
                        "or 'none' (no request body).")
        String requestBodyResolution;

        /**
         * Primitive, so it can never be null and holds a value even on rows without a request
         * body.
         */
        @Column(displayName = "Request body required",
                description = "Whether the request body is required (false only when @RequestBody(required=false)).")
        boolean requestBodyRequired;

        /**
         * Primitive int, so every row needs a concrete status. An endpoint answering 200 and 404
         * becomes two rows that share the endpoint ID and all request-body columns but differ here
         * and in the response columns.
         */
        @Column(displayName = "Response status",
                description = "HTTP status code for this response row (e.g. 200, 201, 400).")
        int responseStatus;

        @Column(displayName = "Response body FQN",
                description = "Fully qualified name of the response body DTO for this status, after unwrapping " +
                        "ResponseEntity/Mono/Optional/collection wrappers.")
        @Nullable
        String responseBodyFqn;

        @Column(displayName = "Response body resolution",
                description = "How the response body type was resolved: 'resolved' (FQN known), " +
                        "'simple-name', 'unresolved', or 'none' (void return / no body).")
        String responseBodyResolution;

        /**
         * Response body FQN holds the type left after unwrapping, so this flag is the only place
         * the row still records that the body was a collection.
         */
        @Column(displayName = "Response is collection",
                description = "True when the response body is a collection type (List/Set/Page/Slice/array).")
        boolean responseIsCollection;

        @Column(displayName = "Response source",
                description = "Where this response row was derived: 'return-type', '@ResponseStatus', or '@ApiResponse'.")
        String responseSource;

        @Column(displayName = "Framework",
                description = "The framework hosting the endpoint (Spring, JAX-RS, Micronaut).")
        String framework;
    }
}
