package io.moderne.prethink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.Recipe;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.internal.RecipeIntrospectionUtils;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;
import org.openrewrite.text.PlainTextParser;

/**
 * Does a host's part for a Node.js project, which rewrite-maven-plugin cannot do (it hands .js/.ts
 * files to recipes as plain text): parses the project with rewrite-javascript, the files it leaves
 * out (CLAUDE.md, AGENTS.md, ...) as plain text, runs one recipe by class name (default
 * io.moderne.prethink.UpdatePrethinkContextNoAiStarter) and writes the files the run generates
 * or changes.
 * <p>
 * {@code mvn -q test-compile exec:java -Dexec.args="<project folder> [recipe class]"}
 */
public class RunOnNodeProject {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        String recipeName = args.length > 1 ? args[1] : "io.moderne.prethink.UpdatePrethinkContextNoAiStarter";
        ExecutionContext ctx = new InMemoryExecutionContext(Throwable::printStackTrace);

        // npx fetches the parser's npm package, and asks first unless told yes
        JavaScriptRewriteRpc rpc = JavaScriptRewriteRpc.builder()
                .environment(Collections.singletonMap("npm_config_yes", "true")).get();
        try {
            List<SourceFile> sources = rpc.parseProject(root, ctx).collect(Collectors.toList());
            Set<Path> parsed = sources.stream().map(SourceFile::getSourcePath).collect(Collectors.toSet());
            try (Stream<Path> files = Files.walk(root)) {
                List<Path> plain = files.filter(Files::isRegularFile)
                        .filter(p -> !parsed.contains(root.relativize(p)))
                        .filter(p -> !root.relativize(p).startsWith("node_modules") && !root.relativize(p).startsWith(".git"))
                        .collect(Collectors.toList());
                new PlainTextParser().parse(plain, root, ctx).forEach(sources::add);
            }

            Recipe recipe = RecipeIntrospectionUtils.constructRecipe(Class.forName(recipeName));
            for (Result result : recipe.run(new InMemoryLargeSourceSet(sources), ctx).getChangeset().getAllResults()) {
                if (result.getAfter() == null) {
                    continue;
                }
                // Search results (DependencyInsight's on package.json) only mark a file: printed
                // without markers it is unchanged, and stays as it is
                String text = result.getAfter().printAll(
                        new PrintOutputCapture<>(0, PrintOutputCapture.MarkerPrinter.SANITIZED));
                if (result.getBefore() == null || !text.equals(result.getBefore().printAll())) {
                    Path file = root.resolve(result.getAfter().getSourcePath());
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, text);
                    System.out.println((result.getBefore() == null ? "wrote   " : "changed ") + root.relativize(file));
                }
            }
        } finally {
            rpc.shutdown();
        }
    }
}
