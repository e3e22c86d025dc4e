/*
 * Defines a data table of access rules found on REST endpoints, built with its owning recipe and
 * filled with Lombok value rows. One endpoint can span several rows, for example one for a rule on
 * its handler and one for a rule on its controller, all sharing the same endpoint ID.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Security requirements captured from security annotations on REST endpoints,
 * declared at method or class level.
 */
public class EndpointSecurity extends DataTable<EndpointSecurity.Row> {

    public EndpointSecurity(Recipe recipe) {
        super(recipe,
                "Endpoint security",
                "Per-endpoint security requirements: roles, scopes, and the raw SpEL/permission " +
                        "expressions from @PreAuthorize/@Secured/@RolesAllowed at method or class level.");
    }

    /**
     * Field order fixes both the generated constructor's parameter order and the column order, so
     * positional callers must change whenever a field is moved or added.
     */
    @Value
    @SuppressWarnings("NotNullFieldNotInitialized")
    public static class Row {
        @Column(displayName = "Endpoint ID",
                description = "Join key matching the 'Entity ID' column of service-endpoints.csv.")
        String endpointId;

        @Column(displayName = "Scope kind",
                description = "Where the security rule was declared: 'method' (on the handler) or 'class' (on the controller).")
        String scopeKind;

        @Column(displayName = "Scheme type",
                description = "Detected scheme: 'role' (hasRole/RolesAllowed/Secured), 'authority/scope' " +
                        "(hasAuthority/hasAnyAuthority - typically OAuth2 scopes), 'permitted' (PermitAll), " +
                        "'denied' (DenyAll), 'expression' (other SpEL).")
        String schemeType;

        /**
         * Kept as one comma-joined string rather than a list so the value fits a single flat
         * column, and readers must split it on commas.
         */
        @Column(displayName = "Roles",
                description = "Comma-separated role literals extracted from the expression, else null.")
        @Nullable
        String roles;

        @Column(displayName = "Scopes",
                description = "Comma-separated scope/authority literals extracted from the expression, else null.")
        @Nullable
        String scopes;

        @Column(displayName = "Expression",
                description = "Raw SpEL or annotation argument value.")
        @Nullable
        String expression;
    }
}
