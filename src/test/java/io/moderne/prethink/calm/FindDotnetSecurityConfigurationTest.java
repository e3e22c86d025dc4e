/*
 * Checks that FindDotnetSecurityConfiguration writes SecurityConfiguration rows for calls that
 * register authentication, CORS and HTTPS redirection. The rows follow the order of the calls.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.SecurityConfiguration;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetSecurityConfigurationTest {

    @Test
    void findsAuthenticationCorsAndTransportSecurityRegistrations() {
        // AddJwtBearer on AuthenticationServiceCollectionExtensions gives an authentication row
        // with auth method JWT. Local.AddJwtBearer has the same name but a different declaring
        // type, so it gives no row. UseHttpsRedirection and UseCors on WebApplication give
        // transport-security and cors rows, both with auth method null.
        assertThat(rows(new FindDotnetSecurityConfiguration(), SecurityConfiguration.class, cs("src/Api/Program.cs", """
                package Shop.Api;
                import Microsoft.Extensions.DependencyInjection.AuthenticationServiceCollectionExtensions;
                import Microsoft.AspNetCore.Builder.WebApplication;
                import Shop.Api.Local;
                class Program {
                    void Configure(WebApplication app) {
                        AuthenticationServiceCollectionExtensions.AddJwtBearer();
                        app.UseHttpsRedirection();
                        app.UseCors();
                        Local.AddJwtBearer();
                    }
                }
                """,
                "package Microsoft.Extensions.DependencyInjection; public class AuthenticationServiceCollectionExtensions { " +
                "public static void AddJwtBearer() {} }",
                "package Microsoft.AspNetCore.Builder; public class WebApplication { public void UseHttpsRedirection() {} public void UseCors() {} }",
                "package Shop.Api; public class Local { public static void AddJwtBearer() {} }"))
        ).extracting(r -> r.getConfigurationType() + " " + r.getAuthMethod() + " " + r.getDescription())
                .containsExactly(
                        "authentication JWT JwtBearer authentication scheme",
                        "transport-security null HTTPS redirection enabled",
                        "cors null UseCors configuration");
    }
}
