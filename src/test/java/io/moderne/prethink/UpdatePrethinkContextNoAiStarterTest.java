/*
 * Builds a source set the way a host would and runs the starter on it once. The set holds the
 * context files of an earlier run, a pom, five Java classes parsed together, CLAUDE.md and a
 * Dockerfile. The printed results are kept in a map from slash-separated path to text, and both
 * tests only read that map. A result with no after file is left out of the map.
 */
package io.moderne.prethink;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.text.PlainTextParser;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The no-AI starter on a small Spring project writes the context files, the CALM diagram
 * and the block in CLAUDE.md. Run as a host runs it, not through RewriteTest, which would want
 * every generated file spelled out.
 */
class UpdatePrethinkContextNoAiStarterTest {

    /**
     * Null until the first call of runStarter. After that it holds the run's output, which both
     * tests share.
     */
    private static @Nullable Map<String, String> written;

    @Test
    void writesContextDiagramAndClaudeBlock() {
        // The keys are paths relative to the project root, such as
        // .moderne/context/service-endpoints.csv.
        Map<String, String> after = runStarter();
        assertThat(after.get(".moderne/context/service-endpoints.csv"))
                .contains("endpoint:com.example.orders.OrderController#get(java.lang.Long)", "/orders/{id}");
        // OrderRepository is reported because it extends JpaRepository.
        assertThat(after.get(".moderne/context/database-connections.csv")).contains("repository:com.example.orders.OrderRepository");
        assertThat(after.get(".moderne/context/test-coverage.md")).startsWith("# Test Coverage");
        assertThat(after.get(".moderne/context/test-mapping.csv")).contains("com.example.orders.OrderControllerTest");
        // Thread.sleep in findsAnOrder is the static wait.
        assertThat(after.get(".moderne/context/test-quality-issues.csv")).contains("static wait");
        assertThat(after.get(".moderne/context/dependencies.md")).startsWith("# Dependencies").contains("## dependency-report.csv");
        assertThat(after.get(".moderne/context/calm-architecture.md")).contains("```mermaid", "OrderController");
        // The old file listed port 8080 and the Dockerfile now exposes 8081. The row must be
        // replaced, not appended, so 8080 must not appear anywhere.
        assertThat(after.get(".moderne/context/deployment-artifacts.csv"))
                .contains("Dockerfile,Dockerfile,eclipse-temurin:17-jre,8081,").doesNotContain("8080");
        // The existing text of CLAUDE.md must stay at the front, with the block coming after it.
        assertThat(after.get("CLAUDE.md"))
                .startsWith("# Orders\n\nBuild with Maven.\n")
                .contains("`.moderne/context/service-endpoints.csv`", "`.moderne/context/calm-architecture.md`");
    }

    /**
     * The quality metrics land in their exports.
     */
    @Test
    void exportsQualityMetrics() {
        // Reads the same cached run as the other test.
        Map<String, String> after = runStarter();
        assertThat(after.get(".moderne/context/method-quality-metrics.csv")).contains("com.example.orders.OrderController", "get");
        assertThat(after.get(".moderne/context/class-quality-metrics.csv")).contains("com.example.orders.Order");
        assertThat(after.get(".moderne/context/package-quality-metrics.csv")).contains("com.example.orders");
        // Order has only fields and accessors. In OrderRules, o.quantity is read once in the
        // switch and 45 times in the return: the first comparison plus the 44 repeats. That gives
        // 46.
        assertThat(after.get(".moderne/context/code-smells.csv")).contains("com.example.orders.Order", "DATA_CLASS")
                // WMC 47 = 1 + case + default + 44 &&: every case of a switch counts, default included;
                // ATFD 46: each o.quantity is one foreign access
                .contains("com.example.orders.OrderRules,,GOD_CLASS,HIGH,\"WMC=47, TCC=0.00, ATFD=46\"");
    }

    /**
     * Synchronized so that two tests started at once do not both run the starter. The second
     * caller waits and then gets the cached map.
     */
    private static synchronized Map<String, String> runStarter() {
        if (written != null) {
            return written;
        }
        // Any error reported to the context fails the test at once instead of being dropped.
        ExecutionContext ctx = new InMemoryExecutionContext(t -> {
            throw new AssertionError(t);
        });
        // Sources are collected in the order they are added below, and that order is the order
        // handed to the starter.
        List<SourceFile> sources = new ArrayList<>();
        // Context files of an earlier run, handed over before the files whose rows they show; the
        // Dockerfile's port has changed since
        PlainTextParser.builder().build().parse(ctx,
                        "Source path,Artifact type,Base image,Exposed port,Description\n" +
                        "Dockerfile,Dockerfile,eclipse-temurin:17-jre,8080,Dockerfile based on eclipse-temurin:17-jre exposing port 8080\n",
                        "# CALM architecture\n")
                .map(s -> (SourceFile) s.withSourcePath(Paths.get(s.printAll().startsWith("#") ?
                        ".moderne/context/calm-architecture.md" : ".moderne/context/deployment-artifacts.csv")))
                .forEach(sources::add);
        // A bare project with no dependencies, parsed for its Maven marker and coordinates.
        MavenParser.builder().build().parse(ctx,
                """
                <project>
                    <modelVersion>4.0.0</modelVersion>
                    <groupId>com.example</groupId>
                    <artifactId>orders</artifactId>
                    <version>1.0.0</version>
                </project>
                """).forEach(sources::add);
        // One parse, so that the test resolves the classes it tests
        JavaParser.fromJavaVersion()
                .classpath("spring-web", "spring-context", "spring-data-jpa", "spring-data-commons",
                        "jakarta.persistence-api", "junit-jupiter-api")
                .build().parse(ctx,
                """
                package com.example.orders;
                @jakarta.persistence.Entity
                public class Order {
                    @jakarta.persistence.Id Long id;
                    String item;
                    int quantity;
                    public Long getId() { return id; }
                    public void setId(Long id) { this.id = id; }
                    public String getItem() { return item; }
                    public void setItem(String item) { this.item = item; }
                    public int getQuantity() { return quantity; }
                    public void setQuantity(int quantity) { this.quantity = quantity; }
                }
                """,
                """
                package com.example.orders;
                public interface OrderRepository extends org.springframework.data.jpa.repository.JpaRepository<Order, Long> {
                }
                """,
                """
                package com.example.orders;
                import org.springframework.web.bind.annotation.*;
                @RestController
                public class OrderController {
                    private final OrderRepository repository;
                    OrderController(OrderRepository repository) {
                        this.repository = repository;
                    }
                    @GetMapping("/orders/{id}")
                    public Order get(@PathVariable Long id) {
                        return repository.findById(id).orElseThrow();
                    }
                }
                """,
                """
                package com.example.orders;
                class OrderRules {
                    boolean accept(Order o) {
                        switch (o.quantity) { case 0: return false; default: break; }
                        return o.quantity > 1%s;
                    }
                }
                """.formatted(" && o.quantity > 1".repeat(44)),
                """
                package com.example.orders;
                class OrderControllerTest {
                    @org.junit.jupiter.api.Test
                    void findsAnOrder() throws Exception {
                        Thread.sleep(10);
                        new OrderController(null).get(1L);
                    }
                }
                """)
                .map(cu -> {
                    // JavaParser names each file from its package and class, for example
                    // com/example/orders/OrderControllerTest.java. Only names ending in Test.java
                    // go to the test source set.
                    String sourceSet = cu.getSourcePath().toString().endsWith("Test.java") ? "test" : "main";
                    // For example, Order becomes src/main/java/com/example/orders/Order.java. The
                    // marker's classpath list is empty, since types were already resolved by the
                    // parser.
                    return (SourceFile) cu.withSourcePath(Paths.get("src", sourceSet, "java").resolve(cu.getSourcePath()))
                            .withMarkers(cu.getMarkers().add(JavaSourceSet.build(sourceSet, List.of())));
                })
                .forEach(sources::add);
        // Existing content that the starter must keep ahead of its block.
        PlainTextParser.builder().build().parse(ctx, "# Orders\n\nBuild with Maven.\n")
                .map(s -> (SourceFile) s.withSourcePath(Paths.get("CLAUDE.md"))).forEach(sources::add);
        // It exposes 8081, unlike the earlier context file's 8080.
        PlainTextParser.builder().build().parse(ctx, "FROM eclipse-temurin:17-jre\nEXPOSE 8081\n")
                .map(s -> (SourceFile) s.withSourcePath(Paths.get("Dockerfile"))).forEach(sources::add);

        // The starter is built with a null argument. Backslashes are turned into slashes so the
        // keys match the assertions on every platform.
        written = new UpdatePrethinkContextNoAiStarter(null)
                .run(new InMemoryLargeSourceSet(sources), ctx).getChangeset().getAllResults().stream()
                .filter(r -> r.getAfter() != null)
                .collect(Collectors.toMap(r -> r.getAfter().getSourcePath().toString().replace('\\', '/'),
                        r -> r.getAfter().printAll()));
        // Cached, so the next call returns this map without running the starter again.
        return written;
    }
}
