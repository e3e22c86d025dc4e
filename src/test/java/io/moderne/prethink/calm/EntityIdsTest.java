/*
 * Runs FindServiceEndpoints and FindEndpointContracts together on one Spring controller with
 * spring-web on the classpath, then checks that both tables give each handler the same id. The two
 * tables can therefore be joined on that id, and the two overloads of get still get different ids.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointSchemas;
import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.prethink.table.ServiceEndpoints;
import org.openrewrite.test.RewriteTest;

import java.util.List;
import java.util.stream.Collectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;

class EntityIdsTest implements RewriteTest {

    @Test
    void endpointIdJoinsServiceEndpointsToApiContractsAndKeepsOverloadsApart() {
        // Each id is "endpoint:", the declaring class's full name, "#", the method name and its
        // parameter types in parentheses. The types are separated by a comma with no space, String
        // is fully qualified and an array keeps its brackets. Without the parameter list, both
        // overloads would collapse into endpoint:com.example.OrderController#get.
        List<String> ids = List.of(
                "endpoint:com.example.OrderController#get(long)",
                "endpoint:com.example.OrderController#get(java.lang.String,int[])");
        // ServiceEndpoints is compared without distinct, so each handler must give exactly one
        // row. EndpointSchemas ids are deduplicated first, so a handler may give several schema
        // rows, but every id must be one of the two and both must appear.
        rewriteRun(
                spec -> spec.recipes(new FindServiceEndpoints(), new FindEndpointContracts())
                        .parser(JavaParser.fromJavaVersion().classpath("spring-web"))
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(
                                rows.stream().map(ServiceEndpoints.Row::getEntityId).collect(Collectors.toList()))
                                .containsExactlyInAnyOrderElementsOf(ids))
                        .dataTable(EndpointSchemas.Row.class, rows -> assertThat(
                                rows.stream().map(EndpointSchemas.Row::getEndpointId).distinct().collect(Collectors.toList()))
                                .containsExactlyInAnyOrderElementsOf(ids)),
                java("""
                        package com.example;

                        import org.springframework.web.bind.annotation.*;

                        @RestController
                        @RequestMapping("/orders")
                        class OrderController {
                            @GetMapping("/{id}")
                            String get(@PathVariable long id) { return ""; }

                            @GetMapping
                            String get(@RequestParam String name, @RequestParam int[] pages) { return ""; }
                        }
                        """)
        );
    }
}
