/*
 * Scans C# class declarations for GraphQL operation types and records each match as a row in the
 * ServiceEndpoints table, grouped under "architecture". Each class reaches the visitor together
 * with its attributes. A HotChocolate row comes from the first matching operation attribute, and a
 * GraphQL.NET row comes from the nearest ancestor in the known base set. One class can yield both
 * rows, and both share the id "graphql:" plus the class name.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

@EqualsAndHashCode(callSuper = false)
@Value
public class FindDotnetGraphQLEndpoints extends Recipe {

    /**
     * Marked transient, so Lombok's generated equals and hashCode leave this table writer out of
     * the comparison.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    private static final String FRAMEWORK_HC = "HotChocolate";
    private static final String FRAMEWORK_GQL = "GraphQL.NET";

    /**
     * These are full attribute type names. The row's kind label is cut out of whichever one
     * matches.
     */
    private static final Set<String> HC_OPERATION_ATTRS = new HashSet<>(Arrays.asList(
            "HotChocolate.Types.QueryTypeAttribute",
            "HotChocolate.Types.MutationTypeAttribute",
            "HotChocolate.Types.SubscriptionTypeAttribute",
            "HotChocolate.Types.ExtendObjectTypeAttribute"
    ));

    /**
     * These are compared against every ancestor in the superclass chain, not just the direct
     * supertype.
     */
    private static final Set<String> GQL_NET_BASES = new HashSet<>(Arrays.asList(
            "GraphQL.Types.ObjectGraphType",
            "GraphQL.Types.RootGraphType",
            "GraphQL.Types.Schema"
    ));

    String displayName = "Find .NET GraphQL endpoints";

    String description = "Detect HotChocolate query/mutation/subscription types and GraphQL.NET schema types in .NET projects.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                              List<J.Annotation> attributes,
                                                              ExecutionContext ctx) {
                // Classes without type attribution get no row, but the super call still visits
                // their members and nested classes.
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                String classFqn = type.getFullyQualifiedName();

                // HotChocolate comes via attributes.
                String hcKind = null;
                // Only the first matching attribute counts, so a class carrying two operation
                // attributes gets a single HotChocolate row.
                for (J.Annotation a : attributes) {
                    String typeFqn = CSharpAttributes.fqn(a);
                    if (HC_OPERATION_ATTRS.contains(typeFqn)) {
                        // e.g., "QueryType"
                        hcKind = typeFqn.substring("HotChocolate.Types.".length())
                                .replace("Attribute", "");
                        break;
                    }
                }
                if (hcKind != null) {
                    // Both GraphQL row kinds use a fixed POST to /graphql. Here the last column
                    // repeats the class name.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            "graphql:" + classFqn,
                            sourcePath(),
                            classFqn,
                            null,
                            "POST",
                            "/graphql",
                            null,
                            null,
                            "HotChocolate " + hcKind,
                            classFqn
                    ));
                }

                // GraphQL.NET comes via base types.
                for (JavaType.FullyQualified sup = type.getSupertype(); sup != null; sup = sup.getSupertype()) {
                    // Walks upward until it finds a base named in GQL_NET_BASES or the chain ends.
                    if (GQL_NET_BASES.contains(sup.getFullyQualifiedName())) {
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                "graphql:" + classFqn,
                                sourcePath(),
                                classFqn,
                                null,
                                "POST",
                                "/graphql",
                                null,
                                null,
                                "GraphQL.NET",
                                sup.getFullyQualifiedName()
                        ));
                        // Stops at the nearest matching ancestor, so deeper matching bases are not
                        // also recorded.
                        break;
                    }
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }
        };
    }
}
