/*
 * Reads a Maven project's coordinates, name and description from each pom.xml and adds one
 * project-metadata row per pom. Values are first taken from the root tag's direct children. When
 * the document carries a Maven resolution marker, those values are passed through the resolved
 * model, which also supplies the parent coordinates and the subproject count. A row is only
 * written when an artifact id is available after that step.
 */
package io.moderne.prethink.calm;

import java.nio.file.Path;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.Parent;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.xml.tree.Xml;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindProjectMetadata extends Recipe {

    transient ProjectMetadata projectMetadata = new ProjectMetadata(this).withGroup("architecture");

    String displayName = "Find project metadata";

    String description = "Extract project metadata (artifact ID, group ID, name, description) from Maven pom.xml files.";

    private static final String TAG_ARTIFACT_ID = "artifactId";
    private static final String TAG_GROUP_ID = "groupId";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_VERSION = "version";
    private static final String TAG_PARENT = "parent";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Any other tree is returned as is and not descended into, since only the document
                // level is inspected.
                if (tree instanceof Xml.Document) {
                    return visitMavenPom((Xml.Document) tree, ctx);
                }
                return tree;
            }

            private Tree visitMavenPom(Xml.Document doc, ExecutionContext ctx) {
                Path path = doc.getSourcePath();
                String filename = path.getFileName().toString();
                // The file name must be exactly pom.xml; other XML files, including other .xml
                // build files, are ignored.
                if (!"pom.xml".equals(filename)) {
                    return doc;
                }

                // Slots are, in order, artifactId, groupId, name, description and version,
                // matching the switch below and the row columns.
                @Nullable String[] extracted = new String[5];

                // Only direct children of the root are read, so nested tags such as a dependency's
                // artifactId never fill a slot.
                for (Xml.Tag child : doc.getRoot().getChildren()) {
                    // The parent tag is skipped here; parent coordinates come from the resolved
                    // model further down.
                    if (TAG_PARENT.equals(child.getName())) {
                        continue;
                    }

                    String value = child.getValue().orElse(null);
                    // Blank or missing values leave the slot null; if the same tag appears twice,
                    // the later value wins.
                    if (!StringUtils.isBlank(value)) {
                        switch (child.getName()) {
                            case TAG_ARTIFACT_ID:
                                extracted[0] = value.trim();
                                break;
                            case TAG_GROUP_ID:
                                extracted[1] = value.trim();
                                break;
                            case TAG_NAME:
                                extracted[2] = value.trim();
                                break;
                            case TAG_DESCRIPTION:
                                extracted[3] = value.trim();
                                break;
                            case TAG_VERSION:
                                extracted[4] = value.trim();
                                break;
                        }
                    }
                }

                @Nullable String parentProject = null;
                @Nullable Integer moduleCount = null;

                MavenResolutionResult maven = doc.getMarkers().findFirst(MavenResolutionResult.class).orElse(null);
                if (maven != null) {
                    ResolvedPom resolvedPom = maven.getPom();
                    for (int i = 0; i < extracted.length; i++) {
                        // ResolvedPom.getValue substitutes property placeholders, so a version
                        // written as ${revision} is replaced by the property's value.
                        extracted[i] = resolvedPom.getValue(extracted[i]);
                    }
                    Parent parent = resolvedPom.getRequested().getParent();
                    if (parent != null) {
                        // Yields "group:artifact:version" with each part resolved through the same
                        // properties.
                        parentProject = String.format("%s:%s:%s",
                                resolvedPom.getValue(parent.getGroupId()),
                                resolvedPom.getValue(parent.getArtifactId()),
                                resolvedPom.getValue(parent.getVersion()));
                    }
                    List<String> subprojects = resolvedPom.getRequested().getSubprojects();
                    // The count stays null when no subprojects are declared, rather than being
                    // zero.
                    if (subprojects != null && !subprojects.isEmpty()) {
                        moduleCount = subprojects.size();
                    }
                }

                // Without the resolution marker the raw trimmed values are used, and the parent
                // and module count stay null.
                if (extracted[0] != null) {
                    projectMetadata.insertRow(ctx, new ProjectMetadata.Row(
                            path.toString(),
                            extracted[0], // artifactId
                            extracted[1], // groupId
                            extracted[2], // name
                            extracted[3], // description
                            extracted[4], // version
                            parentProject,
                            moduleCount
                    ));
                }

                return doc;
            }
        };
    }
}
