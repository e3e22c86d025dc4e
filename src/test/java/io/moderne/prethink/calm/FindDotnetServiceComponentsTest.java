/*
 * Checks that FindDotnetServiceComponents writes one ServiceComponents row per
 * dependency-injection registration, with the registered class and its lifetime.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServiceComponents;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetServiceComponentsTest {

    @Test
    void findsDependencyInjectionRegistrations() {
        // AddScoped<OrderService>(services) takes the class from its type argument and gives
        // lifetime Scoped. AddSingleton(services, new Clock()) has no type argument, so the class
        // comes from the instance argument, which resolves through the Clock stub, and the
        // lifetime is Singleton. Describe, on the same extensions class, gives no row.
        assertThat(rows(new FindDotnetServiceComponents(), ServiceComponents.class, cs("src/Api/Program.cs", """
                package Shop.Api;
                import Microsoft.Extensions.DependencyInjection.IServiceCollection;
                import Microsoft.Extensions.DependencyInjection.ServiceCollectionServiceExtensions;
                class OrderService { }
                class Program {
                    void Configure(IServiceCollection services) {
                        ServiceCollectionServiceExtensions.<OrderService>AddScoped(services);
                        ServiceCollectionServiceExtensions.AddSingleton(services, new Clock());
                        ServiceCollectionServiceExtensions.Describe(services);
                    }
                }
                """,
                "package Microsoft.Extensions.DependencyInjection; public interface IServiceCollection {}",
                "package Shop.Api; public class Clock {}",
                "package Microsoft.Extensions.DependencyInjection; public class ServiceCollectionServiceExtensions { " +
                "public static <T> IServiceCollection AddScoped(IServiceCollection s) { return s; } " +
                "public static IServiceCollection AddSingleton(IServiceCollection s, Shop.Api.Clock c) { return s; } " +
                "public static void Describe(IServiceCollection s) {} }"))
        ).extracting(r -> r.getClassFqn() + " " + r.getComponentType())
                .containsExactly("Shop.Api.OrderService Scoped", "Shop.Api.Clock Singleton");
    }
}
