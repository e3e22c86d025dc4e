/*
 * Checks the SignalR hub recipe on one C# file that uses stub Hub and
 * HubEndpointRouteBuilderExtensions types, reading the path, method name and framework of each
 * ServiceEndpoints row in order.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServiceEndpoints;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindSignalRHubsTest {

    @Test
    void findsHubsTheirPublicMethodsAndMapHub() {
        // ChatHub extends Hub, so it gives a hub row at /ChatHub whose framework column notes its
        // [Authorize] attribute. Then each public method gives a row: Send under its own name, and
        // JoinGroup under the name from HubMethodName. The private Log gives none, and the MapHub
        // call adds a row for its literal route /chat.
        assertThat(rows(new FindSignalRHubs(), ServiceEndpoints.class, cs("src/Hubs/ChatHub.cs", """
                package Shop.Hubs;
                import Microsoft.AspNetCore.SignalR.Hub;
                import Microsoft.AspNetCore.Builder.HubEndpointRouteBuilderExtensions;
                @Authorize class ChatHub extends Hub {
                    public void Send(String message) { }
                    @HubMethodName("join") public void JoinGroup(String group) { }
                    private void Log() { }
                }
                class Startup { void Configure() { HubEndpointRouteBuilderExtensions.MapHub("/chat"); } }
                """,
                "package Microsoft.AspNetCore.SignalR; public class Hub {}",
                "package Microsoft.AspNetCore.Builder; public class HubEndpointRouteBuilderExtensions { " +
                "public static Object MapHub(String pattern) { return null; } }"))
        ).extracting(r -> r.getPath() + " " + r.getMethodName() + " " + r.getFramework())
                .containsExactly(
                        "/ChatHub null SignalR [Authorize]",
                        "/ChatHub/Send Send SignalR",
                        "/ChatHub/join JoinGroup SignalR",
                        "/chat MapHub SignalR");
    }
}
