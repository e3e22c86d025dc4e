package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Calls the application makes to other services through HTTP clients.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ExternalServiceCalls extends DataTable<ExternalServiceCalls.Row> {

    public ExternalServiceCalls(Recipe recipe) {
        super(recipe,
                "External service calls",
                "Outbound calls to other services, with client type, protocol and base URL.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Entity ID",
                description = "Stable identifier of the call.")
        String entityId;

        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Source class",
                description = "The class making the call.")
        String sourceClass;

        @Column(displayName = "Target service",
                description = "The service called, if known.")
        @Nullable
        String targetService;

        @Column(displayName = "Client type",
                description = "The HTTP client used (RestTemplate, WebClient, OpenFeign, axios, ...).")
        String clientType;

        @Column(displayName = "Protocol",
                description = "The protocol, if known.")
        @Nullable
        String protocol;

        @Column(displayName = "Base URL",
                description = "The URL or base URL called, if known.")
        @Nullable
        String baseUrl;
    }

}
