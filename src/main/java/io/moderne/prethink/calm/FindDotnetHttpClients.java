/*
 * Scans C# trees for outbound HTTP client usage and writes one ExternalServiceCalls row per match.
 * Three kinds of node are checked: method declarations that carry a Refit verb attribute,
 * constructor calls of HttpClient or RestClient, and invocations on IHttpClientFactory, Flurl.Http
 * types, the AddHttpClient DI extension and Polly policy APIs. Every match compares fully
 * qualified type names and method names, so nodes without type attribution produce nothing. All
 * rows except Refit's go through emit, which builds the id from the source path, the client label
 * and the URL. Each visit method calls super so that nested nodes are still visited.
 */
package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ExternalServiceCalls;

/**
 * Detect outbound HTTP client usage in .NET services: {@code HttpClient}
 * instances, {@code IHttpClientFactory} clients, Refit interfaces, RestSharp
 * clients, Flurl and Polly resilience policies. Emits an
 * {@link ExternalServiceCalls} row per detected usage.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetHttpClients extends Recipe {
    /**
     * Output table that every visit writes to; because it is transient, Lombok leaves it out of
     * the generated equals and hashCode.
     */
    @Getter
    transient ExternalServiceCalls externalServiceCalls = new ExternalServiceCalls(this)
            .withGroup("architecture");

    String displayName = "Find .NET HTTP clients";
    String description = "Detect outbound HTTP client usage via HttpClient, IHttpClientFactory.CreateClient, Refit interfaces, RestSharp, and Flurl.";

    private static final String HTTP_CLIENT = "System.Net.Http.HttpClient";
    private static final String I_HTTP_CLIENT_FACTORY = "System.Net.Http.IHttpClientFactory";
    /**
     * Filled once in the static block below; an attribute matches only by its exact fully
     * qualified name.
     */
    private static final Set<String> REFIT_VERB_ATTRS = new HashSet<>();

    static {
        REFIT_VERB_ATTRS.add("Refit.GetAttribute");
        REFIT_VERB_ATTRS.add("Refit.PostAttribute");
        REFIT_VERB_ATTRS.add("Refit.PutAttribute");
        REFIT_VERB_ATTRS.add("Refit.DeleteAttribute");
        REFIT_VERB_ATTRS.add("Refit.PatchAttribute");
        REFIT_VERB_ATTRS.add("Refit.HeadAttribute");
        REFIT_VERB_ATTRS.add("Refit.OptionsAttribute");
    }

    private static final String RESTSHARP_CLIENT = "RestSharp.RestClient";
    private static final String FLURL_HTTP_NS = "Flurl.Http.";
    // Extension class that registers HttpClient factories with DI.
    private static final String HTTP_CLIENT_FACTORY_EXT =
            "Microsoft.Extensions.DependencyInjection.HttpClientFactoryServiceCollectionExtensions";
    // Polly policy registrations (Microsoft.Extensions.Http).
    private static final String POLLY_HTTP_EXT_PREFIX = "Microsoft.Extensions.Http.";
    // Direct Polly policy builder calls.
    private static final String POLLY_NS_PREFIX = "Polly.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // Without a method type there is no declaring class for the row id, so the method
                // is only traversed.
                if (method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                for (J.Annotation anno : attributes) {
                    String typeFqn = CSharpAttributes.fqn(anno);
                    // Attributes that resolve to no type name are skipped along with the non-Refit
                    // ones.
                    if (typeFqn == null || !REFIT_VERB_ATTRS.contains(typeFqn)) continue;
                    String declaringClass = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                    // The verb attribute's first string argument is the URL, e.g.
                    // [Get("/users/{id}")] on Api.IUsersApi.GetUser gives id
                    // "httpclient:Api.IUsersApi#GetUser" and URL "/users/{id}".
                    String url = CSharpAttributes.firstStringArg(anno);
                    externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                            "httpclient:" + declaringClass + "#" + method.getSimpleName(),
                            sourcePath(),
                            declaringClass,
                            null,
                            "Refit",
                            "HTTP",
                            url
                    ));
                    // Only the first Refit verb attribute on a method produces a row.
                    break;
                }
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(newClass.getType());
                if (type != null) {
                    String typeFqn = type.getFullyQualifiedName();
                    if (HTTP_CLIENT.equals(typeFqn)) {
                        // The type name itself is passed as the url argument, so every such
                        // construction in a file gets the id
                        // "...#HttpClient#System.Net.Http.HttpClient".
                        emit(ctx, "HttpClient", "HTTP", typeFqn);
                    } else if (RESTSHARP_CLIENT.equals(typeFqn)) {
                        // The first constructor argument goes to CSharpAttributes.stringLiteral as
                        // the base URL; with no argument list or an empty one the URL is null and
                        // the id ends in "<no-url>".
                        String baseUrl = newClass.getArguments() != null &&
                                !newClass.getArguments().isEmpty() ?
                                CSharpAttributes.stringLiteral(newClass.getArguments().get(0)) : null;
                        emit(ctx, "RestSharp", "HTTP", baseUrl);
                    }
                }
                return super.visitNewClass(newClass, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaring = mt.getDeclaringType().getFullyQualifiedName();
                    String name = mt.getName();
                    // Matches only when the declaring type is the factory interface itself; the
                    // first argument, if there is one, becomes the client name stored as the URL.
                    if (I_HTTP_CLIENT_FACTORY.equals(declaring) && "CreateClient".equals(name)) {
                        String clientName = method.getArguments().isEmpty() ? null :
                                CSharpAttributes.stringLiteral(method.getArguments().get(0));
                        emit(ctx, "HttpClientFactory", "HTTP", clientName);
                    } else if (declaring.startsWith(FLURL_HTTP_NS)) {
                        emit(ctx, "Flurl", "HTTP", null);
                    } else if (HTTP_CLIENT_FACTORY_EXT.equals(declaring)
                            && "AddHttpClient".equals(name)) {
                        // AddHttpClient<TClient>() returns the non-generic IHttpClientBuilder, so
                        // the explicit type argument is read first, as in FindDotnetServiceComponents.
                        String typedClient = FindDotnetServiceComponents.explicitGenericFqnFromInvocation(method);
                        // Falls back to the return type's type arguments when the invocation has
                        // no explicit type argument; if neither gives a type, the row is labelled
                        // HttpClientFactory with a null URL.
                        if (typedClient == null) {
                            typedClient = firstGenericFqn(mt);
                        }
                        emit(ctx, typedClient != null ? "TypedHttpClient" : "HttpClientFactory",
                                "HTTP", typedClient);
                    } else if (declaring.startsWith(POLLY_HTTP_EXT_PREFIX)
                            && (name.startsWith("AddPolicyHandler") ||
                                name.startsWith("AddTransientHttpErrorPolicy") ||
                                name.startsWith("AddPolicyRegistry"))) {
                        // Method names are matched by prefix, so AddPolicyHandlerFromRegistry also
                        // counts; the label keeps the full name, e.g. "Polly:AddPolicyHandler",
                        // under protocol "resilience".
                        emit(ctx, "Polly:" + name, "resilience", null);
                    } else if (declaring.startsWith(POLLY_NS_PREFIX) &&
                            ("WaitAndRetryAsync".equals(name) || "CircuitBreakerAsync".equals(name) ||
                             "TimeoutAsync".equals(name) || "FallbackAsync".equals(name))) {
                        // Direct Polly calls must exactly match one of the four names, and they
                        // get the same "Polly:" label form as the registration calls.
                        emit(ctx, "Polly:" + name, "resilience", null);
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // Returns the first type argument of a parameterized return type that resolves to a
            // fully qualified type and is not DI plumbing; a return type that is not parameterized
            // gives null.
            private @Nullable String firstGenericFqn(JavaType.Method mt) {
                JavaType ret = mt.getReturnType();
                if (ret instanceof JavaType.Parameterized) {
                    JavaType.Parameterized p = (JavaType.Parameterized) ret;
                    for (JavaType arg : p.getTypeParameters()) {
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(arg);
                        if (fq != null) {
                            String fqn = fq.getFullyQualifiedName();
                            // For type arguments Ns.IServiceCollection and Ns.MyClient, the loop
                            // skips the first and returns "Ns.MyClient".
                            if (!fqn.endsWith("IHttpClientBuilder") && !fqn.endsWith("IServiceCollection")) {
                                return fqn;
                            }
                        }
                    }
                }
                return null;
            }

            // Builds the id as "httpclient:" + path + "#" + label + "#" + URL, or "<no-url>" when
            // there is none, so matches in one file with the same label and URL share an id; two
            // Flurl calls both give "httpclient:<path>#Flurl#<no-url>".
            private void emit(ExecutionContext ctx,
                              String clientType,
                              String protocol,
                              @Nullable String url) {
                externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                        "httpclient:" + sourcePath() + "#" + clientType + "#" +
                                (url != null ? url : "<no-url>"),
                        sourcePath(),
                        enclosingClassFqn(),
                        null,
                        clientType,
                        protocol,
                        url
                ));
            }
        };
    }
}
