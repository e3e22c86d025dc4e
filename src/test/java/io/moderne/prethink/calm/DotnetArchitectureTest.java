/*
 * Runs eighteen .NET recipes as one composite job over a small web service and checks only how
 * many rows each data table ends up with. The fixture is a project file carrying a web-SDK
 * MSBuildProject marker, an appsettings.json with a Kestrel URL, and two C# sources built by
 * CSharpTrees.cs, each with its own stubs. The rows come back keyed by full table name, are
 * shortened to simple names, and the run's own statistics table is dropped before an exact map
 * comparison. A wrong count, a missing table or an extra table fails the test.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.quality.FindDotnetErrorPatterns;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.openrewrite.csharp.marker.MSBuildProject;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.csproj;
import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.json;
import static io.moderne.prethink.calm.CSharpTrees.tables;
import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.Tree.randomId;

/**
 * .NET architecture and contracts on a small ASP.NET Core service, the recipes in
 * the starters' order; each recipe's rules are tested in its own test.
 */
class DotnetArchitectureTest {

    /**
     * Each cs call parses on its own, so the stubs a source needs are passed with that source.
     * OrderService is declared inside Program.cs because a type declared in Orders.cs would be
     * unknown there, and AddScoped<OrderService> would not resolve.
     */
    @Test
    void discoversTheArchitectureOfAnAspNetCoreService() {
        // job wraps the recipes in a CompositeRecipe that runs them in the listed order. tables
        // runs it and throws an AssertionError for the first error any visit records, so a recipe
        // that fails on this input fails here rather than only writing fewer rows.
        Map<String, List<Object>> tables = tables(job(new FindDotnetProjectMetadata(), new FindAspNetCoreEndpoints(),
                        new FindDotnetGraphQLEndpoints(), new FindDotnetGrpcServices(), new FindSignalRHubs(),
                        new FindEntityFrameworkConnections(), new FindDotnetHttpClients(), new FindDotnetMessagingConnections(),
                        new FindDotnetDataAssets(), new FindDotnetScheduledTasks(), new FindDotnetServerConfiguration(),
                        new FindDotnetSecurityConfiguration(), new FindDotnetServiceComponents(), new FindDotnetEndpointSecurity(),
                        new FindDotnetEndpointContracts(), new FindDotnetDtoFieldSchemas(), new FindDotnetExceptionHandlers(),
                        new FindDotnetErrorPatterns()),
                csproj("src/Shop.Api/Shop.Api.csproj", "<Project Sdk=\"Microsoft.NET.Sdk.Web\"/>", new MSBuildProject(randomId(),
                        "Microsoft.NET.Sdk.Web", null, Collections.emptyList(), List.of(new MSBuildProject.TargetFramework(
                        "net8.0", Collections.emptyList(), Collections.emptyList(), Collections.emptyList())))),
                json("src/Shop.Api/appsettings.json", "{\"Kestrel\": {\"Endpoints\": {\"Http\": {\"Url\": \"http://localhost:5000\"}}}}"),
                cs("src/Shop.Api/Program.cs", """
                        package Shop.Api;
                        import Microsoft.AspNetCore.Builder.WebApplication;
                        import Microsoft.Extensions.DependencyInjection.IServiceCollection;
                        import Microsoft.Extensions.DependencyInjection.ServiceCollectionServiceExtensions;
                        class Program {
                            void Configure(WebApplication app, IServiceCollection services) {
                                ServiceCollectionServiceExtensions.<OrderService>AddScoped(services);
                                ServiceCollectionServiceExtensions.AddJwtBearer(services);
                                app.MapGet("/health", () -> "ok");
                            }
                        }
                        class OrderService { }
                        """,
                        "package Microsoft.AspNetCore.Builder; public class WebApplication { " +
                        "public Object MapGet(String p, java.util.function.Supplier<Object> h) { return null; } }",
                        "package Microsoft.Extensions.DependencyInjection; public interface IServiceCollection {}",
                        "package Microsoft.Extensions.DependencyInjection; public class ServiceCollectionServiceExtensions { " +
                        "public static <T> IServiceCollection AddScoped(IServiceCollection s) { return s; } " +
                        "public static IServiceCollection AddJwtBearer(IServiceCollection s) { return s; } }"),
                cs("src/Shop.Api/Orders.cs", """
                        package Shop.Api;
                        import Microsoft.AspNetCore.Mvc.ControllerBase;
                        import Microsoft.AspNetCore.SignalR.Hub;
                        import Microsoft.EntityFrameworkCore.DbContext;
                        import Microsoft.Extensions.Hosting.BackgroundService;
                        import MassTransit.IConsumer;
                        import System.Net.Http.HttpClient;
                        @ApiController @Route("api/orders") @Authorize
                        class OrdersController extends ControllerBase {
                            @HttpPost public OrderDto Create(@FromBody OrderDto dto) {
                                try { new HttpClient(); } catch (RuntimeException e) { throw e; }
                                return dto;
                            }
                        }
                        class OrderDto { public String Name; }
                        @Table("orders") class Order { @Key public int Id; }
                        class ShopContext extends DbContext { }
                        @QueryType class Query { }
                        class OrdersHub extends Hub { }
                        class OrderConsumer implements IConsumer<OrderDto> { }
                        class Outbox extends BackgroundService { }
                        """,
                        "package Microsoft.AspNetCore.Mvc; public class ControllerBase {}",
                        "package Microsoft.AspNetCore.SignalR; public class Hub {}",
                        "package Microsoft.EntityFrameworkCore; public class DbContext {}",
                        "package Microsoft.Extensions.Hosting; public class BackgroundService {}",
                        "package MassTransit; public interface IConsumer<T> {}",
                        "package System.Net.Http; public class HttpClient {}"));
        // The rows of each recipe land in their shared tables: ServiceEndpoints holds the controller
        // action, the Minimal API route, the GraphQL type and the SignalR hub.
        Map<String, Integer> counts = new TreeMap<>();
        // The key is whatever follows the last dot:
        // org.openrewrite.prethink.table.ServiceEndpoints becomes ServiceEndpoints, and a name
        // with no dot stays whole, since lastIndexOf returns -1 and substring(0) is used. If two
        // tables from different packages share a simple name, put keeps only the later count. A
        // table that got no rows has no entry at all, because tables only creates a list when it
        // adds a row; a recipe that finds nothing here adds no key.
        tables.forEach((name, rows) -> counts.put(name.substring(name.lastIndexOf('.') + 1), rows.size()));
        // RecipeRunStats is filled by the run itself, not by the recipes under test, so it is
        // removed to keep the expected map to the recipes' own tables.
        counts.remove("RecipeRunStats");
        // isEqualTo compares map contents, so the TreeMap's ordering does not matter, but the key
        // sets must match exactly. Map.ofEntries rejects duplicate keys, so each table is listed
        // once.
        assertThat(counts).isEqualTo(Map.ofEntries(Map.entry("ProjectMetadata", 1), Map.entry("ServiceEndpoints", 4),
                Map.entry("DatabaseConnections", 2), Map.entry("ExternalServiceCalls", 1), Map.entry("MessagingConnections", 1),
                Map.entry("DataAssets", 2), Map.entry("ScheduledTasks", 1), Map.entry("ServerConfiguration", 1),
                Map.entry("SecurityConfiguration", 1), Map.entry("ServiceComponents", 1), Map.entry("EndpointSecurity", 1),
                Map.entry("EndpointSchemas", 1), Map.entry("EndpointParameters", 1), Map.entry("DtoFieldSchemas", 2),
                Map.entry("ErrorHandlingPatterns", 1)));
    }
}
