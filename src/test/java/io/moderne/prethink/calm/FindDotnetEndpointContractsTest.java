/*
 * Runs FindDotnetEndpointContracts twice over the shared ORDERS source. One test reads
 * EndpointSchemas rows, which hold the request and response bodies of each action. The other reads
 * EndpointParameters rows, which hold the bound parameters. Only OrdersController, which extends
 * ControllerBase, yields rows. Helper has no HTTP attribute and gets no row, and neither does
 * Plain's HttpGet method.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointParameters;
import io.moderne.prethink.table.EndpointSchemas;

import org.junit.jupiter.api.Test;
import org.openrewrite.csharp.tree.Cs;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetEndpointContractsTest {

    /**
     * The stub sources for ControllerBase, ActionResult, Task and List let those types resolve, so
     * wrapper types can be seen through. The class-level Route "api/orders" is the prefix for
     * every action path.
     */
    private static final Cs.CompilationUnit ORDERS = cs("src/Api/OrdersController.cs", """
            package Shop.Api;
            import Microsoft.AspNetCore.Mvc.ControllerBase;
            import Microsoft.AspNetCore.Mvc.ActionResult;
            import System.Threading.Tasks.Task;
            import System.Collections.Generic.List;
            class OrderDto { }
            @Route("api/orders") class OrdersController extends ControllerBase {
                @HttpGet("{id}") public Task<ActionResult<OrderDto>> Get(@FromRoute int id) { return null; }
                @HttpPost @ProducesResponseType(400)
                public ActionResult<OrderDto> Create(@FromBody OrderDto dto, @FromServices Object clock, @FromQuery("dry_run") boolean dryRun) { return null; }
                @HttpGet public List<OrderDto> All() { return null; }
                @HttpGet @Route("{id}/copy") public OrderDto Copy() { return null; }
                @Route("{id}/cancel") @HttpPost public OrderDto Cancel() { return null; }
                public void Helper() { }
            }
            class Plain { @HttpGet public OrderDto Get() { return null; } }
            """,
            "package Microsoft.AspNetCore.Mvc; public class ControllerBase {}",
            "package Microsoft.AspNetCore.Mvc; public class ActionResult<T> {}",
            "package System.Threading.Tasks; public class Task<T> {}",
            "package System.Collections.Generic; public class List<T> {}");

    @Test
    void findsRequestAndResponseBodiesOfControllerActions() {
        // Get returns Task<ActionResult<OrderDto>>, which unwraps to OrderDto with status 200 for
        // GET. Create, a POST, gets 201 from its return type and a second row for 400 from
        // ProducesResponseType, sourced "[ProducesResponseType]". Its request body comes from the
        // FromBody parameter. List<OrderDto> sets collection=true. A method Route joins the class
        // route whether it comes before or after the HTTP attribute, as Copy and Cancel show. Rows
        // follow declaration order.
        assertThat(rows(new FindDotnetEndpointContracts(), EndpointSchemas.class, ORDERS))
                .extracting(r -> r.getHttpMethod() + " " + r.getPath() + " " + r.getRequestBodyFqn() + " -> " +
                                 r.getResponseStatus() + " " + r.getResponseBodyFqn() + " collection=" +
                                 r.isResponseIsCollection() + " " + r.getResponseSource())
                .containsExactly(
                        "GET /api/orders/{id} null -> 200 Shop.Api.OrderDto collection=false return-type",
                        "POST /api/orders Shop.Api.OrderDto -> 201 Shop.Api.OrderDto collection=false return-type",
                        "POST /api/orders Shop.Api.OrderDto -> 400 Shop.Api.OrderDto collection=false [ProducesResponseType]",
                        "GET /api/orders null -> 200 Shop.Api.OrderDto collection=true return-type",
                        "GET /api/orders/{id}/copy null -> 200 Shop.Api.OrderDto collection=false return-type",
                        "POST /api/orders/{id}/cancel null -> 201 Shop.Api.OrderDto collection=false return-type");
    }

    @Test
    void findsBoundParametersButNotServices() {
        // The endpoint id is "endpoint:" plus the class FQN, "#", the method name and its
        // comma-separated parameter types, so Object appears as java.lang.Object. The FromServices
        // parameter clock gets no row. FromQuery("dry_run") takes its name from the attribute
        // argument, not the parameter name dryRun. int and boolean report typeFqn null. Only the
        // body parameter is required=true.
        assertThat(rows(new FindDotnetEndpointContracts(), EndpointParameters.class, ORDERS))
                .extracting(r -> r.getEndpointId() + " " + r.getParameterKind() + " " + r.getParameterName() + " " +
                                 r.getTypeFqn() + " required=" + r.isRequired())
                .containsExactly(
                        "endpoint:Shop.Api.OrdersController#Get(int) path id null required=false",
                        "endpoint:Shop.Api.OrdersController#Create(Shop.Api.OrderDto,java.lang.Object,boolean) body dto Shop.Api.OrderDto required=true",
                        "endpoint:Shop.Api.OrdersController#Create(Shop.Api.OrderDto,java.lang.Object,boolean) query dry_run null required=false");
    }
}
