package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Database access found in code: entities, repositories and database clients.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class DatabaseConnections extends DataTable<DatabaseConnections.Row> {

    public DatabaseConnections(Recipe recipe) {
        super(recipe,
                "Database connections",
                "Entities, repositories and clients through which the application reaches a database.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Entity ID",
                description = "Stable identifier of the connection.")
        String entityId;

        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Table name",
                description = "The table or collection, if known.")
        @Nullable
        String tableName;

        @Column(displayName = "Entity class",
                description = "The entity or model class, if known.")
        @Nullable
        String entityClass;

        @Column(displayName = "Repository class",
                description = "The repository, context or client class, if any.")
        @Nullable
        String repositoryClass;

        @Column(displayName = "Framework",
                description = "The data access framework (JPA, Spring Data MongoDB, TypeORM, ...).")
        String framework;

        @Column(displayName = "Database type",
                description = "The kind of database (MongoDB, PostgreSQL, ...), if known.")
        @Nullable
        String databaseType;
    }

}
