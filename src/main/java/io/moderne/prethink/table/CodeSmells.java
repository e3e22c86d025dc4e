/*
 * Declares an OpenRewrite data table for detected code smells, one row per finding. Each row
 * records where the smell was found, its kind and severity, and the metric values behind it. The
 * constructor attaches the table to the given recipe, and rows are immutable Lombok values.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class CodeSmells extends DataTable<CodeSmells.Row> {

    public CodeSmells(Recipe recipe) {
        super(recipe,
                "Code smells",
                "Detected code smells including God Class, Feature Envy, and Data Class " +
                        "with severity ratings and the metric evidence that triggered detection.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the smell.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class.")
        String className;

        /**
         * This is the only nullable column, so readers of the table must handle a missing method
         * name.
         */
        @Column(displayName = "Method name",
                description = "The method name, if the smell is method-level (e.g., Feature Envy). Null for class-level smells.")
        @Nullable
        String methodName;

        /**
         * Smell type and severity are plain strings rather than enums, so this class does not
         * enforce the values their descriptions list.
         */
        @Column(displayName = "Smell type",
                description = "The type of code smell: GOD_CLASS, FEATURE_ENVY, or DATA_CLASS.")
        String smellType;

        @Column(displayName = "Severity",
                description = "Severity based on how far metrics exceed thresholds: LOW, MEDIUM, HIGH, or CRITICAL.")
        String severity;

        @Column(displayName = "Evidence",
                description = "The metric values that triggered detection, e.g., 'WMC=52, TCC=0.21, ATFD=8'.")
        String evidence;
    }
}
