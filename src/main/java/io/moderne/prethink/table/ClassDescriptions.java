/*
 * Defines an OpenRewrite data table with one row per class or Go type. The source path and name
 * identify the type, three nullable text columns hold the model's answer, and three longs record
 * how long the answer took and how many tokens it used. A recipe creates the table with itself as
 * owner and adds rows to it, and the title and description passed to the superclass are what the
 * table shows.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class ClassDescriptions extends DataTable<ClassDescriptions.Row> {

    public ClassDescriptions(Recipe recipe) {
        super(recipe,
                "Class descriptions",
                "AI-generated descriptions of each class or Go type, its responsibility, and the architectural patterns it follows.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the class.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class or Go type.")
        String className;

        @Column(displayName = "Description",
                description = "What the class is.")
        @Nullable
        String description;

        @Column(displayName = "Responsibility",
                description = "What the class is responsible for.")
        @Nullable
        String responsibility;

        @Column(displayName = "Architectural patterns",
                description = "Comma-separated architectural patterns the class follows.")
        @Nullable
        String architecturalPatterns;

        @Column(displayName = "Inference time (ms)",
                description = "Time taken by the model to answer, in milliseconds.")
        long inferenceTimeMs;

        @Column(displayName = "Input tokens",
                description = "Tokens sent to the model.")
        long inputTokens;

        @Column(displayName = "Output tokens",
                description = "Tokens the model answered with.")
        long outputTokens;
    }
}
