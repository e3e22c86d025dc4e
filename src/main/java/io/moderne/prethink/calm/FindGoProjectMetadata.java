/*
 * Records one ProjectMetadata row for each go.mod file that carries a GoResolutionResult marker.
 * The visitor looks only at PlainText trees whose source path ends in go.mod. From the first such
 * marker it reads the module path and Go version. Every branch returns the tree it was given
 * unchanged, so the recipe only collects data into the table.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.marker.GoResolutionResult;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.text.PlainText;

/**
 * Extracts project metadata from Go {@code go.mod} files via
 * {@link GoResolutionResult} markers and records it in the
 * {@link ProjectMetadata} table of the architecture group.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoProjectMetadata extends Recipe {

    transient ProjectMetadata projectMetadata = new ProjectMetadata(this)
            .withGroup("architecture");

    String displayName = "Find Go project metadata";
    String description = "Extract project metadata (module path, go version) " +
                         "from Go go.mod files.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof PlainText)) {
                    return tree;
                }
                PlainText doc = (PlainText) tree;
                // Path.endsWith compares whole name elements, so both go.mod and vendor/x/go.mod
                // match, but a file named app.go.mod does not.
                if (!doc.getSourcePath().endsWith("go.mod")) {
                    return doc;
                }

                // A go.mod without the marker adds no row and is returned as it is.
                return doc.getMarkers().findFirst(GoResolutionResult.class)
                        .map(marker -> {
                            String modulePath = marker.getModulePath();
                            // The module path fills both the second and the fourth column, and the
                            // nulls leave those columns empty. For module example.com/app the
                            // description reads "Go module: example.com/app".
                            projectMetadata.insertRow(ctx, new ProjectMetadata.Row(
                                    doc.getSourcePath().toString(),
                                    modulePath,
                                    null,
                                    modulePath,
                                    "Go module: " + modulePath,
                                    marker.getGoVersion(),
                                    null,
                                    null
                            ));
                            return doc;
                        })
                        .orElse(doc);
            }
        };
    }
}
