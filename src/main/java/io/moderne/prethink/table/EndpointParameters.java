/*
 * Defines an OpenRewrite data table with one row per parameter of a REST endpoint handler,
 * capturing its wire and Java names, where the value arrives from, its type and format, whether it
 * is required and any default. Rows are immutable Lombok values, and endpointId links each row
 * back to an endpoint row in another table, so one endpoint can own many parameter rows.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class EndpointParameters extends DataTable<EndpointParameters.Row> {

    public EndpointParameters(Recipe recipe) {
        super(recipe, "Endpoint parameters", "Per-parameter detail for REST endpoint handlers - path, query, header, form. Join to service-endpoints.csv via endpointId.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Endpoint ID",
                description = "Join key matching the 'Entity ID' column of service-endpoints.csv.")
        String endpointId;

        @Column(displayName = "Parameter name",
                description = "The wire-level parameter name (from @PathVariable(name=...), @RequestParam(name=...), etc.).")
        String parameterName;

        /**
         * The kind is held as a plain String, so this class itself does not restrict it to the
         * four listed values.
         */
        @Column(displayName = "Parameter kind",
                description = "Where the parameter comes from: 'path', 'query', 'header', or 'form'.")
        String parameterKind;

        @Column(displayName = "Type FQN",
                description = "Fully qualified name of the parameter's Java type.")
        @Nullable
        String typeFqn;

        @Column(displayName = "Type resolution",
                description = "How the parameter type was resolved: 'resolved' (FQN known), 'simple-name', or 'unresolved'.")
        String typeResolution;

        @Column(displayName = "Format",
                description = "OpenAPI 3.0.3 format (int32, int64, date-time, uuid, etc.) or null.")
        @Nullable
        String format;

        @Column(displayName = "Required",
                description = "Whether the parameter is required.")
        boolean required;

        /**
         * The default is held as a String, so a numeric default such as 0 is stored as text no
         * matter what typeFqn says.
         */
        @Column(displayName = "Default value",
                description = "Default value if declared (e.g. @RequestParam(defaultValue = \"0\")), else null.")
        @Nullable
        String defaultValue;

        @Column(displayName = "Java parameter name",
                description = "The original Java parameter name (may differ from wire name).")
        String javaParameterName;
    }
}
