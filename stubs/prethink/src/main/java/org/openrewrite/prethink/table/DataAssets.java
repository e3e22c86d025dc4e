package org.openrewrite.prethink.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Data assets: entities, documents, records and DTOs the application holds or exchanges.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class DataAssets extends DataTable<DataAssets.Row> {

    public DataAssets(Recipe recipe) {
        super(recipe,
                "Data assets",
                "Entity, document, record and DTO classes with their fields.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class.")
        String className;

        @Column(displayName = "Simple name",
                description = "The simple name of the class.")
        String simpleName;

        @Column(displayName = "Asset type",
                description = "The kind of asset (JPA Entity, MongoDB Document, Record, DTO, ...).")
        String assetType;

        @Column(displayName = "Description",
                description = "A description of the asset.")
        String description;

        @Column(displayName = "Fields",
                description = "The asset's fields.")
        String fields;
    }

}
