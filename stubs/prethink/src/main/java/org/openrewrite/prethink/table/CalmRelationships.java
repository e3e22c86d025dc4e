package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Method-to-method calls between classes of the application, the relationships of a CALM architecture.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class CalmRelationships extends DataTable<CalmRelationships.Row> {

    public CalmRelationships(Recipe recipe) {
        super(recipe,
                "CALM relationships",
                "Calls from one class's method to another's, with the CALM node IDs of both ends.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source class",
                description = "The fully qualified name of the calling class.")
        String sourceClass;

        @Column(displayName = "Source method",
                description = "The calling method's signature.")
        String sourceMethod;

        @Column(displayName = "Target class",
                description = "The fully qualified name of the called class.")
        String targetClass;

        @Column(displayName = "Target method",
                description = "The called method's signature.")
        String targetMethod;

        @Column(displayName = "Source CALM ID",
                description = "The CALM node ID of the calling class, if resolved.")
        @Nullable
        String sourceCalmId;

        @Column(displayName = "Target CALM ID",
                description = "The CALM node ID of the called class, if resolved.")
        @Nullable
        String targetCalmId;

        @Column(displayName = "Source path",
                description = "The path to the source file of the call.")
        String sourcePath;
    }

}
