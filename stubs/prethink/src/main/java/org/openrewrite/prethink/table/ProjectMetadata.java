package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Identity of each build module: coordinates, name, description and structure.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class ProjectMetadata extends DataTable<ProjectMetadata.Row> {

    public ProjectMetadata(Recipe recipe) {
        super(recipe,
                "Project metadata",
                "Build coordinates, name, description, version, parent and module count of each project.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The build file (pom.xml, package.json, go.mod, ...).")
        String sourcePath;

        @Column(displayName = "Artifact ID",
                description = "The artifact, package or module name.")
        String artifactId;

        @Column(displayName = "Group ID",
                description = "The group ID, if the build system has one.")
        @Nullable
        String groupId;

        @Column(displayName = "Name",
                description = "The project's display name.")
        @Nullable
        String name;

        @Column(displayName = "Description",
                description = "The project's description.")
        @Nullable
        String description;

        @Column(displayName = "Version",
                description = "The project's version (or language version where no project version exists).")
        @Nullable
        String version;

        @Column(displayName = "Parent project",
                description = "The parent project's coordinates, if any.")
        @Nullable
        String parentProject;

        @Column(displayName = "Module count",
                description = "The number of submodules or workspaces of an aggregator project.")
        @Nullable
        Integer moduleCount;
    }

}
