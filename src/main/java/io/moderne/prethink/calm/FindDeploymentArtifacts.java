/*
 * Records one row per deployment artifact in a DeploymentArtifacts data table grouped under
 * "architecture". The visitor looks at each source file only at its root. YAML document sets are
 * sent to compose or Kubernetes handling according to their file name, their directory path or
 * their top-level keys. Any other source file named like a Dockerfile is scanned as printed text
 * with two regexes. Each YAML handler walks the tree with its own throwaway YamlIsoVisitor, which
 * passes results back through one-element arrays or a StringBuilder. Every file is returned
 * unchanged, so the recipe only reads and reports.
 */
package io.moderne.prethink.calm;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.prethink.table.DeploymentArtifacts;
import org.openrewrite.yaml.YamlIsoVisitor;
import org.openrewrite.yaml.tree.Yaml;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDeploymentArtifacts extends Recipe {
    /**
     * Transient, so Lombok's equals and hashCode and Java serialization leave the table out; all
     * three handlers below write their rows through this one instance.
     */
    transient DeploymentArtifacts deploymentArtifacts = new DeploymentArtifacts(this)
            .withGroup("architecture");

    // Pattern for Dockerfile; options such as --platform=... before the image are skipped
    private static final Pattern DOCKERFILE_FROM_PATTERN = Pattern.compile(
        "^FROM\\s+(?:--\\S+\\s+)*(\\S+)",
        Pattern.MULTILINE
    );
    /**
     * Captures only the leading digits of the first EXPOSE line, so "EXPOSE 8080/tcp 9090" yields
     * 8080, and later ports or later EXPOSE lines are ignored.
     */
    private static final Pattern DOCKERFILE_EXPOSE_PATTERN = Pattern.compile(
        "^EXPOSE\\s+(\\d+)",
        Pattern.MULTILINE
    );

    String displayName = "Find deployment artifacts";

    String description = "Identify deployment artifacts including Dockerfiles, docker-compose files, and Kubernetes manifests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visit override never calls super, so child nodes are never visited and each source
        // file is examined once, at its root.
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // YAML is tested first because a Yaml.Documents is also a SourceFile and would
                // otherwise fall into the Dockerfile branch.
                if (tree instanceof Yaml.Documents) {
                    return visitYaml((Yaml.Documents) tree, ctx);
                } else if (tree instanceof SourceFile) {
                    // A host may parse a Dockerfile as plain text or as a Docker tree; both print its text.
                    return visitDockerfile((SourceFile) tree, ctx);
                }
                return tree;
            }

            private Tree visitDockerfile(SourceFile sourceFile, ExecutionContext ctx) {
                Path path = sourceFile.getSourcePath();
                String filename = path.getFileName().toString();

                // The name test is case-sensitive: "Dockerfile" and "Dockerfile.prod" qualify,
                // while "dockerfile" or "app.Dockerfile" do not.
                if ("Dockerfile".equals(filename) || filename.startsWith("Dockerfile.")) {
                    // Printing the whole tree yields the file's text whichever tree type the
                    // parser produced, so the regexes see the same input either way.
                    String content = sourceFile.printAll();
                    String baseImage = null;
                    Integer exposedPort = null;

                    // Extract base image
                    Matcher fromMatcher = DOCKERFILE_FROM_PATTERN.matcher(content);
                    if (fromMatcher.find()) {
                        baseImage = fromMatcher.group(1);
                    }

                    // Extract exposed port
                    Matcher exposeMatcher = DOCKERFILE_EXPOSE_PATTERN.matcher(content);
                    if (exposeMatcher.find()) {
                        try {
                            // The captured text always matches \d+, so parsing fails only when the
                            // number overflows an int, for example "EXPOSE 99999999999"; the port
                            // then stays null and the row is still written.
                            exposedPort = Integer.parseInt(exposeMatcher.group(1));
                        } catch (NumberFormatException ignored) {
                            // Invalid port number, skip it
                        }
                    }

                    // Example: base image "nginx:1.25" and port 80 give "Dockerfile based on
                    // nginx:1.25 exposing port 80"; with neither found the description stays
                    // "Dockerfile".
                    String description = "Dockerfile";
                    if (baseImage != null) {
                        description += " based on " + baseImage;
                    }
                    if (exposedPort != null) {
                        description += " exposing port " + exposedPort;
                    }

                    // A row is written for every matching file, even one with no FROM or EXPOSE
                    // line, in which case the image and port are null.
                    deploymentArtifacts.insertRow(ctx, new DeploymentArtifacts.Row(
                            path.toString(),
                            "Dockerfile",
                            baseImage,
                            exposedPort,
                            description
                    ));
                }

                return sourceFile;
            }

            private Tree visitYaml(Yaml.Documents docs, ExecutionContext ctx) {
                Path path = docs.getSourcePath();
                // Lowercasing makes both the compose name test and the directory test
                // case-insensitive, while the unchanged path is kept for the row.
                String filename = path.getFileName().toString().toLowerCase();
                String pathStr = path.toString().toLowerCase();

                // Check for docker-compose files
                if ("docker-compose.yml".equals(filename) ||
                    "docker-compose.yaml".equals(filename) ||
                    filename.startsWith("docker-compose-")) {
                    // Compose naming takes precedence: a docker-compose file under a k8s
                    // directory, or one with apiVersion and kind keys, is reported only as
                    // compose.
                    handleDockerCompose(docs, ctx, path);
                } else if (isKubernetesPath(pathStr) || isKubernetesManifest(docs)) {
                    // The path test short-circuits, so the key walk runs only for files outside
                    // the listed directories.
                    handleKubernetesManifest(docs, ctx, path);
                }

                return docs;
            }

            private boolean isKubernetesPath(String pathStr) {
                // Each directory name must have a slash on both sides, so it matches only when it
                // is not the first path segment: "app/k8s/svc.yaml" matches, "k8s/svc.yaml" does
                // not.
                return pathStr.contains("/kubernetes/") ||
                       pathStr.contains("/k8s/") ||
                       pathStr.contains("/deploy/") ||
                       pathStr.contains("/manifests/") ||
                       pathStr.contains("/helm/");
            }

            private boolean isKubernetesManifest(Yaml.Documents docs) {
                // Check if the YAML contains Kubernetes-specific fields
                final boolean[] hasK8sFields = {false, false}; // [apiVersion, kind]

                new YamlIsoVisitor<ExecutionContext>() {
                    @Override
                    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                        // super.visitMappingEntry is never called, so entries nested under another
                        // entry are not reached and only root-level keys are checked. The two keys
                        // may come from different documents of the same file. A fresh execution
                        // context is used because this walk reports nothing.
                        String key = entry.getKey().getValue();

                        if ("apiVersion".equals(key)) {
                            hasK8sFields[0] = true;
                        }
                        if ("kind".equals(key)) {
                            hasK8sFields[1] = true;
                        }

                        return entry;
                    }
                }.visit(docs, new InMemoryExecutionContext());

                // Kubernetes manifests must have both apiVersion and kind
                return hasK8sFields[0] && hasK8sFields[1];
            }

            private void handleDockerCompose(Yaml.Documents docs, ExecutionContext ctx, Path path) {
                // Extract service information
                final StringBuilder services = new StringBuilder();
                // A one-element array lets the anonymous visitor update a count this method reads
                // afterwards.
                final int[] serviceCount = {0};

                new YamlIsoVisitor<ExecutionContext>() {
                    private String currentSection = "";
                    // Counts the mapping entries that enclose the current one; sequences do not
                    // raise it. currentSection is "services" only while inside a top-level
                    // services entry.
                    private int depth = 0;

                    @Override
                    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                        String key = entry.getKey().getValue();

                        // Example: for "services: {web: ..., db: ...}" the services entry is at
                        // depth 0. web and db, at depth 1, are counted. Keys inside each service,
                        // such as image, are at depth 2 and skipped.
                        if (depth == 0 && "services".equals(key)) {
                            currentSection = "services";
                        } else if (depth == 1 && "services".equals(currentSection)) {
                            serviceCount[0]++;
                            if (services.length() > 0) {
                                services.append(", ");
                            }
                            services.append(key);
                        }

                        // Raising depth before descending and lowering it afterwards puts children
                        // one level deeper and keeps siblings at the same level.
                        depth++;
                        Yaml.Mapping.Entry result = super.visitMappingEntry(entry, ctx);
                        depth--;

                        // Leaving any top-level entry clears the section, so depth-1 keys under a
                        // later top-level entry such as volumes are not counted as services.
                        if (depth == 0) {
                            currentSection = "";
                        }

                        return result;
                    }
                }.visit(docs, ctx);

                String description = "Docker Compose configuration";
                // A compose file gets a row even when it has no services; in that case the
                // description is just "Docker Compose configuration".
                if (serviceCount[0] > 0) {
                    description += " with " + serviceCount[0] + " service(s): " + services;
                }

                deploymentArtifacts.insertRow(ctx, new DeploymentArtifacts.Row(
                        path.toString(),
                        "docker-compose",
                        null,  // No base image for compose files
                        null,  // No specific port for compose aggregation
                        description
                ));
            }

            private void handleKubernetesManifest(Yaml.Documents docs, ExecutionContext ctx, Path path) {
                final String[] kind = {null};
                final String[] name = {null};

                // Only a document's top-level "kind" and "metadata" count, not nested ones such as
                // a role binding's subjects or an autoscaler's scaleTargetRef. In multi-document
                // files the last kind and name in traversal order win, and one row is written per
                // file.
                new YamlIsoVisitor<ExecutionContext>() {
                    private boolean inMetadata = false;

                    @Override
                    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                        String key = entry.getKey().getValue();
                        // The search starts at the cursor's parent so the entry itself is
                        // excluded; a null result means no mapping entry encloses this one, which
                        // is what top level means here.
                        boolean topLevel = getCursor().getParentOrThrow().firstEnclosing(Yaml.Mapping.Entry.class) == null;

                        if (topLevel && "kind".equals(key) && entry.getValue() instanceof Yaml.Scalar) {
                            kind[0] = ((Yaml.Scalar) entry.getValue()).getValue();
                        }

                        // The flag lasts for the whole metadata subtree, so a "name" key at any
                        // depth inside it is captured and the last one visited wins; for example,
                        // a name inside labels listed after metadata.name would replace it.
                        if (topLevel && "metadata".equals(key)) {
                            inMetadata = true;
                            Yaml.Mapping.Entry result = super.visitMappingEntry(entry, ctx);
                            inMetadata = false;
                            return result;
                        }

                        if (inMetadata && "name".equals(key) && entry.getValue() instanceof Yaml.Scalar) {
                            name[0] = ((Yaml.Scalar) entry.getValue()).getValue();
                        }

                        return super.visitMappingEntry(entry, ctx);
                    }
                }.visit(docs, ctx);

                // A file chosen by directory that has no scalar top-level kind produces no row.
                // Example: kind Deployment with name web gives "Kubernetes Deployment 'web'".
                if (kind[0] != null) {
                    String description = "Kubernetes " + kind[0];
                    if (name[0] != null) {
                        description += " '" + name[0] + "'";
                    }

                    deploymentArtifacts.insertRow(ctx, new DeploymentArtifacts.Row(
                            path.toString(),
                            "Kubernetes",
                            null,  // No base image for K8s
                            null,  // No specific port for K8s
                            description
                    ));
                }
            }
        };
    }
}
