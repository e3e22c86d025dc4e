/*
 * Runs the Spring discovery recipes and then the CALM Mermaid diagram recipe over a small shop
 * service, and compares the generated Markdown file with the exact expected text. Each discovery
 * recipe fills a data table that later recipes read, so the order set in defaults matters: the
 * diagram can only draw what the earlier recipes found. The classpath entries supply the Spring
 * web, data, Kafka and stereotype types the sources import, so annotations and calls carry types
 * the recipes can match.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.test.SourceSpecs.text;

class GenerateCalmMermaidDiagramTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The discovery recipes in the starters' order, then the diagram last, as there.
        spec.recipes(new FindServiceEndpoints(), new FindDatabaseConnections(), new FindExternalServiceCalls(),
                        new FindMessagingConnections(), new FindServiceComponents(), new FindCalmRelationships(),
                        new GenerateCalmMermaidDiagram())
                .parser(JavaParser.fromJavaVersion().classpath("spring-web", "spring-context", "spring-data-commons",
                        "spring-kafka", "kafka-clients", "spring-messaging", "spring-core", "spring-beans"));
    }

    /**
     * The sources include one of each kind: a controller with two endpoints, a CrudRepository for
     * Order, a RestTemplate client and a KafkaTemplate producer. All three are wired into the
     * controller through constructor-set fields.
     */
    @Test
    void controllerRepositoryHttpClientAndKafkaProducer() {
        // The text source with a null before-state asserts that a new file is created at the
        // context path. The expected nodes are numbered in a fixed order: components sorted by
        // name, then endpoints, databases, external systems and destinations, each kind drawn with
        // its own Mermaid shape. Edges are listed by source node, then target. Endpoint labels
        // join the class mapping /orders with each method's mapping. The database node names the
        // entity from the repository's type argument. The payments host appears as Payment
        // Service, and the Kafka destination appears as configured-topic rather than the literal
        // orders.
        rewriteRun(
                java(
                        """
                        package com.shop;

                        import org.springframework.web.bind.annotation.*;

                        @RestController
                        @RequestMapping("/orders")
                        public class OrderController {
                            private final OrderRepository orders;
                            private final PaymentClient payments;
                            private final OrderEvents events;

                            OrderController(OrderRepository orders, PaymentClient payments, OrderEvents events) {
                                this.orders = orders;
                                this.payments = payments;
                                this.events = events;
                            }

                            @GetMapping("/{id}")
                            public Order get(@PathVariable Long id) {
                                return orders.findById(id).orElseThrow();
                            }

                            @PostMapping
                            public Order place(@RequestBody Order order) {
                                payments.charge(order);
                                events.placed(order);
                                return orders.save(order);
                            }
                        }
                        """
                ),
                java(
                        """
                        package com.shop;

                        public class Order {
                            Long id;
                        }
                        """
                ),
                java(
                        """
                        package com.shop;

                        import org.springframework.data.repository.CrudRepository;

                        public interface OrderRepository extends CrudRepository<Order, Long> {
                        }
                        """
                ),
                java(
                        """
                        package com.shop;

                        import org.springframework.stereotype.Service;
                        import org.springframework.web.client.RestTemplate;

                        @Service
                        public class PaymentClient {
                            private final RestTemplate rest = new RestTemplate();

                            public void charge(Order order) {
                                rest.postForObject("https://payments/charges", order, Void.class);
                            }
                        }
                        """
                ),
                java(
                        """
                        package com.shop;

                        import org.springframework.kafka.core.KafkaTemplate;
                        import org.springframework.stereotype.Service;

                        @Service
                        public class OrderEvents {
                            private final KafkaTemplate<String, Order> kafka;

                            OrderEvents(KafkaTemplate<String, Order> kafka) {
                                this.kafka = kafka;
                            }

                            public void placed(Order order) {
                                kafka.send("orders", order);
                            }
                        }
                        """
                ),
                text(
                        null,
                        """
                        # CALM architecture

                        Services and components with their endpoints, databases, external systems and message destinations found in this repository, joined by the calls between them.

                        ```mermaid
                        flowchart LR
                            n1["com.shop.OrderController"]
                            n2["com.shop.OrderEvents"]
                            n3["com.shop.OrderRepository"]
                            n4["com.shop.PaymentClient"]
                            n5(["GET /orders/{id}"])
                            n6(["POST /orders"])
                            n7[("Order (Spring Data JPA)")]
                            n8{{"Payment Service"}}
                            n9>"configured-topic (Kafka)"]
                            n1 --> n2
                            n1 --> n3
                            n1 --> n4
                            n2 --> n9
                            n3 --> n7
                            n4 --> n8
                            n5 --> n1
                            n6 --> n1
                        ```
                        """,
                        spec -> spec.path(".moderne/context/calm-architecture.md")
                )
        );
    }
}
