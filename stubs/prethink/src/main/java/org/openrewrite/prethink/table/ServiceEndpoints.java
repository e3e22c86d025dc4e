package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Service endpoints (REST, GraphQL, gRPC, WebSocket, messaging handlers) exposed by the application.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ServiceEndpoints extends DataTable<ServiceEndpoints.Row> {

    public ServiceEndpoints(Recipe recipe) {
        super(recipe,
                "Service endpoints",
                "Endpoints the application exposes, with HTTP method, path, media types and framework.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Entity ID",
                description = "Stable identifier of the endpoint, the join key of the endpoint tables.")
        String entityId;

        @Column(displayName = "Source path",
                description = "The path to the source file declaring the endpoint.")
        String sourcePath;

        @Column(displayName = "Service class",
                description = "The class (or, where there is none, the file) declaring the endpoint.")
        String serviceClass;

        @Column(displayName = "Method name",
                description = "The handler method or function name.")
        @Nullable
        String methodName;

        @Column(displayName = "HTTP method",
                description = "The HTTP method, or the kind of endpoint (GRPC, WEBSOCKET, MESSAGE, a GraphQL operation type).")
        String httpMethod;

        @Column(displayName = "Path",
                description = "The route, topic or operation the endpoint answers.")
        @Nullable
        String path;

        @Column(displayName = "Produces",
                description = "Media types of the response, if declared.")
        @Nullable
        String produces;

        @Column(displayName = "Consumes",
                description = "Media types of the request, if declared.")
        @Nullable
        String consumes;

        @Column(displayName = "Framework",
                description = "The framework that declares the endpoint (Spring MVC, JAX-RS, Express, ...).")
        String framework;

        @Column(displayName = "Method signature",
                description = "The handler's signature.")
        String methodSignature;
    }

}
