package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Deployment artifacts: Dockerfiles, docker-compose files and Kubernetes manifests.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class DeploymentArtifacts extends DataTable<DeploymentArtifacts.Row> {

    public DeploymentArtifacts(Recipe recipe) {
        super(recipe,
                "Deployment artifacts",
                "Files that describe how the application is built into images and deployed.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the deployment file.")
        String sourcePath;

        @Column(displayName = "Artifact type",
                description = "The kind of artifact (Dockerfile, docker-compose, Kubernetes).")
        String artifactType;

        @Column(displayName = "Base image",
                description = "The base image, if any.")
        @Nullable
        String baseImage;

        @Column(displayName = "Exposed port",
                description = "The exposed port, if any.")
        @Nullable
        Integer exposedPort;

        @Column(displayName = "Description",
                description = "What the artifact deploys.")
        String description;
    }

}
