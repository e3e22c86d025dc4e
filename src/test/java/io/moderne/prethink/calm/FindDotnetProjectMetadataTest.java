/*
 * Checks that FindDotnetProjectMetadata describes each project file from the MSBuildProject marker
 * attached to it, not from the XML text. Two hand-built markers, one fully filled and one bare,
 * give one ProjectMetadata row each, in input order.
 */
package io.moderne.prethink.calm;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openrewrite.csharp.marker.MSBuildProject;
import org.openrewrite.prethink.table.ProjectMetadata;

import static io.moderne.prethink.calm.CSharpTrees.csproj;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.Tree.randomId;

class FindDotnetProjectMetadataTest {

    @Test
    void describesEachProjectFromItsMSBuildProjectMarker() {
        // This marker sets the SDK name, a ManagePackageVersionsCentrally=true property (which
        // adds "[CPM]"), and two target frameworks with one package each. The frameworks are
        // joined with ";" in the given order. Their packages sum to "[2 package references]".
        // net6.0 is flagged "[EOL: net6.0]". The first framework, net8.0, becomes the version.
        MSBuildProject project = new MSBuildProject(randomId(), "Microsoft.NET.Sdk",
                Map.of("ManagePackageVersionsCentrally", new MSBuildProject.PropertyValue("true", Paths.get("Directory.Build.props"))),
                Collections.emptyList(),
                List.of(framework("net8.0", new MSBuildProject.PackageReference("Serilog", "3.1.1", "3.1.1")),
                        framework("net6.0", new MSBuildProject.PackageReference("Dapper", "2.1.0", "2.1.0"))));
        // With no SDK, null properties and no frameworks, the description falls back to "MSBuild
        // project" and the version is null. The .vbproj path shows that the artifact id is the
        // file name without its extension.
        MSBuildProject bare = new MSBuildProject(randomId(), null, null, Collections.emptyList(), Collections.emptyList());
        assertThat(rows(new FindDotnetProjectMetadata(), ProjectMetadata.class,
                csproj("src/Shop.Api/Shop.Api.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"/>", project),
                csproj("src/Legacy/Legacy.vbproj", "<Project/>", bare))
        ).extracting(r -> r.getArtifactId() + ": " + r.getDescription() + " / " + r.getVersion())
                .containsExactly(
                        "Shop.Api: Microsoft.NET.Sdk project targeting net8.0;net6.0 [2 package references] [EOL: net6.0] [CPM] / net8.0",
                        "Legacy: MSBuild project / null");
    }

    /**
     * Builds a target framework with a single package reference and empty lists for the other two
     * collections.
     */
    private static MSBuildProject.TargetFramework framework(String tfm, MSBuildProject.PackageReference reference) {
        return new MSBuildProject.TargetFramework(tfm, List.of(reference), Collections.emptyList(), Collections.emptyList());
    }
}
