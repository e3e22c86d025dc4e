package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Coding conventions the code follows: naming, imports and style.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class CodingConventions extends DataTable<CodingConventions.Row> {

    public CodingConventions(Recipe recipe) {
        super(recipe,
                "Coding conventions",
                "Naming patterns, import organization and style found in the code, each with an example.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Type",
                description = "The kind of convention (naming, imports, ...).")
        String type;

        @Column(displayName = "Pattern",
                description = "The convention.")
        String pattern;

        @Column(displayName = "Example",
                description = "An example of the convention from the code.")
        String example;

        @Column(displayName = "Frequency",
                description = "How often the convention is followed; not measured, so left empty.")
        @Nullable
        String frequency;

        @Column(displayName = "Scope",
                description = "Where the convention applies (e.g. project-wide).")
        String scope;
    }

}
