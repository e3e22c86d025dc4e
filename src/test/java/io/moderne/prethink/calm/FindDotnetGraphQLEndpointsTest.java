/*
 * Checks that FindDotnetGraphQLEndpoints writes ServiceEndpoints rows for GraphQL operation types.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ServiceEndpoints;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetGraphQLEndpointsTest {

    @Test
    void findsHotChocolateOperationTypesAndGraphQLNetTypes() {
        // Query and Mutation carry QueryType and MutationType, so they are reported as
        // HotChocolate with the attribute name in the framework. OrderType extends the stubbed
        // ObjectGraphType, so it is reported as GraphQL.NET. Every row has path /graphql. Plain,
        // with neither marker, has no row.
        assertThat(rows(new FindDotnetGraphQLEndpoints(), ServiceEndpoints.class, cs("src/Graph/Schema.cs", """
                package Shop.Graph;
                import GraphQL.Types.ObjectGraphType;
                @QueryType class Query { }
                @MutationType class Mutation { }
                class OrderType extends ObjectGraphType<Object> { }
                class Plain { }
                """, "package GraphQL.Types; public class ObjectGraphType<T> {}"))
        ).extracting(r -> r.getServiceClass() + " " + r.getPath() + " " + r.getFramework())
                .containsExactly(
                        "Shop.Graph.Query /graphql HotChocolate QueryType",
                        "Shop.Graph.Mutation /graphql HotChocolate MutationType",
                        "Shop.Graph.OrderType /graphql GraphQL.NET");
    }
}
