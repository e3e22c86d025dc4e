/*
 * Parses one C# source holding two attribute-routed controllers and a Minimal API program. It then
 * checks, in order, each ServiceEndpoints row as HTTP method, path, method name, produces and
 * framework. The stubs give MapGroup a RouteGroupBuilder return type so that the chained MapGroup
 * and MapPost calls resolve.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServiceEndpoints;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindAspNetCoreEndpointsTest {

    @Test
    void findsVersionedControllerActionsAndMinimalApiRoutes() {
        // Expected rows, traced: [controller] becomes the class name without "Controller", giving
        // /api/Orders. An action's Route is appended whether it comes before or after the verb
        // attribute (Cancel). The class-level Produces applies unless the action sets its own
        // (Create gets text/xml). NonAction drops Helper, and Plain, with neither a verb nor a
        // Route, gives no row. A Route alone gives ANY. ApiVersion("2.0") puts /v2.0 first.
        // Chained groups join "/api", "v2" and "/orders" into /api/v2/orders, and lambda handlers
        // are named <lambda>.
        assertThat(rows(new FindAspNetCoreEndpoints(), ServiceEndpoints.class, cs("src/Api/Orders.cs", """
                package Shop.Api;
                import Microsoft.AspNetCore.Mvc.ControllerBase;
                import Microsoft.AspNetCore.Builder.WebApplication;
                @ApiController @Route("api/[controller]") @Produces("application/json")
                public class OrdersController extends ControllerBase {
                    @HttpGet("{id}") public Object Get(int id) { return null; }
                    @HttpPost @Produces("text/xml") public Object Create() { return null; }
                    @HttpGet @Route("{id}/lines") public Object Lines(int id) { return null; }
                    @Route("{id}/cancel") @HttpPost public Object Cancel(int id) { return null; }
                    @NonAction @HttpGet public Object Helper() { return null; }
                    public Object Plain() { return null; }
                }
                @ApiController @Route("stock") @ApiVersion("2.0") class StockApi { @Route("all") public Object All() { return null; } }
                class Program {
                    void Configure(WebApplication app) {
                        app.MapGet("/health", () -> "ok");
                        app.MapGroup("/api").MapGroup("v2").MapPost("/orders", () -> null);
                    }
                }
                """,
                "package Microsoft.AspNetCore.Mvc; public class ControllerBase {}",
                "package Microsoft.AspNetCore.Builder; public class WebApplication { " +
                "public Microsoft.AspNetCore.Routing.RouteGroupBuilder MapGroup(String p) { return null; } " +
                "public Object MapGet(String p, java.util.function.Supplier<Object> h) { return null; } }",
                "package Microsoft.AspNetCore.Routing; public class RouteGroupBuilder { " +
                "public RouteGroupBuilder MapGroup(String p) { return null; } " +
                "public Object MapPost(String p, java.util.function.Supplier<Object> h) { return null; } }"))
        ).extracting(r -> r.getHttpMethod() + " " + r.getPath() + " " + r.getMethodName() + " " + r.getProduces() + " " + r.getFramework())
                .containsExactly(
                        "GET /api/Orders/{id} Get application/json ASP.NET Core MVC",
                        "POST /api/Orders Create text/xml ASP.NET Core MVC",
                        "GET /api/Orders/{id}/lines Lines application/json ASP.NET Core MVC",
                        "POST /api/Orders/{id}/cancel Cancel application/json ASP.NET Core MVC",
                        "ANY /v2.0/stock/all All null ASP.NET Core MVC",
                        "GET /health <lambda> null ASP.NET Core Minimal API",
                        "POST /api/v2/orders <lambda> null ASP.NET Core Minimal API");
    }
}
