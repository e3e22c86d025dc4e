/*
 * Checks that FindDotnetHttpClients writes ExternalServiceCalls rows for five kinds of outbound
 * HTTP client. The client kinds are Refit, HttpClient, RestSharp, IHttpClientFactory and
 * typed-client registration. Each row carries the class that holds the client.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ExternalServiceCalls;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetHttpClientsTest {

    @Test
    void findsRefitHttpClientRestSharpFactoryAndTypedClients() {
        // What the baseUrl column holds differs by kind. For Refit it holds the route template of
        // the Get attribute, and the interface is the source class. A bare new HttpClient() has no
        // URL, so it holds the type FQN. new RestClient takes its string argument.
        // CreateClient("github") gives the client name. AddHttpClient<Clients> gives the type
        // argument. The last four rows all have Clients, the class containing the calls, as source
        // class, and rows follow source order.
        assertThat(rows(new FindDotnetHttpClients(), ExternalServiceCalls.class, cs("src/Clients/GitHub.cs", """
                package Shop.Clients;
                import System.Net.Http.HttpClient;
                import System.Net.Http.IHttpClientFactory;
                import RestSharp.RestClient;
                import Microsoft.Extensions.DependencyInjection.IServiceCollection;
                import Microsoft.Extensions.DependencyInjection.HttpClientFactoryServiceCollectionExtensions;
                interface IGitHubApi { @Get("/users/{user}") Object GetUser(String user); }
                class Clients {
                    void Use(IHttpClientFactory factory) {
                        new HttpClient();
                        new RestClient("https://api.example.com");
                        factory.CreateClient("github");
                    }
                    void Register(IServiceCollection services) {
                        HttpClientFactoryServiceCollectionExtensions.<Clients>AddHttpClient(services);
                    }
                }
                """,
                "package System.Net.Http; public class HttpClient {}",
                "package System.Net.Http; public interface IHttpClientFactory { HttpClient CreateClient(String name); }",
                "package RestSharp; public class RestClient { public RestClient(String baseUrl) {} }",
                "package Microsoft.Extensions.DependencyInjection; public interface IServiceCollection {}",
                "package Microsoft.Extensions.DependencyInjection; public class HttpClientFactoryServiceCollectionExtensions { " +
                "public static <T> Object AddHttpClient(IServiceCollection s) { return null; } }"))
        ).extracting(r -> r.getClientType() + " " + r.getBaseUrl() + " " + r.getSourceClass())
                .containsExactly(
                        "Refit /users/{user} Shop.Clients.IGitHubApi",
                        "HttpClient System.Net.Http.HttpClient Shop.Clients.Clients",
                        "RestSharp https://api.example.com Shop.Clients.Clients",
                        "HttpClientFactory github Shop.Clients.Clients",
                        "TypedHttpClient Shop.Clients.Clients Shop.Clients.Clients");
    }
}
