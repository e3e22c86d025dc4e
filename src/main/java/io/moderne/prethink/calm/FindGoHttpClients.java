/*
 * Finds outbound HTTP calls in Go source and records each as a row in an external-service-calls
 * data table. A call must pass three filters in turn. Its simple name must be in HTTP_METHODS, it
 * must have a method type with a fully qualified declaring type, and that type's name must contain
 * a known client package path. The URL is the first string literal argument starting with http,
 * and its host becomes the target, falling back to unknown.
 */
package io.moderne.prethink.calm;

import java.net.URI;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ExternalServiceCalls;

/**
 * Detects outbound HTTP client calls in Go source code and emits them as rows
 * in the {@code org.openrewrite.prethink.table.ExternalServiceCalls} DataTable.
 *
 * <p>Supported client libraries:</p>
 * <ul>
 *   <li>{@code net/http}: {@code http.Get}/{@code http.Post}/etc., {@code client.Get}/{@code client.Post}</li>
 *   <li>{@code github.com/go-resty/resty}: {@code client.R().Get(...)}</li>
 *   <li>{@code github.com/hashicorp/go-retryablehttp}: {@code client.Get(...)} with URL arg</li>
 *   <li>{@code github.com/imroc/req}: {@code req.Get(...)}</li>
 * </ul>
 *
 * <p>Targets are recovered as host strings when the URL is a Go string literal.</p>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoHttpClients extends Recipe {

    /**
     * It is transient, so Java serialization and Lombok's generated equals and hashCode skip it.
     */
    transient ExternalServiceCalls externalServiceCalls = new ExternalServiceCalls(this)
            .withGroup("architecture");

    String displayName = "Find Go HTTP clients";

    String description = "Detect outbound HTTP calls made through net/http, resty, go-retryablehttp, or imroc/req.";

    /**
     * These are exact, case-sensitive names, checked before any type lookup, so a call named get
     * or Send is never considered.
     */
    private static final java.util.Set<String> HTTP_METHODS = new java.util.HashSet<>(java.util.Arrays.asList(
            "Get", "Post", "Put", "Delete", "Patch", "Head", "PostForm", "Do"
    ));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                String method = inv.getSimpleName();
                if (!HTTP_METHODS.contains(method)) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                JavaType.Method type = inv.getMethodType();
                if (type == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                if (declaring == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                String fqn = declaring.getFullyQualifiedName();
                // The first substring hit wins, in the order net/http, resty, go-retryablehttp,
                // req; null means the call is ignored.
                String clientType = detectClientType(fqn);
                if (clientType == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }

                String url = extractUrlArgument(inv);
                String host = extractHost(url);
                // When no literal URL is found, url and host are both null, so the target becomes
                // unknown and the url column holds null.
                String targetService = host != null ? host : "unknown";

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // The id combines path, method and target, so a Get in client.go with no literal
                // URL gives external:client.go#Get:unknown.
                externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                        "external:" + sourcePath + "#" + method + ":" + targetService,
                        sourcePath,
                        sourcePath,
                        targetService,
                        clientType,
                        null,
                        url
                ));
                return super.visitMethodInvocation(inv, ctx);
            }

            private @Nullable String detectClientType(String fqn) {
                if (fqn.contains("net/http"))                          return "net/http";
                if (fqn.contains("go-resty/resty"))                    return "resty";
                if (fqn.contains("hashicorp/go-retryablehttp"))        return "go-retryablehttp";
                if (fqn.contains("imroc/req"))                         return "req";
                return null;
            }

            private @Nullable String extractUrlArgument(J.MethodInvocation inv) {
                // Only literal arguments are inspected, so a URL held in a variable or built by
                // concatenation is not found. Both http and https prefixes pass, as does any
                // string that merely starts with http.
                for (Expression arg : inv.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object v = ((J.Literal) arg).getValue();
                        if (v instanceof String && ((String) v).startsWith("http")) {
                            return (String) v;
                        }
                    }
                }
                return null;
            }

            private @Nullable String extractHost(@Nullable String url) {
                if (url == null) {
                    return null;
                }
                try {
                    // getHost can itself return null: a literal such as httpx passes the prefix
                    // check but parses as a relative URI with no host.
                    return URI.create(url).getHost();
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        };
    }
}
