/*
 * Checks that the Node project metadata recipe, run over package.json files that
 * NodeProjects.parse writes to a temporary directory, reports one row per package that has a name.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.NodeProjects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.prethink.table.ProjectMetadata;

import java.nio.file.Path;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class FindNodeProjectMetadataTest {

    @Test
    void workspacesCountAsModulesAndNamelessPackagesAreSkipped(@TempDir Path dir) {
        assertThat(rows(run(job(new FindNodeProjectMetadata()),
            NodeProjects.parse(dir,
            "package.json", """
              {"name": "shop", "private": true, "workspaces": ["packages/*"]}
              """,
            "packages/web/package.json", """
              {"name": "web", "version": "0.1.0", "description": ""}
              """,
            "packages/tools/package.json", """
              {"version": "0.0.1"}
              """)), ProjectMetadata.class))
          .extracting(ProjectMetadata.Row::getSourcePath, ProjectMetadata.Row::getName,
            ProjectMetadata.Row::getDescription, ProjectMetadata.Row::getModuleCount)
          .containsExactlyInAnyOrder(
            tuple("package.json", "shop", "Node.js project: shop", 2),
            tuple("packages/web/package.json", "web", "Node.js project: web", null));
    }
}
