package io.moderne.prethink.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Starts stubs/model/ModelServer.java as the README starts it, once per test JVM, on a free port,
 * and stops it when the JVM exits.
 */
public final class ModelStandIn {

    private static String baseUrl;

    private ModelStandIn() {
    }

    /**
     * The base URL to give the openai provider, e.g. http://localhost:40123/v1.
     */
    public static synchronized String baseUrl() {
        if (baseUrl == null) {
            try {
                Process model = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "stubs/model/ModelServer.java", "0")
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
                Runtime.getRuntime().addShutdownHook(new Thread(model::destroy));
                // The server prints its URL once it listens
                String line = new BufferedReader(new InputStreamReader(model.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (line == null || !line.contains("http://")) {
                    throw new IllegalStateException("The model stand-in did not start: " + line);
                }
                baseUrl = line.substring(line.indexOf("http://"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return baseUrl;
    }
}
