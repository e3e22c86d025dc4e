/*
 * Scans Java classes for GraphQL handlers and records one ServiceEndpoints row for each handler
 * method. The class visit decides the framework, checking class annotations first and resolver
 * interfaces second, and stores it with any resolver operation type in two visitor fields. The
 * method visit reads those fields to decide whether a method is an endpoint. For annotation-based
 * frameworks a method needs a recognized annotation; for resolver interfaces every method
 * declaration counts. Field names come from literal annotation arguments through extractPath,
 * falling back to the method name.
 */
package io.moderne.prethink.calm;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Find GraphQL endpoints recipe.
 * <p>
 * Identifies GraphQL endpoints in classes annotated with
 * {@code @Controller} (Spring GraphQL), {@code @DgsComponent} (Netflix DGS),
 * or classes implementing graphql-java-tools resolver interfaces
 * ({@code GraphQLQueryResolver}, {@code GraphQLMutationResolver}, {@code GraphQLSubscriptionResolver}).
 * <p>
 * Supports both {@code graphql.kickstart.tools} and legacy {@code com.coxautodev.graphql.tools} packages.
 * Records discovered endpoints in the {@link ServiceEndpoints} data table.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGraphQLEndpoints extends Recipe {

    /**
     * Metadata table for storing service endpoints.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
        .withGroup("architecture");

    // Annotations for Spring GraphQL
    private static final String SPRING_CONTROLLER = "org.springframework.stereotype.Controller";
    private static final String SPRING_QUERY_MAPPING = "org.springframework.graphql.data.method.annotation.QueryMapping";
    private static final String SPRING_MUTATION_MAPPING = "org.springframework.graphql.data.method.annotation.MutationMapping";
    private static final String SPRING_SUBSCRIPTION_MAPPING = "org.springframework.graphql.data.method.annotation.SubscriptionMapping";
    /**
     * Mapped to the label "SCHEMA" in the static block, not to a query, mutation or subscription.
     */
    private static final String SPRING_SCHEMA_MAPPING = "org.springframework.graphql.data.method.annotation.SchemaMapping";
    private static final String SPRING_BATCH_MAPPING = "org.springframework.graphql.data.method.annotation.BatchMapping";

    // Annotations for Netflix DGS
    private static final String DGS_COMPONENT = "com.netflix.graphql.dgs.DgsComponent";
    private static final String DGS_QUERY = "com.netflix.graphql.dgs.DgsQuery";
    private static final String DGS_MUTATION = "com.netflix.graphql.dgs.DgsMutation";
    private static final String DGS_SUBSCRIPTION = "com.netflix.graphql.dgs.DgsSubscription";
    private static final String DGS_DATA = "com.netflix.graphql.dgs.DgsData";

    // Interfaces for GraphQL Java (graphql-java-tools) — both old and new packages
    private static final String GRAPHQL_QUERY_RESOLVER = "graphql.kickstart.tools.GraphQLQueryResolver";
    private static final String GRAPHQL_MUTATION_RESOLVER = "graphql.kickstart.tools.GraphQLMutationResolver";
    private static final String GRAPHQL_SUBSCRIPTION_RESOLVER = "graphql.kickstart.tools.GraphQLSubscriptionResolver";
    private static final String LEGACY_QUERY_RESOLVER = "com.coxautodev.graphql.tools.GraphQLQueryResolver";
    private static final String LEGACY_MUTATION_RESOLVER = "com.coxautodev.graphql.tools.GraphQLMutationResolver";
    private static final String LEGACY_SUBSCRIPTION_RESOLVER = "com.coxautodev.graphql.tools.GraphQLSubscriptionResolver";

    /**
     * Keys are exact annotation type names and values are operation labels; a lookup miss means
     * the annotation is not an endpoint marker.
     */
    private static final Map<String, String> SPRING_GRAPHQL_ANNOTATIONS = new HashMap<>();
    private static final Map<String, String> DGS_ANNOTATIONS = new HashMap<>();

    static {
        // Spring GraphQL
        SPRING_GRAPHQL_ANNOTATIONS.put(SPRING_QUERY_MAPPING, "QUERY");
        SPRING_GRAPHQL_ANNOTATIONS.put(SPRING_MUTATION_MAPPING, "MUTATION");
        SPRING_GRAPHQL_ANNOTATIONS.put(SPRING_SUBSCRIPTION_MAPPING, "SUBSCRIPTION");
        SPRING_GRAPHQL_ANNOTATIONS.put(SPRING_SCHEMA_MAPPING, "SCHEMA");
        // Batch mappings share the "QUERY" label with @QueryMapping, so the recorded rows cannot
        // tell the two apart.
        SPRING_GRAPHQL_ANNOTATIONS.put(SPRING_BATCH_MAPPING, "QUERY");

        // Netflix DGS
        DGS_ANNOTATIONS.put(DGS_QUERY, "QUERY");
        DGS_ANNOTATIONS.put(DGS_MUTATION, "MUTATION");
        DGS_ANNOTATIONS.put(DGS_SUBSCRIPTION, "SUBSCRIPTION");
        // @DgsData is always labelled "QUERY", whatever parent type it names.
        DGS_ANNOTATIONS.put(DGS_DATA, "QUERY");
    }

    String displayName = "Find GraphQL endpoints";

    String description = "Identify GraphQL endpoints exposed by the application. " +
               "Supports Spring GraphQL, Netflix DGS, and GraphQL Java (graphql-java-tools).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            private @Nullable String framework;
            private @Nullable String resolverType;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Classes without resolved type information are skipped without descending, so
                // their members and nested classes are never visited and the shared fields stay
                // untouched.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // These fields carry state from the class into visitMethodDeclaration, so they are
                // cleared for every class; otherwise one class's framework would leak into the
                // next. The enclosing class's values are restored on the way out, so its methods
                // after a nested class keep them.
                @Nullable String outerFramework = framework;
                @Nullable String outerResolverType = resolverType;
                framework = null;
                resolverType = null;

                // Check for framework-specific class markers
                boolean hasSpringController = false;
                boolean hasDgsComponent = false;
                // Both markers are gathered in one pass; if a class carries both, the check below
                // gives Spring GraphQL priority.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();
                    if (SPRING_CONTROLLER.equals(annoFqn)) {
                        hasSpringController = true;
                    }
                    if (DGS_COMPONENT.equals(annoFqn)) {
                        hasDgsComponent = true;
                    }
                }

                if (hasSpringController) {
                    framework = "Spring GraphQL";
                } else if (hasDgsComponent) {
                    framework = "Netflix DGS";
                }

                // Check for graphql-java-tools resolver interfaces
                if (framework == null && classDecl.getType().getInterfaces() != null) {
                    // The loop does not break, so the last matching interface sets resolverType
                    // for the whole class; a class implementing both the query and mutation
                    // resolvers, in that order, labels every method "MUTATION".
                    for (JavaType.FullyQualified iface : classDecl.getType().getInterfaces()) {
                        String ifaceFqn = iface.getFullyQualifiedName();
                        if (GRAPHQL_QUERY_RESOLVER.equals(ifaceFqn) || LEGACY_QUERY_RESOLVER.equals(ifaceFqn)) {
                            framework = "GraphQL Java";
                            resolverType = "QUERY";
                        } else if (GRAPHQL_MUTATION_RESOLVER.equals(ifaceFqn) || LEGACY_MUTATION_RESOLVER.equals(ifaceFqn)) {
                            framework = "GraphQL Java";
                            resolverType = "MUTATION";
                        } else if (GRAPHQL_SUBSCRIPTION_RESOLVER.equals(ifaceFqn) || LEGACY_SUBSCRIPTION_RESOLVER.equals(ifaceFqn)) {
                            framework = "GraphQL Java";
                            resolverType = "SUBSCRIPTION";
                        }
                    }
                }

                // Without a recognized framework the class is returned before super is called, so
                // its methods and nested classes are not visited at all.
                if (framework == null) {
                    framework = outerFramework;
                    resolverType = outerResolverType;
                    return classDecl;
                }

                // Descending here is what triggers visitMethodDeclaration for the members, which
                // reads the framework and resolverType set above.
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                framework = outerFramework;
                resolverType = outerResolverType;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods outside a recognized class see a null framework, and methods whose type
                // could not be resolved are skipped, because the declaring type and signature
                // below come from getMethodType.
                if (framework != null && method.getMethodType() != null) {
                    String operationType = null;
                    String fieldName = null;

                    if ("GraphQL Java".equals(framework)) {
                        // For graphql-java-tools, every method on a resolver class is an endpoint
                        operationType = resolverType;
                        // resolverType is non-null here, because the framework becomes "GraphQL
                        // Java" only together with a resolver type; constructors are method
                        // declarations too and are recorded the same way.
                        fieldName = method.getSimpleName();
                    } else {
                        // Both the Spring and DGS tables are consulted whatever the class
                        // framework, and the loop does not break, so with several recognized
                        // annotations the last one wins.
                        for (J.Annotation annotation : method.getLeadingAnnotations()) {
                            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                            if (annoType == null) {
                                continue;
                            }

                            String annoFqn = annoType.getFullyQualifiedName();

                            String springOp = SPRING_GRAPHQL_ANNOTATIONS.get(annoFqn);
                            if (springOp != null) {
                                operationType = springOp;
                                // A null result means no usable name in the arguments; for example
                                // a bare @QueryMapping on a method named books records field
                                // "books".
                                fieldName = extractPath(annotation);
                                if (fieldName == null) {
                                    fieldName = method.getSimpleName();
                                }
                            }

                            String dgsOp = DGS_ANNOTATIONS.get(annoFqn);
                            if (dgsOp != null) {
                                operationType = dgsOp;
                                fieldName = extractPath(annotation);
                                if (fieldName == null) {
                                    fieldName = method.getSimpleName();
                                }
                            }
                        }
                    }

                    if (operationType != null) {
                        String className = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                        // The cursor of a normal traversal always reaches the enclosing source
                        // file; the call throws if none is found.
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        String methodSignature = method.getMethodType().toString();
                        // Built from the method name rather than the field name; for class
                        // com.example.BookController, operation QUERY and method books this gives
                        // "endpoint:com.example.BookController#QUERY:books", so overloads of one
                        // method share an id.
                        String entityId = "endpoint:" + className + "#" + operationType + ":" + method.getSimpleName();

                        // url and httpMethod are null because these rows describe GraphQL
                        // operations, not HTTP routes.
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            entityId,
                            sourcePath,
                            className,
                            method.getSimpleName(),
                            operationType,
                            fieldName,
                            null, // url
                            null, // httpMethod
                            framework,
                            methodSignature
                        ));
                    }

                    // super is not called, so classes declared inside method bodies are not
                    // visited; the tree itself is never changed.
                    return method;
                }
                return method;
            }

            // Scans the arguments in order and returns on the first positional literal or the
            // first value, name or field assignment. For example @DgsQuery(field = "shows") gives
            // "shows" and @QueryMapping("books") gives "books".
            private @Nullable String extractPath(J.Annotation annotation) {
                if (annotation.getArguments() == null) {
                    return null;
                }

                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        // Returns even when the literal holds null, so later arguments are not
                        // examined.
                        return value != null ? value.toString() : null;
                    } else if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // A non-identifier left side becomes the empty string, which matches none
                        // of the accepted attribute names below.
                        String name = assignment.getVariable() instanceof J.Identifier
                            ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                            : "";
                        // Only "value", "name" (as on @QueryMapping) and "field" name the GraphQL
                        // field, and other attributes are passed over. For example, @SchemaMapping(typeName = "Book", field =
                        // "author") gives "author".
                        if ("value".equals(name) || "name".equals(name) || "field".equals(name)) {
                            // Returns at once even if the value is not a literal, so a constant
                            // reference yields null and the caller falls back to the method name.
                            return extractLiteralValue(assignment.getAssignment());
                        }
                    }
                }
                return null;
            }

            // Only a literal gives a value; constant references, concatenations and other
            // expressions give null.
            private @Nullable String extractLiteralValue(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value != null ? value.toString() : null;
                }
                return null;
            }
        };
    }
}
