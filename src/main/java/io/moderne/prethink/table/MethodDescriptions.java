/*
 * Defines the per-method description table. Each row names a method by source path, declaring
 * type, simple name and full signature, then carries the nullable text answers and the timing and
 * token counts of producing them. Rows are immutable values built through the constructor Lombok
 * generates.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Filled by ComprehendCode with the model's answers, and by ComprehendCodeTokenCounter with token
 * estimates only.
 */
public class MethodDescriptions extends DataTable<MethodDescriptions.Row> {

    public MethodDescriptions(Recipe recipe) {
        super(recipe,
                "Method descriptions",
                "AI-generated descriptions of what each method does, what it returns, and the techniques it uses.");
    }

    /**
     * Fields enter the generated constructor in declaration order: sourcePath, className,
     * methodName, methodSignature, the three nullable texts, then the three longs. Inserting a
     * column therefore shifts every later argument at each call site.
     */
    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the method.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the declaring type.")
        String className;

        @Column(displayName = "Method name",
                description = "The simple name of the method.")
        String methodName;

        /**
         * The same key as TestGaps, MethodQualityMetrics and TestMapping, so rows join across
         * these tables.
         */
        @Column(displayName = "Method signature",
                description = "The full method signature including parameter types.")
        String methodSignature;

        /**
         * Left blank by the token counter, which asks no model.
         */
        @Column(displayName = "Description",
                description = "What the method does.")
        @Nullable
        String description;

        @Column(displayName = "Return value description",
                description = "What the returned value represents.")
        @Nullable
        String returnValueDescription;

        @Column(displayName = "Techniques",
                description = "Comma-separated techniques the method uses.")
        @Nullable
        String techniques;

        /**
         * Unlike the text columns, the three counters are primitive longs and cannot be null, so
         * every producer must supply a number for each of them.
         */
        @Column(displayName = "Inference time (ms)",
                description = "Time taken by the model to answer, in milliseconds.")
        long inferenceTimeMs;

        @Column(displayName = "Input tokens",
                description = "Tokens sent to the model, or the estimate of them when no model is asked.")
        long inputTokens;

        @Column(displayName = "Output tokens",
                description = "Tokens the model answered with.")
        long outputTokens;
    }
}
