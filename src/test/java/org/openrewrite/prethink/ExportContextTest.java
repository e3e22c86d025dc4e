package org.openrewrite.prethink;

import io.moderne.prethink.calm.FindDeploymentArtifacts;
import io.moderne.prethink.calm.FindDotnetServerConfiguration;
import io.moderne.prethink.calm.FindServerConfiguration;
import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.DeploymentArtifacts;
import org.openrewrite.prethink.table.ServerConfiguration;
import org.openrewrite.test.RewriteTest;

import java.util.Arrays;
import java.util.Collections;

import static org.openrewrite.json.Assertions.json;
import static org.openrewrite.properties.Assertions.properties;
import static org.openrewrite.test.SourceSpecs.text;

class ExportContextTest implements RewriteTest {

    private static final String MARKDOWN = """
            # Servers

            Where the application listens.

            ## server-configuration.csv

            The port, SSL setting, context path and protocol the application serves on.

            | Column | Description |
            | --- | --- |
            | Source path | The path to the configuration file. |
            | Port | The port the server listens on. |
            | SSL enabled | Whether SSL is enabled. |
            | Context path | The context path, if set. |
            | Protocol | The protocol served (HTTP or HTTPS). |

            ## deployment-artifacts.csv

            Files that describe how the application is built into images and deployed.

            | Column | Description |
            | --- | --- |
            | Source path | The path to the deployment file. |
            | Artifact type | The kind of artifact (Dockerfile, docker-compose, Kubernetes). |
            | Base image | The base image, if any. |
            | Exposed port | The exposed port, if any. |
            | Description | What the artifact deploys. |
            """;

    // ServerConfiguration is filled under no group (.NET) and "architecture" (Spring); the rows of
    // no group come first. The context path of the second row is null.
    private static final String SERVER_CSV = """
            Source path,Port,SSL enabled,Context path,Protocol
            appsettings.json,5001,true,"/a,b",https
            application.properties,9090,false,,HTTP
            """;

    private static final String DEPLOYMENT_CSV = "Source path,Artifact type,Base image,Exposed port,Description\n";

    private static ExportContext export() {
        return new ExportContext("Servers", "Ports and protocols", "Where the application listens.",
                Arrays.asList(ServerConfiguration.class.getName(), DeploymentArtifacts.class.getName()));
    }

    @Test
    void writesCsvAndMarkdownFromTheRowsOfTheRun() {
        rewriteRun(
                spec -> spec.recipes(new FindServerConfiguration(), new FindDotnetServerConfiguration(), export()),
                properties("server.port=9090", s -> s.path("application.properties")),
                json("{\"Urls\": \"https://localhost:5001\", \"PathBase\": \"/a,b\"}",
                        s -> s.path("appsettings.json")),
                text(null, MARKDOWN, s -> s.path(".moderne/context/servers.md")),
                text(null, SERVER_CSV, s -> s.path(".moderne/context/server-configuration.csv")),
                text(null, DEPLOYMENT_CSV, s -> s.path(".moderne/context/deployment-artifacts.csv"))
        );
    }

    @Test
    void existingFilesAreRewrittenInPlace() {
        rewriteRun(
                spec -> spec.recipes(new FindDeploymentArtifacts(), new ExportContext("Deployment", "Images",
                        "How it ships.", Collections.singletonList(DeploymentArtifacts.class.getName()))),
                text("FROM eclipse-temurin:17\nEXPOSE 8080\n", s -> s.path("Dockerfile")),
                // As a second run finds them: up to date, or stale.
                text("# Deployment\n\nHow it ships.\n" + MARKDOWN.substring(MARKDOWN.indexOf("\n## deployment")),
                        s -> s.path(".moderne/context/deployment.md").noTrim()),
                text(DEPLOYMENT_CSV + "old,row\n", DEPLOYMENT_CSV +
                                "Dockerfile,Dockerfile,eclipse-temurin:17,8080,Dockerfile based on eclipse-temurin:17 exposing port 8080\n",
                        s -> s.path(".moderne/context/deployment-artifacts.csv").noTrim())
        );
    }
}
