/*
 * Defines the report table for scheduled work found in the analyzed code. A recipe builds it
 * through the constructor, which sets its title and description, and each detected task becomes
 * one immutable Row. The table only describes the row shape; it does no detection itself.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Scheduled tasks including cron jobs, scheduled methods, and background task definitions.
 */
public class ScheduledTasks extends DataTable<ScheduledTasks.Row> {

    /**
     * Binds the table to the given recipe and passes the display name and description up to
     * DataTable.
     */
    public ScheduledTasks(Recipe recipe) {
        super(recipe,
                "Scheduled tasks",
                "Scheduled tasks, cron jobs, and background processing detected in the application.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the scheduled task.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class containing the task.")
        String className;

        @Column(displayName = "Method name",
                description = "The name of the scheduled method.")
        String methodName;

        @Column(displayName = "Method signature",
                description = "The full method signature.")
        String methodSignature;

        @Column(displayName = "Framework",
                description = "The framework providing scheduling support (Spring, Quartz, etc.).")
        String framework;

        @Column(displayName = "Schedule type",
                description = "The type of schedule: cron, fixedRate, fixedDelay, or trigger.")
        String scheduleType;

        /**
         * Nullable, since some schedule types may have no expression; the value is a string
         * whatever its type, such as a cron pattern or a millisecond count.
         */
        @Column(displayName = "Expression",
                description = "The scheduling expression (cron pattern, rate in ms, etc.).")
        @Nullable
        String expression;

        /**
         * Nullable, and kept as text rather than a number, so callers store the value as it was
         * given.
         */
        @Column(displayName = "Initial delay",
                description = "Initial delay before first execution, if specified.")
        @Nullable
        String initialDelay;
    }

}
