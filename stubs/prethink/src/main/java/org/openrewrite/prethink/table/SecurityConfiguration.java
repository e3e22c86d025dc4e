package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Security configuration: web security, method security, authentication and CORS.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class SecurityConfiguration extends DataTable<SecurityConfiguration.Row> {

    public SecurityConfiguration(Recipe recipe) {
        super(recipe,
                "Security configuration",
                "Security configuration found in the application, with authentication method and allowed roles or origins.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Configuration type",
                description = "The kind of configuration (WebSecurity, MethodSecurity, CORS, ...).")
        String configurationType;

        @Column(displayName = "Authentication method",
                description = "The authentication mechanism or security framework, if known.")
        @Nullable
        String authMethod;

        @Column(displayName = "Allowed",
                description = "The roles (@RolesAllowed) or origins (CORS) the configuration allows, if any.")
        @Nullable
        String allowed;

        @Column(displayName = "Description",
                description = "What the configuration does.")
        String description;
    }

}
