/*
 * Defines the report table for public methods that have no tests, ordered by risk. A recipe builds
 * it through the constructor, which sets its title and description, and each gap becomes one
 * immutable Row. The score and reason columns hold values the caller has already computed.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Test gaps report: public non-trivial methods with no test coverage, ranked by risk score.
 */
public class TestGaps extends DataTable<TestGaps.Row> {

    /**
     * Binds the table to the given recipe and passes the display name and description up to
     * DataTable.
     */
    public TestGaps(Recipe recipe) {
        super(recipe,
                "Test gaps",
                "Public non-trivial methods that have no test coverage, ranked by risk score.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the untested method.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class.")
        String className;

        @Column(displayName = "Method name",
                description = "The simple name of the untested method.")
        String methodName;

        @Column(displayName = "Method signature",
                description = "The full method signature.")
        String methodSignature;

        @Column(displayName = "Cyclomatic complexity",
                description = "The cyclomatic complexity of the untested method.")
        int cyclomaticComplexity;

        /**
         * Stored as an int, so any weighting of complexity against call count must be rounded or
         * truncated before the row is created.
         */
        @Column(displayName = "Risk score",
                description = "Risk score combining complexity and architectural centrality (call count). Higher = more critical gap.")
        int riskScore;

        /**
         * Free text for people to read, unlike the numeric columns.
         */
        @Column(displayName = "Gap reason",
                description = "Why this gap matters, e.g., 'complexity 15, called by 8 methods, no test coverage'.")
        String gapReason;

        /**
         * The only nullable column, so it may be absent when no name is suggested.
         */
        @Column(displayName = "Suggested test class",
                description = "Suggested fully qualified name for the test class.")
        @Nullable
        String suggestedTestClass;
    }

}
