/*
 * Defines the data table linking test methods to the implementation they exercise. The test's
 * source path and method are the only non-nullable text columns. The test class, the three
 * implementation columns, and the summary with its checksum may all be null when nothing was found
 * or no summary was made. Three long counters record what producing the summary cost.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Test methods mapped to the implementation methods they exercise, with an optional AI summary of each test.
 */
public class TestMapping extends DataTable<TestMapping.Row> {

    public TestMapping(Recipe recipe) {
        super(recipe,
                "Test mapping",
                "Test methods mapped to the implementation methods they verify.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Test source path",
                description = "The path to the test source file.")
        String testSourcePath;

        @Column(displayName = "Test class",
                description = "The test class (or describe block), if any.")
        @Nullable
        String testClass;

        @Column(displayName = "Test method",
                description = "The test method or test name.")
        String testMethod;

        @Column(displayName = "Implementation source path",
                description = "The path to the source file of the implementation tested, if found.")
        @Nullable
        String implementationSourcePath;

        @Column(displayName = "Implementation class",
                description = "The class tested, if found.")
        @Nullable
        String implementationClass;

        @Column(displayName = "Implementation method",
                description = "The method tested, if found.")
        @Nullable
        String implementationMethod;

        @Column(displayName = "Test summary",
                description = "What the test verifies, as summarized by an LLM, if enabled.")
        @Nullable
        String testSummary;

        @Column(displayName = "Test checksum",
                description = "A checksum of the test's code, so summaries of unchanged tests can be reused.")
        @Nullable
        String testChecksum;

        /**
         * The counters are primitive longs, so a row without a summary still needs a value for
         * each one.
         */
        @Column(displayName = "Inference time (ms)",
                description = "Time spent summarizing the test, in milliseconds.")
        long inferenceTimeMs;

        @Column(displayName = "Input tokens",
                description = "Tokens sent to the LLM for the summary.")
        long inputTokens;

        @Column(displayName = "Output tokens",
                description = "Tokens the LLM returned for the summary.")
        long outputTokens;
    }

}
