/*
 * Turns each .csproj, .vbproj or .fsproj XML document that carries an MSBuildProject marker into
 * one ProjectMetadata row. isAcceptable narrows the files by extension, and visit reads the
 * marker's target frameworks, package references, SDK and properties. From these it builds a
 * one-line description and picks a primary framework. The document itself is returned unchanged,
 * so the recipe's only output is the data table row.
 */
package io.moderne.prethink.calm;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.marker.MSBuildProject;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.xml.tree.Xml;

/**
 * Project + TFM + package-list discovery for MSBuild projects.
 *
 * <p>Reads the {@link MSBuildProject} marker, which carries values resolved across
 * the project file, Directory.Build.props, Directory.Packages.props,
 * {@code global.json} and {@code nuget.config}: this recipe is just a thin
 * filter+format over that record.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetProjectMetadata extends Recipe {

    /**
     * Transient, so Lombok leaves it out of the generated equals and hashCode; rows written
     * through it are tagged with the "architecture" group.
     */
    transient ProjectMetadata projectMetadata = new ProjectMetadata(this)
            .withGroup("architecture");

    /** End-of-life target framework monikers. */
    private static final Set<String> EOL_TFMS = new HashSet<>(Arrays.asList(
            "netcoreapp1.0", "netcoreapp1.1",
            "netcoreapp2.0", "netcoreapp2.1", "netcoreapp2.2",
            "netcoreapp3.0", "netcoreapp3.1",
            "net5.0", "net6.0", "net7.0",
            "netstandard1.0", "netstandard1.1", "netstandard1.2", "netstandard1.3",
            "netstandard1.4", "netstandard1.5", "netstandard1.6",
            "net45", "net451", "net452", "net46", "net461", "net462",
            "net47", "net471", "net472", "net48", "net481"
    ));

    String displayName = "Find .NET project metadata";

    String description = "Extract project metadata (SDK, target framework(s), package list) from " +
            "MSBuild project files. Reads the MSBuildProject marker which captures " +
            "values resolved across the project file, Directory.Build.props, " +
            "Directory.Packages.props, global.json and nuget.config.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Non-XML sources are rejected before the name check, so visit only ever sees XML
                // documents from files that pass this filter.
                if (!(sourceFile instanceof Xml.Document)) return false;
                // The name is lowercased so that "App.CSPROJ" is accepted like "App.csproj"; only
                // the last path segment is examined.
                String name = sourceFile.getSourcePath().getFileName().toString().toLowerCase();
                return name.endsWith(".csproj") ||
                        name.endsWith(".vbproj") ||
                        name.endsWith(".fsproj");
            }

            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Any tree that is not an XML document is handed back untouched.
                if (!(tree instanceof Xml.Document)) return tree;
                Xml.Document doc = (Xml.Document) tree;

                // Without the marker there is nothing to emit.
                MSBuildProject marker = doc.getMarkers().findFirst(MSBuildProject.class).orElse(null);
                if (marker == null) return doc;

                Path sourcePath = doc.getSourcePath();
                String fileName = sourcePath.getFileName().toString();
                // Only the last extension is removed, so "Web.Api.csproj" gives "Web.Api"; with
                // dot > 0, a name such as ".csproj" keeps its whole text.
                int dot = fileName.lastIndexOf('.');
                String projectName = dot > 0 ? fileName.substring(0, dot) : fileName;

                List<MSBuildProject.TargetFramework> tfms = marker.getTargetFrameworks();
                // The monikers keep the marker's order and are joined with ';', e.g.
                // "net8.0;net6.0", or "" when the list is empty.
                String tfmList = tfms.stream()
                        .map(MSBuildProject.TargetFramework::getTargetFramework)
                        .collect(Collectors.joining(";"));
                // The first TFM is taken as the "primary" one.
                @Nullable String primaryTfm = tfms.isEmpty() ? null : tfms.get(0).getTargetFramework();

                // Sum across all TFMs so multi-tfm projects don't lose count
                // of their per-target PackageReferences.
                int packageCount = tfms.stream()
                        .mapToInt(tf -> tf.getPackageReferences() == null ? 0 : tf.getPackageReferences().size())
                        .sum();

                @Nullable String sdk = marker.getSdk();
                StringBuilder description = new StringBuilder();
                // A missing SDK falls back to "MSBuild", so the description always starts with
                // "<sdk> project".
                description.append(sdk == null ? "MSBuild" : sdk).append(" project");
                if (!tfmList.isEmpty()) {
                    description.append(" targeting ").append(tfmList);
                }
                // Zero packages adds nothing, 1 gives " [1 package reference]" and 5 gives " [5
                // package references]".
                if (packageCount > 0) {
                    description.append(" [").append(packageCount).append(" package reference")
                            .append(packageCount == 1 ? "" : "s").append("]");
                }
                // Flag end-of-life target frameworks in the description text.
                String eolFlagged = tfms.stream()
                        .map(MSBuildProject.TargetFramework::getTargetFramework)
                        .filter(EOL_TFMS::contains)
                        .collect(Collectors.joining(","));
                if (!eolFlagged.isEmpty()) {
                    description.append(" [EOL: ").append(eolFlagged).append("]");
                }
                MSBuildProject.@Nullable PropertyValue cpm =
                        marker.getProperties() == null
                                ? null
                                : marker.getProperties().get("ManagePackageVersionsCentrally");
                // Central package management is flagged only when the property value equals "true"
                // ignoring case, so "True" counts but "1" does not. A full result might read
                // "Microsoft.NET.Sdk project targeting net8.0;net6.0 [5 package references] [EOL:
                // net6.0] [CPM]".
                if (cpm != null && "true".equalsIgnoreCase(cpm.getValue())) {
                    description.append(" [CPM]");
                }

                // projectName fills both the second and fourth columns, and primaryTfm may be null
                // when the marker lists no frameworks.
                projectMetadata.insertRow(ctx, new ProjectMetadata.Row(
                        sourcePath.toString(),
                        projectName,
                        null,
                        projectName,
                        description.toString(),
                        primaryTfm,
                        null,
                        null
                ));
                return doc;
            }
        };
    }
}
