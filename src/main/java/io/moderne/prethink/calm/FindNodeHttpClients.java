package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.prethink.table.ExternalServiceCalls;

/**
 * Detects Node.js HTTP client usage and populates the ExternalServiceCalls data table.
 * Designed to work with both TypeScript and JavaScript codebases using axios, fetch, got, and superagent.
 * <p>
 * Example Node.js code:
 * <pre>
 * axios.get('https://api.example.com/users')
 * axios.post('https://api.example.com/users', data)
 * const response = await fetch('https://api.example.com/data');
 * got('https://api.example.com/posts').json();
 * </pre>
 * <p>
 * Populates ExternalServiceCalls table with discovered HTTP client calls.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindNodeHttpClients extends Recipe {

    /**
     * Table to populate with discovered external service calls.
     */
    private final transient ExternalServiceCalls externalServiceCalls = new ExternalServiceCalls(this)
            .withGroup("architecture");

    /**
     * Axios HTTP methods
     */
    private static final Set<String> AXIOS_METHODS = new HashSet<>(Arrays.asList(
            "get", "post", "put", "delete", "patch", "request"
    ));

    /**
     * got HTTP methods
     */
    private static final Set<String> GOT_METHODS = new HashSet<>(Arrays.asList(
            "get", "post", "put", "delete", "patch"
    ));

    /**
     * superagent HTTP methods
     */
    private static final Set<String> SUPERAGENT_METHODS = new HashSet<>(Arrays.asList(
            "get", "post", "put", "delete", "patch"
    ));

    private final String displayName = "Find Node.js HTTP clients";

    private final String description = "Identify HTTP client usage in Node.js applications. " +
            "Detects axios, fetch, got, and superagent call patterns.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // Keys of the form "sourcePath#clientType" already recorded by this visitor instance.
            private final Set<String> seen = new HashSet<>();

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // The select is null for bare calls such as fetch(url).
                Expression select = method.getSelect();
                JavaType selectType = select != null ? select.getType() : null;

                // Checked in the order axios, got, superagent, then fetch. The first match records
                // the call, and its arguments are still visited.
                if (isAxiosType(selectType) && AXIOS_METHODS.contains(method.getSimpleName())) {
                    recordClient(ctx, "axios", extractUrl(method));
                    return super.visitMethodInvocation(method, ctx);
                }

                // got is mostly called as a function, got(url): with no receiver, the call is
                // declared by the got module itself.
                if ((isGotType(selectType) && GOT_METHODS.contains(method.getSimpleName())) ||
                        (select == null && method.getMethodType() != null &&
                                TypeUtils.isOfClassType(method.getMethodType().getDeclaringType(), "got"))) {
                    recordClient(ctx, "got", extractUrl(method));
                    return super.visitMethodInvocation(method, ctx);
                }

                if (isSuperagentType(selectType) && SUPERAGENT_METHODS.contains(method.getSimpleName())) {
                    recordClient(ctx, "superagent", extractUrl(method));
                    return super.visitMethodInvocation(method, ctx);
                }

                // Standalone fetch (global function)
                if (select == null && "fetch".equals(method.getSimpleName())) {
                    // Matched by name only, with no type check, so any unqualified function called
                    // fetch counts. window.fetch(...) has a select and does not match.
                    recordClient(ctx, "fetch", extractUrl(method));
                }

                // Descend into the arguments: client calls mostly sit in callbacks, such as an
                // Express route handler.
                return super.visitMethodInvocation(method, ctx);
            }

            // These checks rely on resolved type names, so receivers without type attribution
            // match none of the clients.
            private boolean isAxiosType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "axios.AxiosStatic") ||
                        TypeUtils.isOfClassType(type, "axios.AxiosInstance");
            }

            private boolean isGotType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "got.Got") ||
                        TypeUtils.isOfClassType(type, "got.GotRequestFunction");
            }

            private boolean isSuperagentType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "superagent.SuperAgentStatic") ||
                        TypeUtils.isOfClassType(type, "superagent.SuperAgent");
            }

            private void recordClient(ExecutionContext ctx, String clientType, @Nullable String baseUrl) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Avoid duplicate entries for the same client in the same file
                String key = sourcePath + "#" + clientType;
                // Only the first call per client and file is recorded. Its URL, or the
                // placeholder, stands for all later calls of that client in the file.
                if (!seen.add(key)) {
                    return;
                }

                // For example "external:src/api.ts#axios", which is the dedup key with a prefix.
                String entityId = "external:" + sourcePath + "#" + clientType;
                // Calls without a literal absolute URL are grouped under this placeholder target.
                String targetService = baseUrl != null ? baseUrl : "External Service";

                externalServiceCalls.insertRow(ctx, new ExternalServiceCalls.Row(
                        entityId,
                        sourcePath,
                        sourcePath,
                        targetService,
                        clientType,
                        null,
                        baseUrl
                ));
            }

            private @Nullable String extractUrl(J.MethodInvocation method) {
                if (method.getArguments().isEmpty()) {
                    return null;
                }

                Expression firstArg = method.getArguments().get(0);
                if (firstArg instanceof J.Literal) {
                    J.Literal literal = (J.Literal) firstArg;
                    if (literal.getValue() instanceof String) {
                        String url = (String) literal.getValue();
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            return url;
                        }
                    }
                }

                return null;
            }
        };
    }
}
