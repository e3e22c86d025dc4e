/*
 * Reports SignalR hubs found in C# sources as ServiceEndpoints rows, all with HTTP method
 * WEBSOCKET. One visitor writes three kinds of row. There is one per class whose supertype chain
 * reaches Hub or Hub<T>, one per public method declared while such a class is being visited, and
 * one per MapHub call made through the ASP.NET Core route builder extensions. The class handler
 * sets the current hub name that the method handler reads, and restores the earlier value once the
 * class body is visited, so nested and sibling classes see the right hub. The base visitor passes
 * attributes as a list beside each declaration.
 */
package io.moderne.prethink.calm;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Detects ASP.NET Core SignalR hubs.
 * <ul>
 *   <li>{@code class Chat : Hub} / {@code Hub<T>} - SignalR hub</li>
 *   <li>public methods on a Hub subclass - hub methods</li>
 *   <li>{@code [HubMethodName("name")]} - renamed hub method</li>
 *   <li>{@code [Authorize]} on the hub class - authenticated hub</li>
 *   <li>{@code app.MapHub<Chat>("/chat")} - registered route</li>
 * </ul>
 * Hubs are exposed as entries in {@link ServiceEndpoints} with
 * {@code "WEBSOCKET"} HTTP method and the framework column tagged
 * {@code "SignalR"} (or {@code "SignalR (typed: IFoo)"} for {@code Hub<T>}
 * subclasses, where {@code T} is the typed client interface).
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public final class FindSignalRHubs extends Recipe {

    /**
     * Data table that receives every hub, method and route row; it is transient and left out of
     * equality.
     */
    @EqualsAndHashCode.Exclude
    private final transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    private static final String FRAMEWORK = "SignalR";
    private static final String HUB_BASE = "Microsoft.AspNetCore.SignalR.Hub";
    /**
     * Name of the one-parameter generic Hub in .NET's backtick-arity form. extendsHub also uses
     * it, minus its final character, as a prefix.
     */
    private static final String HUB_GENERIC_BASE = "Microsoft.AspNetCore.SignalR.Hub`1";
    private static final String HUB_METHOD_NAME_ATTR = "Microsoft.AspNetCore.SignalR.HubMethodNameAttribute";
    private static final String AUTHORIZE_ATTR = "Microsoft.AspNetCore.Authorization.AuthorizeAttribute";
    /**
     * Declaring type that a MapHub invocation must resolve to; a MapHub method on any other type
     * is ignored.
     */
    private static final String MAP_HUB_EXT = "Microsoft.AspNetCore.Builder.HubEndpointRouteBuilderExtensions";

    private final String displayName = "Find ASP.NET Core SignalR hubs";

    private final String description = "Detect SignalR Hub subclasses, their methods (with optional " +
            "[HubMethodName]), and MapHub<T> registrations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {

            // Saved and restored around each class so that a hub's value does not leak into
            // sibling classes that follow it; a class that is not a hub clears it, so a nested
            // helper class's methods are not reported as hub methods.
            private @Nullable String currentHubFqn;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // The outer value is kept so that, once a hub nested in a hub or in a non-hub
                // class is finished, the enclosing class's methods are judged by their own class
                // again.
                String prevHub = currentHubFqn;
                currentHubFqn = null;
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type != null && extendsHub(type)) {
                    currentHubFqn = type.getFullyQualifiedName();
                    // For a hub declared as Chat : Hub<App.IChatClient>, typed holds
                    // "App.IChatClient" and the framework becomes "SignalR (typed:
                    // App.IChatClient)". It becomes "SignalR (typed: App.IChatClient) [Authorize]"
                    // if the class carries [Authorize]. Only class attributes count here;
                    // [Authorize] on a method changes no row.
                    String typed = typedClientInterface(type);
                    boolean authorized = CSharpAttributes.has(attributes, AUTHORIZE_ATTR);
                    String framework = typed != null
                            ? FRAMEWORK + " (typed: " + typed + ")"
                            : FRAMEWORK;
                    if (authorized) {
                        framework = framework + " [Authorize]";
                    }
                    // The hub row has no method name, and its path comes from the hub's simple
                    // name, such as "/Chat" when simpleName yields Chat. That path is derived from
                    // the class name, not from any MapHub route.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            "signalr-hub:" + currentHubFqn,
                            sourcePath(),
                            currentHubFqn,
                            null,
                            "WEBSOCKET",
                            "/" + CSharpAttributes.simpleName(currentHubFqn),
                            null,
                            null,
                            framework,
                            currentHubFqn
                    ));
                }
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, attributes, ctx);
                currentHubFqn = prevHub;
                return result;
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // Outside a hub, or without type attribution, no row is written, but the body is
                // still visited so that MapHub calls inside it are found.
                if (currentHubFqn == null || method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                // Only an explicit public modifier counts; a method with other modifiers or none
                // produces no row.
                boolean isPublic = method.getModifiers().stream()
                        .anyMatch(m -> m.getType() == J.Modifier.Type.Public);
                if (!isPublic) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String hubMethodName = method.getSimpleName();
                // [HubMethodName("send")] on method Send makes the id end in "#send" and the path
                // "/Chat/send" when simpleName yields Chat, while the method-name column keeps
                // Send. If the attribute's first argument is not read as a string, the declared
                // name is kept.
                J.Annotation rename = CSharpAttributes.find(attributes, HUB_METHOD_NAME_ATTR);
                if (rename != null) {
                    String overridden = CSharpAttributes.firstStringArg(rename);
                    if (overridden != null) {
                        hubMethodName = overridden;
                    }
                }
                serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        "signalr-method:" + currentHubFqn + "#" + hubMethodName,
                        sourcePath(),
                        currentHubFqn,
                        method.getSimpleName(),
                        "WEBSOCKET",
                        "/" + CSharpAttributes.simpleName(currentHubFqn) + "/" + hubMethodName,
                        null,
                        null,
                        FRAMEWORK,
                        method.getMethodType().toString()
                ));
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaring = mt.getDeclaringType().getFullyQualifiedName();
                    if (MAP_HUB_EXT.equals(declaring) && "MapHub".equals(mt.getName())) {
                        // For app.MapHub<Chat>("/chat") the path is "/chat". With no arguments the
                        // path is "?", and when an argument exists but stringLiteral returns null,
                        // the path column shows "/?".
                        String path = method.getArguments().isEmpty()
                                ? "?"
                                : CSharpAttributes.stringLiteral(method.getArguments().get(0));
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                "signalr-route:" + sourcePath() + "#" + path,
                                sourcePath(),
                                declaring,
                                "MapHub",
                                "WEBSOCKET",
                                path != null ? path : "/?",
                                null,
                                null,
                                FRAMEWORK,
                                mt.toString()
                        ));
                    }
                }
                // Visiting the invocation's children also finds MapHub calls nested in its
                // receiver chain or arguments.
                return super.visitMethodInvocation(method, ctx);
            }
        };
    }

    /**
     * Walks the supertype chain starting at the direct supertype, so the class itself is never
     * compared. A supertype matches when it is Hub, Hub`1, or any name beginning
     * "Microsoft.AspNetCore.SignalR.Hub`", which also admits other arities. Reaching the end of
     * the chain returns false.
     */
    private static boolean extendsHub(JavaType.FullyQualified type) {
        JavaType.FullyQualified t = type.getSupertype();
        while (t != null) {
            String fqn = t.getFullyQualifiedName();
            if (HUB_BASE.equals(fqn) || HUB_GENERIC_BASE.equals(fqn) ||
                    fqn.startsWith(HUB_GENERIC_BASE.substring(0, HUB_GENERIC_BASE.length() - 1))) {
                return true;
            }
            t = t.getSupertype();
        }
        return false;
    }

    /**
     * Returns the fully qualified name of the first type argument of the nearest parameterized
     * Hub`1 supertype. It returns null when there is no such supertype, or when that argument is
     * not a fully qualified type.
     */
    private static @Nullable String typedClientInterface(JavaType.FullyQualified type) {
        JavaType.FullyQualified t = type.getSupertype();
        while (t != null) {
            if (t instanceof JavaType.Parameterized) {
                JavaType.Parameterized p = (JavaType.Parameterized) t;
                if (p.getType() != null &&
                        HUB_GENERIC_BASE.equals(p.getType().getFullyQualifiedName()) &&
                        !p.getTypeParameters().isEmpty()) {
                    JavaType.FullyQualified arg = TypeUtils.asFullyQualified(p.getTypeParameters().get(0));
                    return arg == null ? null : arg.getFullyQualifiedName();
                }
            }
            t = t.getSupertype();
        }
        return null;
    }
}
