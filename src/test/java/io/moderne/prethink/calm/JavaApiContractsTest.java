/*
 * Runs endpoint discovery together with the contract recipes that refer back to its rows, and
 * checks each data table: endpoint schemas, parameters, DTO field schemas, JSON fixture examples,
 * exception handlers and security. The first test exercises all of them on one Spring controller,
 * a request DTO, a response record, an advice class and a JSON fixture. The later tests narrow the
 * recipe list to check JAX-RS and reactive mappings, handlers declared after a nested type, and an
 * implementation that takes its mappings from an interface. The constants hold the endpoint ids
 * the contract tables use as keys.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.DtoFieldSchemas;
import io.moderne.prethink.table.EndpointParameters;
import io.moderne.prethink.table.EndpointSchemas;
import io.moderne.prethink.table.EndpointSecurity;
import io.moderne.prethink.table.ExceptionHandlers;
import io.moderne.prethink.table.FieldExamples;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.prethink.table.ServiceEndpoints;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.json.Assertions.json;

/**
 * API contracts on a small Spring controller, the recipes in the starters' order.
 */
class JavaApiContractsTest implements RewriteTest {
    /**
     * An endpoint id is endpoint:, the declaring class, #, and the method name with its fully
     * qualified parameter types in parentheses, so CREATE names create with its OrderRequest body.
     */
    private static final String CREATE = "endpoint:com.example.orders.OrderController#create(com.example.orders.OrderRequest)";
    /**
     * The primitive long stays unqualified, while String is written as java.lang.String.
     */
    private static final String GET = "endpoint:com.example.orders.OrderController#get(long,java.lang.String)";
    /**
     * The header parameter's type alone makes up LIST's signature.
     */
    private static final String LIST = "endpoint:com.example.orders.OrderController#list(java.lang.String)";

    @Override
    public void defaults(RecipeSpec spec) {
        // FindServiceEndpoints comes first because the contract tables are keyed by the endpoint
        // ids it produces. The classpath supplies Spring web and security, Jakarta validation and
        // Jackson, so the DTO and controller annotations resolve.
        spec.recipes(new FindServiceEndpoints(), new FindEndpointContracts(), new FindDtoFieldSchemas(),
                        new FindFieldExamplesFromFixtures(), new FindExceptionHandlers(), new FindEndpointSecurity())
                .parser(JavaParser.fromJavaVersion().classpath("spring-web", "spring-context", "spring-core",
                        "spring-security-core", "jakarta.validation-api", "jackson-annotations", "jackson-databind"));
    }

    @Test
    void describesTheContractOfEachEndpoint() {
        // OrderRequest's fields keep declaration order. @JsonProperty sets customer_name, and
        // @NotNull makes that field required. @Email sets the email format, the List field is a
        // collection, and the naming strategy turns returnURL into return_url. Examples come from
        // the JSON fixture, one row per top-level key, with the value as text and its JSON type.
        // The advice row maps NOT_FOUND to 404 for the handled exception. The only security row is
        // create's CLERK role, read from hasRole.
        rewriteRun(
                spec -> spec
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows).extracting(ServiceEndpoints.Row::getEntityId)
                                .containsExactlyInAnyOrder(CREATE, GET, LIST))
                        .dataTable(EndpointSchemas.Row.class, rows -> assertThat(rows)
                                .extracting(EndpointSchemas.Row::getEndpointId, EndpointSchemas.Row::getResponseStatus,
                                        EndpointSchemas.Row::getRequestBodyFqn, EndpointSchemas.Row::getResponseBodyFqn,
                                        EndpointSchemas.Row::isResponseIsCollection)
                                .containsExactlyInAnyOrder(
                                        tuple(CREATE, 201, "com.example.orders.OrderRequest", "com.example.orders.OrderResponse", false),
                                        tuple(GET, 200, null, "com.example.orders.OrderResponse", false),
                                        tuple(LIST, 200, null, "com.example.orders.OrderResponse", true)))
                        .dataTable(EndpointParameters.Row.class, rows -> assertThat(rows)
                                .extracting(EndpointParameters.Row::getEndpointId, EndpointParameters.Row::getParameterName,
                                        EndpointParameters.Row::getParameterKind, EndpointParameters.Row::isRequired,
                                        EndpointParameters.Row::getDefaultValue)
                                .containsExactlyInAnyOrder(
                                        tuple(GET, "id", "path", true, null),
                                        tuple(GET, "view", "query", false, "full"),
                                        tuple(LIST, "X-Tenant", "header", true, null)))
                        .dataTable(DtoFieldSchemas.Row.class, rows -> assertThat(rows)
                                .filteredOn(r -> r.getOwnerClassFqn().endsWith("OrderRequest"))
                                .extracting(DtoFieldSchemas.Row::getSerializedName, DtoFieldSchemas.Row::isRequired,
                                        DtoFieldSchemas.Row::getFormat, DtoFieldSchemas.Row::isCollection)
                                .containsExactly(
                                        tuple("customer_name", true, null, false),
                                        tuple("email", false, "email", false),
                                        tuple("tags", false, null, true),
                                        // Jackson's snake case keeps an acronym one word
                                        tuple("return_url", false, null, false)))
                        .dataTable(FieldExamples.Row.class, rows -> assertThat(rows)
                                .extracting(FieldExamples.Row::getJsonPath, FieldExamples.Row::getValue, FieldExamples.Row::getValueType)
                                .containsExactly(
                                        tuple("id", "7", "number"),
                                        tuple("customer_name", "Ada", "string"),
                                        // Empty arrays and objects are rows too
                                        tuple("tags", "[]", "array"),
                                        tuple("meta", "{}", "object")))
                        .dataTable(ExceptionHandlers.Row.class, rows -> assertThat(rows)
                                .extracting(ExceptionHandlers.Row::getScopeKind, ExceptionHandlers.Row::getExceptionFqn,
                                        ExceptionHandlers.Row::getStatus, ExceptionHandlers.Row::getBasePackages)
                                // The positional value of the advice is its basePackages
                                .containsExactly(tuple("advice", "com.example.orders.OrderNotFoundException", 404, "com.example.orders")))
                        .dataTable(EndpointSecurity.Row.class, rows -> assertThat(rows)
                                .extracting(EndpointSecurity.Row::getEndpointId, EndpointSecurity.Row::getSchemeType,
                                        EndpointSecurity.Row::getRoles)
                                .containsExactly(tuple(CREATE, "role", "CLERK"))),
                json("{\"id\": 7, \"customer_name\": \"Ada\", \"tags\": [], \"meta\": {}}", spec -> spec.path("src/test/resources/fixtures/order.json")),
                srcMainJava(
                        java(
                                """
                                package com.example.orders;

                                import com.fasterxml.jackson.annotation.JsonProperty;
                                import com.fasterxml.jackson.databind.PropertyNamingStrategies;
                                import com.fasterxml.jackson.databind.annotation.JsonNaming;
                                import jakarta.validation.constraints.Email;
                                import jakarta.validation.constraints.NotNull;
                                import java.util.List;

                                @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
                                public class OrderRequest {
                                    @NotNull
                                    @JsonProperty("customer_name")
                                    String customerName;
                                    @Email
                                    String email;
                                    List<String> tags;
                                    String returnURL;
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                public record OrderResponse(long id, String status) {
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                public class OrderNotFoundException extends RuntimeException {
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import jakarta.validation.Valid;
                                import java.util.List;
                                import org.springframework.http.HttpStatus;
                                import org.springframework.http.ResponseEntity;
                                import org.springframework.security.access.prepost.PreAuthorize;
                                import org.springframework.web.bind.annotation.*;

                                @RestController
                                @RequestMapping("/orders")
                                public class OrderController {
                                    @PostMapping
                                    @ResponseStatus(HttpStatus.CREATED)
                                    @PreAuthorize("hasRole('CLERK')")
                                    public OrderResponse create(@Valid @RequestBody OrderRequest request) {
                                        return new OrderResponse(1, "NEW");
                                    }

                                    @GetMapping("/{id}")
                                    public ResponseEntity<OrderResponse> get(@PathVariable long id,
                                                                             @RequestParam(required = false, defaultValue = "full") String view) {
                                        throw new OrderNotFoundException();
                                    }

                                    @GetMapping
                                    public List<OrderResponse> list(@RequestHeader("X-Tenant") String tenant) {
                                        return List.of();
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.orders;

                                import org.springframework.http.HttpStatus;
                                import org.springframework.web.bind.annotation.ExceptionHandler;
                                import org.springframework.web.bind.annotation.ResponseStatus;
                                import org.springframework.web.bind.annotation.RestControllerAdvice;

                                @RestControllerAdvice("com.example.orders")
                                public class ApiErrors {
                                    @ExceptionHandler(OrderNotFoundException.class)
                                    @ResponseStatus(HttpStatus.NOT_FOUND)
                                    public String notFound(OrderNotFoundException e) {
                                        return "not found";
                                    }
                                }
                                """
                        )
                )
        );
    }

    @Test
    void readsJaxRsMappingsAndHandlersAfterANestedType() {
        // Only the endpoint and schema recipes run here, with the JAX-RS annotations and Flux
        // declared as sources. List<String> and Flux<String> both count as collections of String,
        // while level's Integer response does not. levels has no produces value because neither
        // its mapping nor its controller names one. It is declared after the nested Unit enum yet
        // still sits under StockController's /stock mapping.
        rewriteRun(
                spec -> spec.recipes(new FindServiceEndpoints(), new FindEndpointContracts())
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows)
                                .extracting(ServiceEndpoints.Row::getMethodName, ServiceEndpoints.Row::getPath,
                                        ServiceEndpoints.Row::getProduces)
                                .containsExactlyInAnyOrder(
                                        tuple("items", "/items", "application/json, application/xml"),
                                        tuple("level", "/stock/{sku}", "application/json"),
                                        tuple("levels", "/stock", null)))
                        .dataTable(EndpointSchemas.Row.class, rows -> assertThat(rows)
                                .extracting(EndpointSchemas.Row::getMethodName, EndpointSchemas.Row::getPath,
                                        EndpointSchemas.Row::getResponseBodyFqn, EndpointSchemas.Row::isResponseIsCollection)
                                .containsExactlyInAnyOrder(
                                        tuple("items", "/items", "java.lang.String", true),
                                        tuple("level", "/stock/{sku}", "java.lang.Integer", false),
                                        // Declared after the nested enum, still in the controller
                                        tuple("levels", "/stock", "java.lang.String", true))),
                java("package jakarta.ws.rs; public @interface Path { String value(); }"),
                java("package jakarta.ws.rs; public @interface GET { }"),
                java("package jakarta.ws.rs; public @interface Produces { String[] value(); }"),
                java("package reactor.core.publisher; public abstract class Flux<T> { }"),
                srcMainJava(
                        java(
                                """
                                package com.example.stock;

                                import jakarta.ws.rs.*;
                                import java.util.List;

                                @Path("/")
                                @Produces("text/plain")
                                public class ItemResource {
                                    @Path("/items")
                                    @GET
                                    @Produces({"application/json", "application/xml"})
                                    public List<String> items() {
                                        return List.of();
                                    }
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.stock;

                                import org.springframework.web.bind.annotation.*;
                                import reactor.core.publisher.Flux;

                                @RestController
                                @RequestMapping("/stock")
                                public class StockController {
                                    @GetMapping(value = "/{sku}", produces = "application/json")
                                    public Integer level(@PathVariable String sku) {
                                        return 0;
                                    }

                                    enum Unit { PIECE, BOX }

                                    @GetMapping
                                    public Flux<String> levels() {
                                        return null;
                                    }
                                }
                                """
                        )
                )
        );
    }

    @Test
    void handlersAfterANestedClassKeepTheirControllerSecurity() {
        // The nested RefundRequest class comes before the handler, and the handler must still be
        // read as part of RefundController along with its class-level security.
        rewriteRun(
                spec -> spec.recipes(new FindEndpointSecurity())
                        .dataTable(EndpointSecurity.Row.class, rows -> assertThat(rows)
                                .extracting(EndpointSecurity.Row::getScopeKind, EndpointSecurity.Row::getRoles)
                                .containsExactly(tuple("method", "CLERK"), tuple("class", "ROLE_STAFF"))),
                srcMainJava(java(
                        """
                        package com.example.orders;

                        import org.springframework.security.access.annotation.Secured;
                        import org.springframework.security.access.prepost.PreAuthorize;
                        import org.springframework.web.bind.annotation.*;

                        @RestController
                        @Secured("ROLE_STAFF")
                        public class RefundController {
                            static class RefundRequest {
                            }

                            @PostMapping("/refunds")
                            @PreAuthorize("hasRole('CLERK')")
                            public void refund(@RequestBody RefundRequest request) {
                            }
                        }
                        """
                ))
        );
    }

    /**
     * PetsController declares no mapping annotations of its own. Its add method takes its path,
     * body type and header parameter from the PetsApi interface it implements.
     */
    @Test
    void implementationInheritsTheInterfaceContract() {
        // The id names the implementing class, not the interface, with both parameter types fully
        // qualified.
        String impl = "endpoint:com.example.pets.PetsController#add(java.lang.String,com.example.pets.PetRequest)";
        // ServiceEndpoints is checked with contains and the other tables are filtered to this id,
        // so only the implementation's rows are pinned down. The expected path joins the
        // interface's /api with /pets.
        rewriteRun(
                spec -> spec
                        .dataTable(ServiceEndpoints.Row.class, rows -> assertThat(rows).extracting(ServiceEndpoints.Row::getEntityId)
                                .contains(impl))
                        .dataTable(EndpointSchemas.Row.class, rows -> assertThat(rows)
                                .filteredOn(r -> impl.equals(r.getEndpointId()))
                                .extracting(EndpointSchemas.Row::getPath, EndpointSchemas.Row::getRequestBodyFqn)
                                .containsExactly(tuple("/api/pets", "com.example.pets.PetRequest")))
                        .dataTable(EndpointParameters.Row.class, rows -> assertThat(rows)
                                .filteredOn(r -> impl.equals(r.getEndpointId()))
                                .extracting(EndpointParameters.Row::getParameterName, EndpointParameters.Row::getParameterKind)
                                .containsExactly(tuple("X-Owner", "header"))),
                srcMainJava(
                        java(
                                """
                                package com.example.pets;

                                public class PetRequest {
                                    String name;
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.pets;

                                import org.springframework.web.bind.annotation.*;

                                @RequestMapping("/api")
                                public interface PetsApi {
                                    @PostMapping("/pets")
                                    void add(@RequestHeader("X-Owner") String owner, @RequestBody PetRequest pet);
                                }
                                """
                        ),
                        java(
                                """
                                package com.example.pets;

                                import org.springframework.web.bind.annotation.RestController;

                                @RestController
                                public class PetsController implements PetsApi {
                                    @Override
                                    public void add(String owner, PetRequest pet) {
                                    }
                                }
                                """
                        )
                )
        );
    }
}
