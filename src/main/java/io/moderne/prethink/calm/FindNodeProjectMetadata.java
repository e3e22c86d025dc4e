/*
 * Reads package.json documents and writes a ProjectMetadata row for each one whose
 * NodeResolutionResult marker carries a package name. The visitor overrides visit itself, so it
 * looks only at the tree handed to it, never descends, and returns every tree unchanged.
 */
package io.moderne.prethink.calm;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.javascript.marker.NodeResolutionResult;
import org.openrewrite.json.tree.Json;
import org.openrewrite.prethink.table.ProjectMetadata;

/**
 * Extract project metadata (name, version, description) from Node.js projects.
 * <p>
 * Reads package.json files to extract project information.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeProjectMetadata extends Recipe {

    transient ProjectMetadata projectMetadata = new ProjectMetadata(this)
            .withGroup("architecture");

    String displayName = "Find Node.js project metadata";

    String description = "Extract project metadata (name, version, description) from Node.js package.json files.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof Json.Document)) {
                    return tree;
                }

                Json.Document doc = (Json.Document) tree;
                // Path.endsWith compares whole path elements, so packages/api/package.json matches
                // while my-package.json does not.
                if (!doc.getSourcePath().endsWith("package.json")) {
                    return doc;
                }

                // No row is written when the marker is missing or its name is null; either way the
                // document comes back as is.
                return doc.getMarkers().findFirst(NodeResolutionResult.class)
                        .map(res -> {
                            if (res.getName() != null) {
                                String description = res.getDescription();
                                // An absent or empty description falls back to one built from the
                                // name, e.g. Node.js project: api.
                                if (StringUtils.isNullOrEmpty(description)) {
                                    description = "Node.js project: " + res.getName();
                                }

                                List<String> workspaces = res.getWorkspacePackagePaths();
                                // The workspace count becomes the module count: two workspace
                                // paths give 2, while a null or empty list leaves it null rather
                                // than 0.
                                Integer moduleCount = (workspaces != null && !workspaces.isEmpty()) ?
                                        workspaces.size() : null;

                                // The package name fills both the second and fourth columns, and
                                // the third and seventh columns stay null.
                                projectMetadata.insertRow(ctx, new ProjectMetadata.Row(
                                        doc.getSourcePath().toString(),
                                        res.getName(),
                                        null,
                                        res.getName(),
                                        description,
                                        res.getVersion(),
                                        null,
                                        moduleCount));
                            }
                            return doc;
                        })
                        .orElse(doc);
            }
        };
    }
}
