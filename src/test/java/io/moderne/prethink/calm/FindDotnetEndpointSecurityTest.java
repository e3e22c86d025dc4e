/*
 * Checks that FindDotnetEndpointSecurity writes EndpointSecurity rows for each endpoint from
 * class-level and method-level Authorize and AllowAnonymous attributes.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointSecurity;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetEndpointSecurityTest {

    @Test
    void findsClassAndMethodAuthorizationOfEachEndpoint() {
        // The Roles value "Admin, Ops" is split at the comma and trimmed, giving one class-scope
        // role row per role. These rows repeat for each method of AdminController. Ping keeps its
        // class rows and adds a method-scope "permitted" row from AllowAnonymous. The positional
        // Authorize("AdminOnly") counts as a policy, and its expression is written as
        // Policy="AdminOnly". AuthenticationSchemes stays in Get's expression but adds no row.
        // Open has no attribute, so it has no row.
        assertThat(rows(new FindDotnetEndpointSecurity(), EndpointSecurity.class, cs("src/Api/Controllers.cs", """
                package Shop.Api;
                @Authorize(Roles = "Admin, Ops") class AdminController {
                    public Object List() { return null; }
                    @AllowAnonymous public Object Ping() { return null; }
                }
                class OrdersController {
                    @Authorize("AdminOnly") public Object Delete() { return null; }
                    @Authorize(Policy = "Reader", AuthenticationSchemes = "Bearer") public Object Get() { return null; }
                    public Object Open() { return null; }
                }
                """))
        ).extracting(r -> r.getEndpointId() + " " + r.getScopeKind() + " " + r.getSchemeType() + " " + r.getRoles() + " " +
                          r.getScopes() + " " + r.getExpression())
                .containsExactly(
                        "endpoint:Shop.Api.AdminController#List() class role Admin null [Authorize(Roles=\"Admin, Ops\")]",
                        "endpoint:Shop.Api.AdminController#List() class role Ops null [Authorize(Roles=\"Admin, Ops\")]",
                        "endpoint:Shop.Api.AdminController#Ping() class role Admin null [Authorize(Roles=\"Admin, Ops\")]",
                        "endpoint:Shop.Api.AdminController#Ping() class role Ops null [Authorize(Roles=\"Admin, Ops\")]",
                        "endpoint:Shop.Api.AdminController#Ping() method permitted null null [AllowAnonymous]",
                        "endpoint:Shop.Api.OrdersController#Delete() method policy null AdminOnly [Authorize(Policy=\"AdminOnly\")]",
                        "endpoint:Shop.Api.OrdersController#Get() method policy null Reader " +
                        "[Authorize(Policy=\"Reader\", AuthenticationSchemes=\"Bearer\")]");
    }
}
