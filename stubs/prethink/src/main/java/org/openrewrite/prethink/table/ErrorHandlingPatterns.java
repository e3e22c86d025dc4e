package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * How code handles errors: try-catch blocks, throws clauses, handler methods and logging.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ErrorHandlingPatterns extends DataTable<ErrorHandlingPatterns.Row> {

    public ErrorHandlingPatterns(Recipe recipe) {
        super(recipe,
                "Error handling patterns",
                "Exception handling patterns with the exception types, handling strategy and logging used.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The class containing the pattern, if any.")
        @Nullable
        String className;

        @Column(displayName = "Method name",
                description = "The method containing the pattern, if any.")
        @Nullable
        String methodName;

        @Column(displayName = "Pattern type",
                description = "The kind of pattern (try-catch, throws-declaration, global-handler, ...).")
        String patternType;

        @Column(displayName = "Exception types",
                description = "The exception or error types involved.")
        String exceptionTypes;

        @Column(displayName = "Handling strategy",
                description = "What the code does with the error (log, rethrow, wrap, recover, propagate, ...).")
        String handlingStrategy;

        @Column(displayName = "Logging framework",
                description = "The logging framework used while handling, if any.")
        @Nullable
        String loggingFramework;

        @Column(displayName = "Log level",
                description = "The level at which the error is logged, if it is.")
        @Nullable
        String logLevel;
    }

}
