package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Service layer components: beans, services and registered dependencies.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ServiceComponents extends DataTable<ServiceComponents.Row> {

    public ServiceComponents(Recipe recipe) {
        super(recipe,
                "Service components",
                "Components of the service layer with their type and framework.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Entity ID",
                description = "Stable identifier of the component.")
        String entityId;

        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the component class.")
        String classFqn;

        @Column(displayName = "Simple name",
                description = "The simple name of the component class.")
        String simpleName;

        @Column(displayName = "Component type",
                description = "The kind of component (Service, Component, a DI lifetime, ...).")
        String componentType;

        @Column(displayName = "Framework",
                description = "The framework managing the component.")
        String framework;

        @Column(displayName = "Description",
                description = "What the component does, if documented.")
        @Nullable
        String description;
    }

}
