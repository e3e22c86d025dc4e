/*
 * Checks that FindDotnetGrpcServices writes ServiceEndpoints rows for gRPC service
 * implementations, interceptors and MapGrpcService registrations.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServiceEndpoints;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetGrpcServicesTest {

    @Test
    void findsServicesInterceptorsAndRegistrations() {
        // GreeterService extends the nested Greeter.GreeterBase, so its path /Greeter comes from
        // the outer generated class and not from the service's own name. LoggingInterceptor
        // extends Interceptor, which gives an INTERCEPTOR row with framework "gRPC Interceptor".
        // The MapGrpcService<GreeterService> call in Startup gives a second GreeterService row
        // with path /GreeterService, named from the type argument. As a result, one service shows
        // up under two paths. Plain has no row.
        assertThat(rows(new FindDotnetGrpcServices(), ServiceEndpoints.class, cs("src/Grpc/Greeter.cs", """
                package Shop.Grpc;
                import Grpc.Core.ServerCallContext;
                import Grpc.Core.Interceptors.Interceptor;
                import Microsoft.AspNetCore.Builder.GrpcEndpointRouteBuilderExtensions;
                class GreeterService extends Greeter.GreeterBase {
                    public Object SayHello(Object request, ServerCallContext context) { return null; }
                }
                class LoggingInterceptor extends Interceptor { }
                class Plain { }
                class Startup { void Configure() { GrpcEndpointRouteBuilderExtensions.<GreeterService>MapGrpcService(); } }
                """,
                "package Grpc.Core; public class ServerCallContext {}",
                "package Grpc.Core.Interceptors; public class Interceptor {}",
                "package Shop.Grpc; public class Greeter { public static class GreeterBase {} }",
                "package Microsoft.AspNetCore.Builder; public class GrpcEndpointRouteBuilderExtensions { " +
                "public static <T> Object MapGrpcService() { return null; } }"))
        ).extracting(r -> r.getHttpMethod() + " " + r.getPath() + " " + r.getServiceClass() + " " + r.getFramework())
                .containsExactly(
                        "POST /Greeter Shop.Grpc.GreeterService gRPC",
                        "INTERCEPTOR /LoggingInterceptor Shop.Grpc.LoggingInterceptor gRPC Interceptor",
                        "POST /GreeterService Shop.Grpc.GreeterService gRPC");
    }
}
