/*
 * Defines a data table that a recipe fills with test-code quality issues, one row per finding.
 * Each row records where the issue is, what kind it is, how severe it is and the evidence text.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class TestQualityIssues extends DataTable<TestQualityIssues.Row> {

    /**
     * Gives the table its display name and description and ties it to the recipe that inserts its
     * rows.
     */
    public TestQualityIssues(Recipe recipe) {
        super(recipe,
                "Test quality issues",
                "Issues found in test code that may cause flakiness, silent failures, or maintenance burden. " +
                "Each row includes a rich evidence message with what was found, why it matters, and how to fix it.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "Path to the test source file.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "Fully qualified class name of the test class.")
        String className;

        /**
         * This is the only field marked nullable, so class-level findings pass null here.
         */
        @Column(displayName = "Method name",
                description = "Test method name, if the issue is method-level. Null for class-level issues.")
        @Nullable
        String methodName;

        @Column(displayName = "Issue type",
                description = "Category of the issue: static wait, shared mutable state, unmocked http, unmocked db, " +
                        "unmocked network, java assert in test, swallowed exception, missing assertion, hardcoded date, " +
                        "timing assertion, hardcoded port/path, missing annotation, skipped without reason, broad matcher, " +
                        "ignored error, deprecated test api, magic number, poor test name, prototype mutation, empty catch.")
        String issueType;

        /**
         * Severity and language are plain strings, so the values listed in their descriptions are
         * not enforced here.
         */
        @Column(displayName = "Severity",
                description = "Issue severity: high, medium, or low.")
        String severity;

        @Column(displayName = "Language",
                description = "Source language: java, javascript, or python.")
        String language;

        @Column(displayName = "Evidence",
                description = "What was found, why it matters, and how to fix it.")
        String evidence;
    }
}
