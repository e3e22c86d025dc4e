/*
 * Turns each pyproject.toml that carries a Python resolution marker into one project-metadata row.
 * The name, version and description come from the marker rather than from the TOML text. The
 * document is returned unchanged in every case.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.python.marker.PythonResolutionResult;
import org.openrewrite.toml.tree.Toml;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindPythonProjectMetadata extends Recipe {

    transient ProjectMetadata projectMetadata = new ProjectMetadata(this).withGroup("architecture");

    String displayName = "Find Python project metadata";

    String description = "Extract project metadata (name, version, description) from Python pyproject.toml files.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof Toml.Document)) {
                    return tree;
                }

                Toml.Document doc = (Toml.Document) tree;
                // Path.endsWith compares whole name elements, so "app/pyproject.toml" matches but
                // "mypyproject.toml" does not.
                if (!doc.getSourcePath().endsWith("pyproject.toml")) {
                    return doc;
                }

                return doc.getMarkers().findFirst(PythonResolutionResult.class)
                        .map(res -> {
                            // A project without a resolved name produces no row.
                            if (res.getName() != null) {
                                String description = res.getDescription();
                                // An empty or missing description falls back to "Python project: "
                                // plus the name, so this column is never empty.
                                if (StringUtils.isNullOrEmpty(description)) {
                                    description = "Python project: " + res.getName();
                                }

                                // The package name fills both the artifact-id and name columns;
                                // Python projects have no group id, parent or subproject count
                                // here.
                                projectMetadata.insertRow(ctx, new ProjectMetadata.Row(
                                        doc.getSourcePath().toString(),
                                        res.getName(), // artifactId (package name)
                                        null, // groupId
                                        res.getName(), // name
                                        description,
                                        res.getVersion(),
                                        null, // parent
                                        null // subproject count
                                ));
                            }

                            return doc;
                        })
                        .orElse(doc);
            }
        };
    }
}
