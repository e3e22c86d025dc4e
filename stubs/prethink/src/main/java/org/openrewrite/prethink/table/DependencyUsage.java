package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * How the code uses each external library.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class DependencyUsage extends DataTable<DependencyUsage.Row> {

    public DependencyUsage(Recipe recipe) {
        super(recipe,
                "Dependency usage",
                "External libraries with the classes most used from each and how often they are used.");
    }

    @Value
    public static class Row {
        @Column(displayName = "GAV",
                description = "The dependency's coordinates (group:artifact:version, or module@version).")
        String gav;

        @Column(displayName = "Group ID",
                description = "The dependency's group ID or module path.")
        String groupId;

        @Column(displayName = "Purpose",
                description = "What the project uses the library for; not derived from code, so left empty.")
        @Nullable
        String purpose;

        @Column(displayName = "Common classes",
                description = "The library's classes or packages used most, comma separated.")
        @Nullable
        String commonClasses;

        @Column(displayName = "Usage count",
                description = "How many times or files the library is used.")
        int usageCount;

        @Column(displayName = "Usage pattern",
                description = "A summary of typical usage; not derived from code, so left empty.")
        @Nullable
        String usagePattern;
    }

}
