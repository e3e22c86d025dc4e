/*
 * Defines an OpenRewrite data table with one row per field of a request or response DTO, recording
 * where the field lives, its Java and wire names, its resolved type and shape, and its format,
 * required flag, constraints and example. A recipe passes itself to the constructor, which
 * registers the table under its display name and description. Rows are immutable Lombok values
 * whose column annotations supply each column's heading and meaning, and the owner class name acts
 * as the join key to a separate data-assets table.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * The type parameter binds this table to Row, so only Row instances can be added to it.
 */
public class DtoFieldSchemas extends DataTable<DtoFieldSchemas.Row> {

    public DtoFieldSchemas(Recipe recipe) {
        super(recipe, "DTO field schemas", "Per-field schema detail for request/response DTOs: wire name, type, required flag, OpenAPI format, validation constraints, and any @Schema(example=) example values.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the DTO class.")
        String sourcePath;

        @Column(displayName = "Owner class FQN",
                description = "Fully qualified name of the DTO class owning this field. " +
                              "Joins to data-assets.csv via 'Class name'.")
        String ownerClassFqn;

        @Column(displayName = "Field name",
                description = "The Java field name.")
        String fieldName;

        @Column(displayName = "Serialized name",
                description = "The JSON name on the wire, after applying @JsonProperty overrides " +
                              "and class-level @JsonNaming.")
        String serializedName;

        @Column(displayName = "Serialized name source",
                description = "How the serialized name was derived: " +
                              "'java-name' (no override), 'json-property' (@JsonProperty value), " +
                              "'jackson-strategy' (recognized @JsonNaming applied), or " +
                              "'unknown-strategy' (@JsonNaming present but strategy class isn't a " +
                              "known one - the Java field name is used as a best-effort fallback).")
        String serializedNameSource;

        @Column(displayName = "Type FQN",
                description = "Fully qualified name of the field's type (after unwrapping Optional/Collection wrappers).")
        @Nullable
        String typeFqn;

        @Column(displayName = "Type resolution",
                description = "How confidently the type was resolved: 'resolved' (FQN known), " +
                              "'simple-name' (only the class simple name could be recovered, may not " +
                              "uniquely identify the DTO), or 'unresolved' (the type could not be " +
                              "determined at all).")
        String typeResolution;

        /**
         * Example: a field declared as List<Address> is recorded with isCollection true and
         * typeFqn naming Address, the element type. These three shape flags are separate booleans,
         * and nothing in this class enforces that at most one of them is set.
         */
        @Column(displayName = "Is collection",
                description = "True when the declared type is a collection (List/Set/array/etc.) - the type FQN is then the element type.")
        boolean isCollection;

        @Column(displayName = "Is map",
                description = "True when the declared type is a Map - the type FQN is then the value type.")
        boolean isMap;

        @Column(displayName = "Is optional",
                description = "True when the declared type is java.util.Optional.")
        boolean isOptional;

        @Column(displayName = "Format",
                description = "OpenAPI 3.0.3 format (int32, int64, date-time, uuid, email, binary, ...) or null.")
        @Nullable
        String format;

        @Column(displayName = "Required",
                description = "Whether the field is required. Set true for @NotNull/@NotBlank/@NotEmpty, " +
                              "primitives, and @JsonProperty(required=true).")
        boolean required;

        @Column(displayName = "Validations JSON",
                description = "JSON map of validation constraint simple name to argument map. " +
                              "Example: {\"NotNull\":{},\"Size\":{\"min\":1,\"max\":100}}.")
        String validationsJson;

        @Column(displayName = "Example value",
                description = "Example value from @Schema(example = \"...\") if declared on the field, else null.")
        @Nullable
        String exampleValue;
    }
}
