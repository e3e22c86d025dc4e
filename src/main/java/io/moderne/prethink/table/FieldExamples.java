package io.moderne.prethink.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Raw (fixture file, JSON path, value) rows mined from JSON fixture files in the repo.
 * <p>
 * An LLM correlates the JSON paths here with DTO fields to produce the example
 * payloads that feed contract test generation.
 */
public class FieldExamples extends DataTable<FieldExamples.Row> {

    public FieldExamples(Recipe recipe) {
        super(recipe,
                "Field example values",
                "Raw (fixturePath, jsonPath, value, valueType) rows mined from JSON " +
                        "fixture files. Supply realistic example payloads for contract " +
                        "test generation. LLM correlates jsonPath to DTO fields at " +
                        "spec/contract generation time.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Fixture path",
                description = "Relative path to the fixture file.")
        String fixturePath;

        @Column(displayName = "JSON path",
                description = "Dotted path to the leaf inside the fixture " +
                        "(e.g. 'user.address.street').")
        String jsonPath;

        @Column(displayName = "Value",
                description = "The literal value at that path, rendered as a string.")
        String value;

        /**
         * Needed because value is always a string: "42" typed 'number' and "42" typed 'string'
         * differ only here.
         */
        @Column(displayName = "Value type",
                description = "JSON type: 'string', 'number', 'boolean', 'null', " +
                        "'array', or 'object'.")
        String valueType;
    }
}
