/*
 * Runs the project's architecture-discovery recipes over small in-memory projects and checks the
 * rows each one writes to its data table. The defaults register fifteen recipes and a Spring-aware
 * parser, and each test either keeps them or swaps in a narrower recipe set or parser. A test
 * hands rewriteRun a spec customizer and a set of source files: POM, properties, Dockerfile, YAML
 * and Java. Each dataTable assertion is checked against the rows gathered for that row type after
 * the run. A missing table, an extra row or a wrong value fails the test.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ScheduledTasks;

import org.junit.jupiter.api.Test;
import org.openrewrite.DataTable;
import org.openrewrite.java.JavaParser;
import org.openrewrite.prethink.table.CalmRelationships;
import org.openrewrite.prethink.table.DataAssets;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.DeploymentArtifacts;
import org.openrewrite.prethink.table.ExternalServiceCalls;
import org.openrewrite.prethink.table.MessagingConnections;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.prethink.table.SecurityConfiguration;
import org.openrewrite.prethink.table.ServerConfiguration;
import org.openrewrite.prethink.table.ServiceComponents;
import org.openrewrite.prethink.table.ServiceEndpoints;
import org.openrewrite.table.RecipeRunStats;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.docker.Assertions.docker;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.maven.Assertions.pomXml;
import static org.openrewrite.properties.Assertions.properties;
import static org.openrewrite.yaml.Assertions.yaml;

/**
 * Architecture discovery on a small Spring project, the recipes in the starters' order.
 */
class JavaArchitectureTest implements RewriteTest {

    /**
     * Shared setup for every test that does not replace it. The recipe list follows the starters'
     * order, and FindCalmRelationships comes last. The parser is built for the running Java
     * version, and its classpath names are artifact names looked up on the test runtime classpath.
     * Spring, Kafka, Spring Security and Jakarta Persistence types in the sample sources therefore
     * resolve to real types.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // Removing a name from the classpath list leaves the matching imports in the sample
        // sources unresolved. The unresolved-types test shows that recipes then write no rows. Any
        // assertion here that depends on that library would fail with an empty table rather than
        // with a parse error. Adding a recipe that writes to a table already asserted with
        // containsExactly would also break that assertion if it adds rows.
        spec.recipes(new FindProjectMetadata(), new FindServiceEndpoints(), new FindGraphQLEndpoints(),
                        new FindGrpcServices(), new FindWebSocketEndpoints(), new FindDatabaseConnections(),
                        new FindExternalServiceCalls(), new FindMessagingConnections(), new FindServerConfiguration(),
                        new FindDataAssets(), new FindDeploymentArtifacts(), new FindSecurityConfiguration(),
                        new FindServiceComponents(), new FindScheduledTasks(), new FindCalmRelationships())
                .parser(JavaParser.fromJavaVersion().classpath("spring-web", "spring-context", "spring-data-jpa",
                        "spring-data-commons", "spring-kafka", "kafka-clients", "spring-messaging", "spring-core", "spring-beans", "spring-security-config", "spring-security-web",
                        "jakarta.persistence-api"));
    }

    /**
     * End-to-end case over one small Spring order service. It uses all default recipes and checks
     * one table per recipe family. The only recipes without a table assertion here are the
     * GraphQL, gRPC and WebSocket finders, which the last test covers. Assertions that use
     * containsExactly also fix row order. For example, ScheduledTasks must list purge, then
     * archive, then execute, which matches the order of OrderService's methods and then the
     * ReportJob source. The ones that use containsExactlyInAnyOrder only fix the set of rows.
     */
    @Test
    void discoversTheArchitectureOfASpringService() {
        // The expected CalmRelationships rows are exact, so the test rules out any other rows.
        // That includes rows from place to KafkaTemplate.send or RestTemplate.getForObject, and
        // rows from the constructor's field assignments. Only calls between the project's own
        // classes appear: controller to service, service to repository, and the anonymous
        // Runnable's run to flush. The ServiceComponents description comes from the Javadoc on
        // OrderService. DataAssets lists the entity's fields as "id, item", in declaration order.
        // The server port 9090 comes from application.properties, and the Dockerfile gives the
        // same port.
        rewriteRun(
                spec -> spec
                        .dataTable(ProjectMetadata.Row.class, rows -> assertThat(rows)
                                .extracting(ProjectMetadata.Row::getGroupId, ProjectMetadata.Row::getArtifactId, ProjectMetadata.Row::getName)
                                .containsExactly(tuple("com.example", "orders", "Orders")))
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows)
                                .extracting(ServiceEndpoints.Row::getEntityId, ServiceEndpoints.Row::getHttpMethod, ServiceEndpoints.Row::getPath)
                                .containsExactly(tuple("endpoint:com.example.orders.OrderController#create(com.example.orders.Order)", "POST", "/orders")))
                        .dataTable(DatabaseConnections.Row.class, rows -> assertThat(rows)
                                .extracting(DatabaseConnections.Row::getEntityId, DatabaseConnections.Row::getEntityClass, DatabaseConnections.Row::getFramework)
                                .containsExactlyInAnyOrder(
                                        tuple("entity:com.example.orders.Order", "com.example.orders.Order", "JPA"),
                                        tuple("repository:com.example.orders.OrderRepository", "com.example.orders.Order", "Spring Data JPA")))
                        .dataTable(DataAssets.Row.class, rows -> assertThat(rows)
                                .extracting(DataAssets.Row::getClassName, DataAssets.Row::getAssetType, DataAssets.Row::getFields)
                                .containsExactly(tuple("com.example.orders.Order", "Entity", "id, item")))
                        .dataTable(MessagingConnections.Row.class, rows -> assertThat(rows)
                                .extracting(MessagingConnections.Row::getClassName, MessagingConnections.Row::getDestination, MessagingConnections.Row::getRole)
                                .containsExactlyInAnyOrder(
                                        tuple("com.example.orders.OrderService", "configured-topic", "producer"),
                                        tuple("com.example.orders.SecurityConfig", "stock.changed", "consumer")))
                        .dataTable(ExternalServiceCalls.Row.class, rows -> assertThat(rows)
                                .extracting(ExternalServiceCalls.Row::getSourceClass, ExternalServiceCalls.Row::getClientType)
                                // The second is the client created in the fallback field's initializer
                                .containsExactly(tuple("com.example.orders.OrderService", "Spring RestTemplate"),
                                        tuple("com.example.orders.OrderService", "Spring RestTemplate")))
                        .dataTable(ServerConfiguration.Row.class, rows -> assertThat(rows)
                                .extracting(ServerConfiguration.Row::getPort, ServerConfiguration.Row::getProtocol)
                                .containsExactly(tuple(9090, "HTTP")))
                        .dataTable(DeploymentArtifacts.Row.class, rows -> assertThat(rows)
                                .extracting(DeploymentArtifacts.Row::getBaseImage, DeploymentArtifacts.Row::getExposedPort,
                                        DeploymentArtifacts.Row::getDescription)
                                .containsExactlyInAnyOrder(
                                        tuple("eclipse-temurin:17-jre", 9090, "Dockerfile based on eclipse-temurin:17-jre exposing port 9090"),
                                        // The kind of the scale target does not replace the manifest's own
                                        tuple(null, null, "Kubernetes HorizontalPodAutoscaler 'orders'")))
                        .dataTable(SecurityConfiguration.Row.class, rows -> assertThat(rows)
                                .extracting(SecurityConfiguration.Row::getConfigurationType)
                                .containsExactly("WebSecurity"))
                        .dataTable(ServiceComponents.Row.class, rows -> assertThat(rows)
                                .extracting(ServiceComponents.Row::getEntityId, ServiceComponents.Row::getDescription)
                                .containsExactly(tuple("service:com.example.orders.OrderService", "Places orders and tells the warehouse.")))
                        .dataTable(ScheduledTasks.Row.class, rows -> assertThat(rows)
                                .extracting(ScheduledTasks.Row::getMethodName, ScheduledTasks.Row::getScheduleType, ScheduledTasks.Row::getExpression)
                                .containsExactly(tuple("purge", "cron", "0 0 * * * *"), tuple("archive", "cron", "0 3 * * *"),
                                        tuple("execute", "trigger", null)))
                        .dataTable(CalmRelationships.Row.class, rows -> assertThat(rows)
                                .extracting(CalmRelationships.Row::getSourceMethod, CalmRelationships.Row::getTargetMethod)
                                .containsExactlyInAnyOrder(
                                        tuple("com.example.orders.OrderController#create(com.example.orders.Order)",
                                                "com.example.orders.OrderService#place(com.example.orders.Order)"),
                                        tuple("com.example.orders.OrderService#place(com.example.orders.Order)",
                                                "com.example.orders.OrderRepository#save(com.example.orders.Order)"),
                                        tuple("com.example.orders.OrderService#purge()",
                                                "com.example.orders.OrderRepository#deleteAll()"),
                                        // A method of an anonymous class in a field initializer
                                        tuple("com.example.orders.OrderService#run()",
                                                "com.example.orders.OrderRepository#flush()"))),
                pomXml(
                        """
                        <project>
                            <modelVersion>4.0.0</modelVersion>
                            <groupId>com.example</groupId>
                            <artifactId>orders</artifactId>
                            <version>1.0.0</version>
                            <name>Orders</name>
                        </project>
                        """
                ),
                properties("server.port=9090\n", spec -> spec.path("src/main/resources/application.properties")),
                // Quartz's Job, reduced to its one method
                java("package org.quartz;\npublic interface Job {\n    void execute(Object context);\n}\n"),
                // JobRunr's @Recurring, reduced to the attributes used here
                java("package org.jobrunr.jobs.annotations;\npublic @interface Recurring {\n    String id();\n    String cron();\n}\n"),
                docker("FROM eclipse-temurin:17-jre\nEXPOSE 9090\n", spec -> spec.path("Dockerfile")),
                yaml(
                        """
                        apiVersion: autoscaling/v2
                        kind: HorizontalPodAutoscaler
                        metadata:
                          name: orders
                        spec:
                          scaleTargetRef:
                            apiVersion: apps/v1
                            kind: Deployment
                            name: orders
                        """,
                        spec -> spec.path("k8s/hpa.yaml")
                ),
                srcMainJava(
                        java(
                                """
                                package com.example.orders;

                                import jakarta.persistence.Entity;
                                import jakarta.persistence.Id;

                                @Entity
                                public class Order {
                                    @Id Long id;
                                    String item;
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import org.springframework.data.jpa.repository.JpaRepository;

                                public interface OrderRepository extends JpaRepository<Order, Long> {
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import java.util.List;
                                import java.util.concurrent.atomic.AtomicReference;
                                import org.jobrunr.jobs.annotations.Recurring;
                                import org.springframework.kafka.core.KafkaTemplate;
                                import org.springframework.scheduling.annotation.Scheduled;
                                import org.springframework.stereotype.Service;
                                import org.springframework.web.client.RestTemplate;

                                /** Places orders and tells the warehouse. */
                                @Service
                                public class OrderService {
                                    private final OrderRepository repository;
                                    private final KafkaTemplate<String, String> kafka;
                                    private final RestTemplate rest = new RestTemplate();
                                    private final AtomicReference<RestTemplate> fallback = new AtomicReference<>(new RestTemplate());
                                    private final List<Runnable> nightly = List.of(new Runnable() {
                                        public void run() {
                                            repository.flush();
                                        }
                                    });

                                    public OrderService(OrderRepository repository, KafkaTemplate<String, String> kafka) {
                                        this.repository = repository;
                                        this.kafka = kafka;
                                    }

                                    public Order place(Order order) {
                                        Order saved = repository.save(order);
                                        kafka.send("orders.placed", saved.item);
                                        rest.getForObject("https://warehouse.example.com/stock", String.class);
                                        return saved;
                                    }

                                    @Scheduled(cron = "0 0 * * * *")
                                    public void purge() {
                                        repository.deleteAll();
                                    }

                                    @Recurring(id = "archive", cron = "0 3 * * *")
                                    public void archive() {
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import org.quartz.Job;

                                public class ReportJob implements Job {
                                    // A nested class before execute leaves the job's Quartz flag in place
                                    static class Totals {
                                    }

                                    @Override
                                    public void execute(Object context) {
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import org.springframework.web.bind.annotation.*;

                                @RestController
                                @RequestMapping("/orders")
                                public class OrderController {
                                    private final OrderService service;

                                    public OrderController(OrderService service) {
                                        this.service = service;
                                    }

                                    @PostMapping
                                    public Order create(@RequestBody Order order) {
                                        return service.place(order);
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import org.springframework.context.annotation.Bean;
                                import org.springframework.context.annotation.Configuration;
                                import org.springframework.kafka.annotation.KafkaListener;
                                import org.springframework.security.config.annotation.web.builders.HttpSecurity;
                                import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
                                import org.springframework.security.web.SecurityFilterChain;

                                @Configuration
                                @EnableWebSecurity
                                public class SecurityConfig {
                                    @Bean
                                    SecurityFilterChain chain(HttpSecurity http) throws Exception {
                                        return http.oauth2ResourceServer(o -> o.jwt(j -> {})).build();
                                    }

                                    @KafkaListener(topics = "stock.changed")
                                    void onStockChanged(String message) {
                                    }
                                }
                                """
                        )
                )
        );
    }

    @Test
    void everySecurityAnnotationOfTheHandlersGivesARow() {
        // Only FindSecurityConfiguration runs, so no other data table is asserted. The parser has
        // spring-web for @CrossOrigin and the mapping annotations. The two
        // jakarta.annotation.security annotations are declared inline through dependsOn, so their
        // types resolve without that artifact. RolesAllowed's value is declared as a String[], the
        // form the recipe reads roles from. Order is not checked, and the set must contain exactly
        // these five rows.
        rewriteRun(
                spec -> spec.recipe(new FindSecurityConfiguration())
                        .parser(JavaParser.fromJavaVersion().classpath("spring-web").dependsOn(
                                "package jakarta.annotation.security; public @interface RolesAllowed { String[] value(); }",
                                "package jakarta.annotation.security; public @interface DenyAll {}"))
                        .dataTable(SecurityConfiguration.Row.class, rows -> assertThat(rows)
                                .extracting(SecurityConfiguration.Row::getConfigurationType, SecurityConfiguration.Row::getAllowed,
                                        SecurityConfiguration.Row::getDescription)
                                .containsExactlyInAnyOrder(
                                        tuple("CORS", "https://shop.example.com", "Cross-origin requests allowed from https://shop.example.com"),
                                        tuple("CORS", "https://admin.example.com", "Cross-origin requests allowed from https://admin.example.com"),
                                        tuple("MethodSecurity", "CLERK", "@RolesAllowed with roles: CLERK"),
                                        tuple("MethodSecurity", "ADMIN", "@RolesAllowed with roles: ADMIN"),
                                        tuple("MethodSecurity", null, "@DenyAll - all access denied"))),
                srcMainJava(java(
                        """
                        package com.example.orders;

                        import jakarta.annotation.security.DenyAll;
                        import jakarta.annotation.security.RolesAllowed;
                        import org.springframework.web.bind.annotation.*;

                        @RestController
                        public class OrderController {
                            @CrossOrigin(origins = "https://shop.example.com")
                            @RolesAllowed("CLERK")
                            @GetMapping("/orders")
                            public String list() {
                                return "";
                            }

                            @CrossOrigin(origins = "https://admin.example.com")
                            @RolesAllowed("ADMIN")
                            @DeleteMapping("/orders")
                            public void purge() {
                            }

                            @DenyAll
                            @PostMapping("/orders/import")
                            public void importAll() {
                            }
                        }
                        """
                ))
        );
    }

    /**
     * Checks how Spring request mappings combine across an interface and its implementations.
     * PetsApi has /api on the type and /pets on the method, so it gets its own row for /api/pets.
     * PetsController has no class-level mapping, so it takes the interface's base path and also
     * yields /api/pets. PetsV2Controller declares /v2, which replaces /api, so it yields /v2/pets.
     * The record declared before the mapped method checks that the interface's mapping survives a
     * nested type.
     */
    @Test
    void handlersInheritTheirMappingFromTheInterface() {
        // FindServiceEndpoints and FindCalmRelationships run, and the default parser with its
        // Spring classpath is kept. The relationship assertion uses contains rather than an exact
        // match, so other rows may appear. It only requires a row whose target is
        // PetsController#names(). That call sits inside the argument of List.copyOf, so it checks
        // that method calls nested in arguments are still visited.
        rewriteRun(
                spec -> spec.recipes(new FindServiceEndpoints(), new FindCalmRelationships())
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows)
                                .extracting(ServiceEndpoints.Row::getServiceClass, ServiceEndpoints.Row::getHttpMethod,
                                        ServiceEndpoints.Row::getPath, ServiceEndpoints.Row::getFramework)
                                .containsExactlyInAnyOrder(
                                        tuple("com.example.pets.PetsApi", "GET", "/api/pets", "Spring"),
                                        // Spring takes the interface's base path when the class has none of its own
                                        tuple("com.example.pets.PetsController", "GET", "/api/pets", "Spring"),
                                        tuple("com.example.pets.PetsV2Controller", "GET", "/v2/pets", "Spring")))
                        .dataTable(CalmRelationships.Row.class, rows -> assertThat(rows)
                                .extracting(CalmRelationships.Row::getTargetMethod)
                                // The call nested in another call's argument counts too
                                .contains("com.example.pets.PetsController#names()")),
                srcMainJava(
                        java(
                                """
                                package com.example.pets;

                                import java.util.List;
                                import org.springframework.web.bind.annotation.GetMapping;
                                import org.springframework.web.bind.annotation.RequestMapping;

                                @RequestMapping("/api")
                                public interface PetsApi {
                                    // A nested type before the mapped method leaves the interface's mapping in place
                                    record Page(int size) {
                                    }

                                    @GetMapping("/pets")
                                    List<String> list();
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.pets;

                                import java.util.List;
                                import org.springframework.web.bind.annotation.RestController;

                                @RestController
                                public class PetsController implements PetsApi {
                                    @Override
                                    public List<String> list() {
                                        return List.copyOf(names());
                                    }

                                    List<String> names() {
                                        return List.of("rex");
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.pets;

                                import java.util.List;
                                import org.springframework.web.bind.annotation.RequestMapping;
                                import org.springframework.web.bind.annotation.RestController;

                                @RestController
                                @RequestMapping("/v2")
                                public class PetsV2Controller implements PetsApi {
                                    @Override
                                    public List<String> list() {
                                        return List.of();
                                    }
                                }
                                """
                        )
                )
        );
    }

    /**
     * Checks that recipes stay quiet when framework types cannot be resolved. The default recipes
     * run, but the parser is replaced by one with no extra classpath. That leaves the Spring
     * annotations, the superclass, the interface and every Unknown* type without type attribution.
     * TypeValidation.none() stops the test harness from failing on those missing types. Without it
     * the run would fail before any table could be checked.
     */
    @Test
    void unresolvedFrameworkTypesGiveNoRowsAndNoErrors() {
        // The afterRecipe hook inspects the run's data table store directly. Only RecipeRunStats
        // may be present, so any recipe that wrote even one row would add its table name and fail
        // the check. A rewriteRun with no dataTable assertions would not catch stray rows, which
        // is why this form is used. A recipe that throws on a missing type, instead of skipping
        // it, would also fail this test.
        rewriteRun(
                spec -> spec.parser(JavaParser.fromJavaVersion())
                        .typeValidationOptions(TypeValidation.none())
                        .afterRecipe(run -> assertThat(run.getDataTableStore().getDataTables())
                                .extracting(DataTable::getName)
                                .containsOnly(RecipeRunStats.class.getName())),
                srcMainJava(java(
                        """
                        package com.example.orders;

                        import org.springframework.web.bind.annotation.*;
                        import org.springframework.kafka.annotation.KafkaListener;

                        @RestController
                        @RequestMapping("/orders")
                        public class OrderController extends UnknownBase implements UnknownApi {
                            private UnknownClient client;

                            @GetMapping("/{id}")
                            public UnknownOrder get(@PathVariable Long id) {
                                return client.fetch(id);
                            }

                            @KafkaListener(topics = "orders")
                            void on(UnknownEvent event) {
                                client.accept(event);
                            }
                        }
                        """
                ))
        );
    }

    @Test
    void findsGraphQLGrpcAndWebSocketEndpoints() {
        // The parser classpath adds spring-graphql and keeps spring-context for @Controller and
        // spring-messaging for the STOMP annotations. The gRPC side needs no library. GreeterGrpc
        // is declared as a source with a nested GreeterImplBase, and GreeterService extends it, so
        // the gRPC row depends on that superclass shape and not on a gRPC artifact. Nested types
        // placed before the handlers in OrderGraph and GreeterService check that a preceding
        // nested class does not hide the following handler.
        rewriteRun(
                spec -> spec.recipes(new FindServiceEndpoints(), new FindGraphQLEndpoints(), new FindGrpcServices(),
                                new FindWebSocketEndpoints())
                        .parser(JavaParser.fromJavaVersion().classpath("spring-context", "spring-graphql", "spring-messaging"))
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows)
                                .extracting(ServiceEndpoints.Row::getMethodName, ServiceEndpoints.Row::getHttpMethod,
                                        ServiceEndpoints.Row::getFramework)
                                .containsExactlyInAnyOrder(
                                        tuple("orderById", "QUERY", "Spring GraphQL"),
                                        tuple("sayHello", "GRPC", "gRPC"),
                                        // One row for @MessageMapping's destination, one for @SendTo's
                                        tuple("chat", "MESSAGE", "Spring STOMP"),
                                        tuple("chat", "MESSAGE", "Spring STOMP"))),
                srcMainJava(
                        java(
                                """
                                package com.example;

                                import org.springframework.graphql.data.method.annotation.Argument;
                                import org.springframework.graphql.data.method.annotation.QueryMapping;
                                import org.springframework.stereotype.Controller;

                                @Controller
                                public class OrderGraph {
                                    // Nested classes before the handlers, here and in the gRPC service below
                                    record OrderInput(String id) {
                                    }

                                    @QueryMapping
                                    public String orderById(@Argument String id) {
                                        return id;
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example;

                                // As protoc generates it, reduced to what the service extends
                                public final class GreeterGrpc {
                                    public static abstract class GreeterImplBase {
                                        public void sayHello(String request) {
                                        }
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example;

                                public class GreeterService extends GreeterGrpc.GreeterImplBase {
                                    static class Reply {
                                    }

                                    @Override
                                    public void sayHello(String request) {
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example;

                                import org.springframework.messaging.handler.annotation.MessageMapping;
                                import org.springframework.messaging.handler.annotation.SendTo;
                                import org.springframework.stereotype.Controller;

                                @Controller
                                public class ChatController {
                                    @MessageMapping("/chat")
                                    @SendTo("/topic/chat")
                                    public String chat(String message) {
                                        return message;
                                    }
                                }
                                """
                        )
                )
        );
    }
}
