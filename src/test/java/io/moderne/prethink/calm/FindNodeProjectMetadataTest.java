package io.moderne.prethink.calm;

import io.moderne.prethink.NodeProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.prethink.table.ProjectMetadata;

import java.nio.file.Path;

import static io.moderne.prethink.NodeProjects.rows;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class FindNodeProjectMetadataTest {

    @Test
    void workspacesCountAsModulesAndNamelessPackagesAreSkipped(@TempDir Path dir) {
        assertThat(rows(NodeProjects.run(NodeProjects.parse(dir,
            "package.json", """
              {"name": "shop", "private": true, "workspaces": ["packages/*"]}
              """,
            "packages/web/package.json", """
              {"name": "web", "version": "0.1.0", "description": ""}
              """,
            "packages/tools/package.json", """
              {"version": "0.0.1"}
              """), new FindNodeProjectMetadata()), ProjectMetadata.class))
          .extracting(ProjectMetadata.Row::getSourcePath, ProjectMetadata.Row::getName,
            ProjectMetadata.Row::getDescription, ProjectMetadata.Row::getModuleCount)
          .containsExactlyInAnyOrder(
            tuple("package.json", "shop", "Node.js project: shop", 2),
            tuple("packages/web/package.json", "web", "Node.js project: web", null));
    }
}
