/*
 * Runs four recipes together on a Maven project with one dependency and one Spring class, then
 * checks the rows of each recipe's data table in order. The shared defaults set the recipes and a
 * parser that can resolve the Spring types. The test adds one assertion per table and two sources:
 * a pom that declares spring-web directly, and a Java class whose JavaSourceSet marker carries
 * spring-web's classpath. The test runs twice with the same conventions recipe instance. Both runs
 * must produce the same exact rows, so any state the instance keeps must not leak from one run
 * into the next.
 */
package io.moderne.prethink;

import org.junit.jupiter.api.RepeatedTest;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.dependencies.DependencyList;
import org.openrewrite.java.dependencies.table.DependencyListReport;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.prethink.table.CodingConventions;
import org.openrewrite.prethink.table.DependencyUsage;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.maven.Assertions.pomXml;

/**
 * Conventions, error handling and library usage, and the dependency list, in the starters' order.
 */
class JavaConventionsTest implements RewriteTest {

    /** One instance for both repetitions, as a host that runs it again or on another repository. */
    private static final ExtractCodingConventions CONVENTIONS = new ExtractCodingConventions();

    /**
     * Applies to every rewriteRun in this class. The conventions recipe is the static instance, so
     * both repetitions use it; the other three recipes are built anew each time defaults is
     * called.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The classpath makes ExceptionHandler, RestControllerAdvice and RestTemplate resolve to
        // real types, which the error and usage recipes match on. Without it they would stay
        // unknown and their rows would be missing.
        spec.recipes(CONVENTIONS, new ExtractErrorPatterns(), new ExtractDependencyUsage(),
                        new DependencyList(DependencyList.Scope.TestRuntime, true, false))
                .parser(JavaParser.fromJavaVersion().classpath("spring-web", "spring-core"));
    }

    /**
     * Both repetitions run in one JVM against the same CONVENTIONS object. If that recipe carried
     * rows or seen patterns over from the first run, the containsExactly lists would no longer
     * match on the second.
     */
    @RepeatedTest(2)
    void extractsConventionsErrorHandlingAndLibraryUsage() {
        // Every conventions row comes from WarehouseClientHandler: its Javadoc, its Handler
        // suffix, MAX_RETRIES and findStock. The error rows begin with a method-less
        // global-handler row for the RestControllerAdvice class. Next, findStock yields two rows:
        // one for its throws clause and one because it catches RuntimeException and rethrows it
        // wrapped in IOException. Last comes onIo, an ExceptionHandler method. The usage row lists
        // the three Spring classes in alphabetical order. The dependency report is checked only
        // with contains, so other transitive rows may appear beside spring-core.
        rewriteRun(
                spec -> spec
                        .dataTable(CodingConventions.Row.class, rows -> assertThat(rows)
                                .extracting(CodingConventions.Row::getPattern, CodingConventions.Row::getExample)
                                .containsExactly(
                                        tuple("Classes have Javadoc documentation", "WarehouseClientHandler"),
                                        tuple("Handler suffix for classes", "WarehouseClientHandler"),
                                        tuple("UPPER_SNAKE_CASE for constants", "MAX_RETRIES"),
                                        tuple("find* method naming pattern", "findStock")))
                        .dataTable(ErrorHandlingPatterns.Row.class, rows -> assertThat(rows)
                                .extracting(ErrorHandlingPatterns.Row::getMethodName, ErrorHandlingPatterns.Row::getPatternType,
                                        ErrorHandlingPatterns.Row::getExceptionTypes, ErrorHandlingPatterns.Row::getHandlingStrategy)
                                .containsExactly(
                                        tuple(null, "global-handler", "Various (see methods)", "centralized"),
                                        tuple("findStock", "throws-declaration", "IOException", "propagate"),
                                        tuple("findStock", "try-catch", "RuntimeException", "wrap"),
                                        tuple("onIo", "exception-handler-method", "IOException", "handle")))
                        .dataTable(DependencyUsage.Row.class, rows -> assertThat(rows)
                                .extracting(DependencyUsage.Row::getGav, DependencyUsage.Row::getCommonClasses)
                                .containsExactly(tuple("org.springframework:spring-web:6.2.10",
                                        "ExceptionHandler, RestControllerAdvice, RestTemplate")))
                        .dataTable(DependencyListReport.Row.class, rows -> assertThat(rows)
                                .extracting(DependencyListReport.Row::getDependencyArtifactId, DependencyListReport.Row::isDirect)
                                .contains(tuple("spring-web", true), tuple("spring-core", false))),
                pomXml(
                        """
                        <project>
                            <modelVersion>4.0.0</modelVersion>
                            <groupId>com.example</groupId>
                            <artifactId>orders</artifactId>
                            <version>1.0.0</version>
                            <dependencies>
                                <dependency>
                                    <groupId>org.springframework</groupId>
                                    <artifactId>spring-web</artifactId>
                                    <version>6.2.10</version>
                                </dependency>
                            </dependencies>
                        </project>
                        """
                ),
                java(
                        """
                        package com.example.orders;

                        import java.io.IOException;
                        import org.springframework.web.bind.annotation.ExceptionHandler;
                        import org.springframework.web.bind.annotation.RestControllerAdvice;
                        import org.springframework.web.client.RestTemplate;

                        /** Talks to the warehouse. */
                        @RestControllerAdvice
                        public class WarehouseClientHandler {
                            private static final int MAX_RETRIES = 3;
                            private final RestTemplate rest = new RestTemplate();

                            public String findStock(String sku) throws IOException {
                                try {
                                    return rest.getForObject("https://warehouse.example.com/" + sku, String.class);
                                } catch (RuntimeException e) {
                                    throw new IOException(e);
                                }
                            }

                            @ExceptionHandler
                            public String onIo(IOException e) {
                                return "unavailable";
                            }
                        }
                        """,
                        spec -> spec.path("src/main/java/com/example/orders/WarehouseClientHandler.java")
                                .markers(JavaSourceSet.build("main", JavaParser.dependenciesFromClasspath("spring-web")))
                )
        );
    }
}
