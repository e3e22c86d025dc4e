/*
 * Scans .NET JSON settings files as raw text for Kestrel-style bind URLs and records each distinct
 * port and scheme as a ServerConfiguration row. isAcceptable restricts the visitor to JSON
 * documents named appsettings* or launchSettings.json. visit then prints the whole document back
 * to text, takes the first PathBase value, and walks every URL match. The PathBase value is
 * attached to every row from that file.
 */
package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.json.tree.Json;
import org.openrewrite.prethink.table.ServerConfiguration;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetServerConfiguration extends Recipe {

    /**
     * Data table that receives the rows; it is transient so that it stays out of the recipe's
     * serialized form.
     */
    transient ServerConfiguration serverConfiguration = new ServerConfiguration(this);

    // Best-effort match for Kestrel bind URLs in .NET config files. Each URL of a ';'-separated
    // list ("applicationUrl": "https://localhost:7001;http://localhost:5001") is matched alone.
    private static final Pattern URL_PATTERN = Pattern.compile(
            "[\";]((?:https?)://[^\";]+:(\\d{2,5}))[^\";]*");
    /**
     * Only the first PathBase found in a file is used, even if several profiles declare one.
     */
    private static final Pattern PATH_BASE = Pattern.compile(
            "\"PathBase\"\\s*:\\s*\"([^\"]+)\"");

    String displayName = "Find .NET server configuration";

    String description = "Read appsettings*.json and launchSettings.json for Kestrel Urls/ApplicationUrl " +
               "entries and emit ServerConfiguration rows (port, sslEnabled, contextPath, protocol).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                if (!(sourceFile instanceof Json.Document)) {
                    return false;
                }
                String name = sourceFile.getSourcePath().getFileName().toString();
                // The prefix test also accepts environment variants such as
                // appsettings.Development.json.
                return name.startsWith("appsettings") || "launchSettings.json".equals(name);
            }

            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof Json.Document)) {
                    return tree;
                }
                Json.Document doc = (Json.Document) tree;
                // The regexes run on the printed source, not on the JSON tree, so a URL is found
                // wherever it sits in the file.
                String text = doc.printAll();
                String pathBase = null;
                Matcher pm = PATH_BASE.matcher(text);
                if (pm.find()) {
                    pathBase = pm.group(1);
                }
                Matcher m = URL_PATTERN.matcher(text);
                Set<String> seen = new HashSet<>();
                while (m.find()) {
                    String url = m.group(1);
                    // The group holds 2 to 5 digits, so parseInt cannot overflow here.
                    int port = Integer.parseInt(m.group(2));
                    boolean ssl = url.startsWith("https");
                    // The set is created on each visit, so duplicates are dropped per file; for
                    // example, "7001:true" from two profiles gives one row.
                    String key = port + ":" + ssl;
                    if (seen.add(key)) {
                        serverConfiguration.insertRow(ctx, new ServerConfiguration.Row(
                                doc.getSourcePath().toString(),
                                port,
                                ssl,
                                pathBase == null ? "" : pathBase,
                                ssl ? "https" : "http"));
                    }
                }
                return doc;
            }
        };
    }
}
