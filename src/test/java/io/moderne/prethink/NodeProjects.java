package io.moderne.prethink;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;

/**
 * Node.js projects on disk for the tests of the Node recipes, parsed by rewrite-javascript the way
 * a host parses them (package.json gets its NodeResolutionResult). The recipes match on types from
 * node_modules, so every project links to one node_modules holding those packages, which npm
 * installs once per checkout into target/ (about a minute the first time).
 */
public final class NodeProjects {

    static final String PACKAGE_JSON = """
            {
              "name": "orders-api",
              "version": "1.2.0",
              "description": "Orders service",
              "private": true,
              "dependencies": {
                "@nestjs/common": "10.4.22",
                "@types/amqplib": "0.10.8",
                "@types/cors": "2.8.19",
                "@types/express": "4.17.25",
                "@types/jsonwebtoken": "9.0.10",
                "@types/pg": "8.23.1",
                "amqplib": "0.10.9",
                "axios": "1.22.0",
                "cors": "2.8.6",
                "express": "4.22.3",
                "got": "14.4.7",
                "helmet": "7.2.0",
                "jsonwebtoken": "9.0.3",
                "kafkajs": "2.2.4",
                "mongoose": "8.24.15",
                "typeorm": "0.3.31",
                "winston": "3.19.0"
              }
            }
            """;

    private NodeProjects() {
    }

    /**
     * Writes package.json (unless given), tsconfig.json and the given files (path, text, path,
     * text, ...) into dir, links the shared node_modules, and parses the project.
     */
    public static List<SourceFile> parse(Path dir, String... pathsAndTexts) {
        write(dir, pathsAndTexts);
        return JavaScriptRewriteRpc.getOrStart().parseProject(dir, context()).collect(Collectors.toList());
    }

    /** The project of {@link #parse}, on disk only. */
    public static void write(Path dir, String... pathsAndTexts) {
        try {
            Files.writeString(dir.resolve("package.json"), PACKAGE_JSON);
            Files.writeString(dir.resolve("tsconfig.json"),
                    "{\"compilerOptions\": {\"target\": \"es2020\", \"module\": \"commonjs\", \"esModuleInterop\": true, " +
                    "\"experimentalDecorators\": true, \"strict\": true}}\n");
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                Path file = dir.resolve(pathsAndTexts[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, pathsAndTexts[i + 1]);
            }
            Files.createSymbolicLink(dir.resolve("node_modules"), nodeModules());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ExecutionContext context() {
        return new InMemoryExecutionContext(t -> {
            throw new AssertionError(t);
        });
    }

    private static synchronized Path nodeModules() throws IOException {
        Path dir = Paths.get("target", "node-test-modules").toAbsolutePath();
        Path installed = dir.resolve("node_modules/.package-lock.json");
        Path packageJson = dir.resolve("package.json");
        if (!Files.exists(installed) || !Files.exists(packageJson) || !PACKAGE_JSON.equals(Files.readString(packageJson))) {
            Files.createDirectories(dir);
            Files.writeString(packageJson, PACKAGE_JSON);
            try {
                Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "--ignore-scripts")
                        .directory(dir.toFile()).redirectErrorStream(true)
                        .redirectOutput(dir.resolve("npm-install.log").toFile()).start();
                if (npm.waitFor() != 0) {
                    throw new IllegalStateException("npm install failed in " + dir);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        return dir.resolve("node_modules");
    }
}
