/*
 * Reads application properties and YAML files and records at most one ServerConfiguration row per
 * file, holding the port, SSL flag, context path and protocol. The top-level visit dispatches each
 * source by tree type. The properties and YAML handlers each filter by file name, run an inner
 * visitor that fills a map with only the three server keys, and then hand that map to emitRow,
 * which applies defaults and writes the row. Source trees are returned unchanged.
 */
package io.moderne.prethink.calm;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.prethink.table.ServerConfiguration;
import org.openrewrite.properties.PropertiesVisitor;
import org.openrewrite.properties.tree.Properties;
import org.openrewrite.yaml.YamlIsoVisitor;
import org.openrewrite.yaml.tree.Yaml;

/**
 * Identifies server configuration from application.properties and application.yml files.
 * <p>
 * This recipe extracts server configuration including:
 * <ul>
 *   <li>Server port</li>
 *   <li>SSL/TLS enablement</li>
 *   <li>Context path</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindServerConfiguration extends Recipe {

    /**
     * Being transient, this table is left out of Lombok's equals and hashCode; rows land here
     * under the architecture group.
     */
    @Getter
    transient ServerConfiguration serverConfiguration = new ServerConfiguration(this)
            .withGroup("architecture");

    private static final String SERVER_PORT = "server.port";
    private static final String SERVER_SSL_ENABLED = "server.ssl.enabled";
    private static final String SERVER_CONTEXT_PATH = "server.servlet.context-path";

    /**
     * emitRow falls back to these when a key is missing or, for the port, when the value is not a
     * valid integer.
     */
    private static final int DEFAULT_PORT = 8080;
    private static final boolean DEFAULT_SSL_ENABLED = false;

    String displayName = "Find server configuration";

    String description = "Extract server configuration (port, SSL, context path) from application.properties and application.yml files.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Overriding visit itself means each source file is handled whole rather than
                // descended into here; any other tree type is returned as is.
                if (tree instanceof Properties.File) {
                    // Handle application.properties
                    return visitPropertiesFile((Properties.File) tree, ctx);
                } else if (tree instanceof Yaml.Documents) {
                    // Handle application.yml
                    return visitYamlFile((Yaml.Documents) tree, ctx);
                }
                return tree;
            }

            private Tree visitPropertiesFile(Properties.File file, ExecutionContext ctx) {
                Path path = file.getSourcePath();
                // Because && binds tighter than ||, a file passes when its name ends in
                // .properties and is either application.properties or starts with application-;
                // e.g. application-dev.properties passes, bootstrap.properties does not.
                String filename = path.getFileName().toString();

                // Only process application.properties or application-*.properties
                if (!"application.properties".equals(filename) &&
                        !filename.startsWith("application-") ||
                        !filename.endsWith(".properties")) {
                    return file;
                }

                Map<String, String> props = new HashMap<>();

                new PropertiesVisitor<ExecutionContext>() {
                    @Override
                    public Properties visitEntry(Properties.Entry entry, ExecutionContext ctx) {
                        String key = entry.getKey();
                        String value = entry.getValue().getText();

                        if (SERVER_PORT.equals(key) ||
                                SERVER_SSL_ENABLED.equals(key) ||
                                SERVER_CONTEXT_PATH.equals(key)) {
                            // HashMap.put means a key repeated in the file keeps its last value.
                            props.put(key, value);
                        }

                        return entry;
                    }
                }.visit(file, ctx);

                emitRow(ctx, path.toString(), props);
                return file;
            }

            private Tree visitYamlFile(Yaml.Documents docs, ExecutionContext ctx) {
                Path path = docs.getSourcePath();
                // application.yml and application.yaml pass the first check outright; names
                // starting with application- must also end in .yml or .yaml, e.g.
                // application-prod.yaml passes.
                String filename = path.getFileName().toString();

                // Only process application.yml or application-*.yml
                if (!"application.yml".equals(filename) &&
                        !"application.yaml".equals(filename) &&
                        !filename.startsWith("application-")) {
                    return docs;
                }

                // Make sure it ends with .yml or .yaml
                if (!filename.endsWith(".yml") && !filename.endsWith(".yaml")) {
                    return docs;
                }

                Map<String, String> props = new HashMap<>();

                new YamlIsoVisitor<ExecutionContext>() {
                    // Dotted path of the entry being visited; it is extended before descending and
                    // restored afterwards, so sibling keys start from the same parent prefix.
                    private String currentPath = "";

                    @Override
                    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                        String key = entry.getKey().getValue();

                        // Build the current path
                        String parentPath = currentPath;
                        // e.g. server: followed by a nested port: 9090 builds server and then
                        // server.port, while a flat key server.port: 9090 reaches the same path in
                        // one step.
                        currentPath = currentPath.isEmpty() ? key : currentPath + "." + key;

                        // Check if this is one of our target properties
                        if (entry.getValue() instanceof Yaml.Scalar) {
                            // Only scalar values are recorded; a mapping value is not, but its
                            // children are still reached through the super call below.
                            String value = ((Yaml.Scalar) entry.getValue()).getValue();

                            if (SERVER_PORT.equals(currentPath) ||
                                    SERVER_SSL_ENABLED.equals(currentPath) ||
                                    SERVER_CONTEXT_PATH.equals(currentPath)) {
                                // All documents in the file share this one map, so a later
                                // document's value for the same path replaces an earlier one.
                                props.put(currentPath, value);
                            }
                        }

                        Yaml.Mapping.Entry result = super.visitMappingEntry(entry, ctx);

                        // Restore parent path
                        currentPath = parentPath;
                        return result;
                    }
                }.visit(docs, ctx);

                emitRow(ctx, path.toString(), props);
                return docs;
            }

            // Skips only when no key was found and the full path contains none of the three base
            // file names; so application.yml without server keys still yields 8080, false, no
            // context path and HTTP, while an application-dev.yml without them yields nothing.
            private void emitRow(ExecutionContext ctx, String sourcePath, Map<String, String> props) {
                // Only emit if we found at least one property or if this file should have server config
                if (props.isEmpty() && !sourcePath.contains("application.properties") &&
                        !sourcePath.contains("application.yml") && !sourcePath.contains("application.yaml")) {
                    return;
                }

                // Parse port
                int port = DEFAULT_PORT;
                if (props.containsKey(SERVER_PORT)) {
                    try {
                        // A non-numeric value, such as a placeholder, fails parsing and leaves
                        // 8080.
                        port = Integer.parseInt(props.get(SERVER_PORT));
                    } catch (NumberFormatException e) {
                        // Keep default
                    }
                }

                // Parse SSL
                boolean sslEnabled = DEFAULT_SSL_ENABLED;
                if (props.containsKey(SERVER_SSL_ENABLED)) {
                    // Boolean.parseBoolean is true only for "true" in any letter case; any other
                    // text, e.g. yes, gives false.
                    sslEnabled = Boolean.parseBoolean(props.get(SERVER_SSL_ENABLED));
                }

                // Get context path
                String contextPath = null;
                if (props.containsKey(SERVER_CONTEXT_PATH)) {
                    contextPath = props.get(SERVER_CONTEXT_PATH);
                }

                // Protocol follows the SSL flag alone.
                String protocol = sslEnabled ? "HTTPS" : "HTTP";

                serverConfiguration.insertRow(ctx, new ServerConfiguration.Row(
                        sourcePath, port, sslEnabled, contextPath, protocol));
            }
        };
    }
}
