/*
 * Flags calls in JavaScript and TypeScript test files that reach real HTTP, PostgreSQL or MongoDB
 * clients, and writes each hit as a high-severity row to the TestQualityIssues table. The visitor
 * looks at function calls and method invocations, and both first pass shouldProcess, which keeps
 * only paths that TestDetection accepts as JS tests and drops any path containing "integration" or
 * "e2e" in any letter case. A bare fetch is caught on both node kinds because it can be parsed
 * either way; the other clients are recognised by the resolved type of the call's receiver. Once a
 * call is reported its subtree is not visited, so calls nested inside it produce no further rows.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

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
import org.openrewrite.javascript.tree.JS;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeUnmockedExternalCalls extends Recipe {

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * Names of request methods; they count only when the receiver's type also resolves to an axios
     * type, so a get() on any other object is not reported.
     */
    private static final Set<String> AXIOS_METHODS = new HashSet<>(Arrays.asList(
            "get", "post", "put", "delete", "patch", "request"
    ));

    String displayName = "Find unmocked external calls in Node.js tests";

    String description = "Detect direct HTTP, database, and network calls in JavaScript/TypeScript test files " +
                         "that are not mocked. Integration and e2e test files are excluded.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            // Depends only on the enclosing source file, so within one file it gives the same
            // answer at every node. firstEnclosingOrThrow throws if the cursor has no SourceFile
            // above it. Example: "src/Integration/user.test.ts" lower-cases to a path containing
            // "integration" and is skipped even if it counts as a test file.
            private boolean shouldProcess() {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return false;
                }
                // Ignore integration and e2e test files
                String lowerPath = sourcePath.toLowerCase();
                return !lowerPath.contains("integration") && !lowerPath.contains("e2e");
            }

            @Override
            public JS.FunctionCall visitFunctionCall(JS.FunctionCall functionCall, ExecutionContext ctx) {
                if (!shouldProcess()) {
                    return functionCall;
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Detect direct calls to fetch() - for non-method function calls
                Expression function = functionCall.getFunction();
                // Only a plain identifier callee gives a name; any other callee expression yields
                // null and cannot match "fetch".
                String functionName = getFunctionName(function);

                if ("fetch".equals(functionName)) {
                    // Returns without calling super, so the arguments of the fetch call are not
                    // visited.
                    emitRow(ctx, sourcePath, "unmocked http",
                            "Direct fetch() call in test. Why it matters: real HTTP calls make tests slow and flaky. " +
                            "Fix: mock fetch with jest.fn() or msw.");
                    return functionCall;
                }

                // No match here, so the visitor goes on into the callee and the arguments, where
                // method invocations are checked.
                return super.visitFunctionCall(functionCall, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (!shouldProcess()) {
                    return method;
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                String methodName = method.getSimpleName();

                // Detect fetch() calls (when parsed as a method invocation)
                Expression select = method.getSelect();
                // A null select means the call has no receiver, so api.fetch() or this.fetch() is
                // not matched here.
                if (select == null && "fetch".equals(methodName)) {
                    emitRow(ctx, sourcePath, "unmocked http",
                            "Direct fetch() call in test. Why it matters: real HTTP calls make tests slow and flaky. " +
                            "Fix: mock fetch with jest.fn() or msw.");
                    return method;
                }

                // Detect axios calls
                if (select != null && AXIOS_METHODS.contains(methodName) && isAxiosType(select.getType())) {
                    // The method name and the receiver type must both match; a receiver without a
                    // resolved axios type falls through to the checks below.
                    emitRow(ctx, sourcePath, "unmocked http",
                            "Direct axios." + methodName + "() call in test. Why it matters: real HTTP calls make " +
                            "tests slow and flaky. Fix: mock axios with jest.mock('axios').");
                    return method;
                }

                // Detect http.request or similar
                if (select != null && "request".equals(methodName) && isHttpType(select.getType())) {
                    // The receiver must resolve to the http module or to its Server or
                    // ClientRequest types, and the method must be request.
                    emitRow(ctx, sourcePath, "unmocked http",
                            "Direct http.request() call in test. Why it matters: real HTTP calls make " +
                            "tests slow and flaky. Fix: use nock or msw.");
                    return method;
                }

                // Detect pg (PostgreSQL) operations
                if (select != null && isPgPoolType(select.getType())) {
                    // Unlike the other checks this one ignores the method name, so any call on a
                    // pg Pool or Client is flagged, e.g. pool.query(...) or client.end().
                    emitRow(ctx, sourcePath, "unmocked db",
                            "Direct pg.Pool usage in test. Why it matters: real database calls make tests " +
                            "depend on external state. Fix: mock the database client.");
                    return method;
                }

                // Detect mongoose.connect()
                if (select != null && "connect".equals(methodName) && isMongooseType(select.getType())) {
                    // On a mongoose receiver only connect is flagged, so other mongoose calls fall
                    // through to super.
                    emitRow(ctx, sourcePath, "unmocked db",
                            "Direct mongoose.connect() call in test. Why it matters: real database calls make " +
                            "tests depend on external state. Fix: use mongodb-memory-server or mock.");
                    return method;
                }

                // Descend into arguments such as the callbacks of describe()/it()
                return super.visitMethodInvocation(method, ctx);
            }

            // Used only for non-method function calls; a null or non-identifier callee returns
            // null.
            private @Nullable String getFunctionName(@Nullable Expression function) {
                if (function instanceof J.Identifier) {
                    return ((J.Identifier) function).getSimpleName();
                }
                return null;
            }

            private boolean isAxiosType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "axios.AxiosStatic") ||
                       TypeUtils.isOfClassType(type, "axios.AxiosInstance");
            }

            private boolean isHttpType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "http") ||
                       TypeUtils.isOfClassType(type, "http.Server") ||
                       TypeUtils.isOfClassType(type, "http.ClientRequest");
            }

            // The pg types are matched under both their plain and their @types/pg names.
            private boolean isPgPoolType(@Nullable JavaType type) {
                // pg ships no types of its own: with @types/pg installed they resolve under that name
                return TypeUtils.isOfClassType(type, "pg.Pool") ||
                       TypeUtils.isOfClassType(type, "pg.Client") ||
                       TypeUtils.isOfClassType(type, "@types/pg.Pool") ||
                       TypeUtils.isOfClassType(type, "@types/pg.Client");
            }

            private boolean isMongooseType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "mongoose") ||
                       TypeUtils.isOfClassType(type, "mongoose.Mongoose") ||
                       TypeUtils.isOfClassType(type, "mongoose.Connection");
            }

            // Every row from this recipe gets severity "high", language "javascript", the file
            // path as its class name and no method name; only the issue type and the evidence
            // vary.
            private void emitRow(ExecutionContext ctx, String sourcePath, String issueType, String evidence) {
                String severity = "high";

                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath,
                        sourcePath, // className is the file path for JS tests
                        null, // methodName not available in this recipe
                        issueType,
                        severity,
                        "javascript",
                        evidence
                ));
            }
        };
    }
}
