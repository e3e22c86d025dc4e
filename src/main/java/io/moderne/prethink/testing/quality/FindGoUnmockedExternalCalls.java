/*
 * Reports calls to a handful of network, file and database functions made inside Go test,
 * benchmark or fuzz functions. Calls are identified by the declaring type of the resolved method.
 * Only compilation units whose path ends in _test.go are accepted. visitMethodDeclaration records
 * the running test's name, and visitMethodInvocation reads it both to decide whether a call is
 * inside a test and to label the row. Each match writes one high-severity row through emit.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detect {@code net/http}, {@code os}, {@code net} and {@code database/sql}
 * calls made directly inside a Go test, where {@code httptest},
 * {@code t.TempDir()}, {@code sqlmock}, &hellip; would keep the test hermetic.
 */
@Value
@RequiredArgsConstructor
public class FindGoUnmockedExternalCalls extends Recipe {

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    String displayName = "Find Go unmocked external calls";

    @Getter
    String description = "Detect net/http, os.Open, net.Dial, sql.Open calls directly in Go tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            // Name of the enclosing test. A null value disables reporting in
            // visitMethodInvocation, so emit is only reached with a test name set.
            private @Nullable String currentTest;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit &&
                        sourceFile.getSourcePath().toString().endsWith("_test.go");
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                              ExecutionContext ctx) {
                String name = method.getSimpleName();
                // Non-test functions return without descending, so calls inside helpers are not
                // examined.
                if (!isGoTest(name)) {
                    return method;
                }
                // Restoring in finally keeps the outer name correct after a nested test-named
                // declaration has been visited.
                String prev = currentTest;
                currentTest = name;
                try {
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv,
                                                            ExecutionContext ctx) {
                if (currentTest != null) {
                    JavaType.Method type = inv.getMethodType();
                    // Calls lacking a resolved method type or a fully qualified declaring type are
                    // skipped, because matching relies on the declaring type's name.
                    if (type != null) {
                        JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                        if (declaring != null) {
                            String fqn = declaring.getFullyQualifiedName();
                            String method = inv.getSimpleName();
                            @Nullable String evidence = null;

                            // Branches are tried in order and the first match wins; net/http is
                            // checked before the broader "net" substring, and httptest types are
                            // excluded. The os package is matched exactly, as many paths
                            // (repos, postgres) contain its letters.
                            if (fqn.contains("net/http") && !fqn.contains("httptest") &&
                                    ("Get".equals(method) || "Post".equals(method) || "Do".equals(method))) {
                                evidence = "net/http." + method + " against a real host";
                            } else if ("os".equals(fqn) && ("Open".equals(method) || "Create".equals(method))) {
                                evidence = "os." + method + " in test — use t.TempDir()";
                            } else if (fqn.contains("net") && "Dial".equals(method)) {
                                evidence = "net.Dial in test — use httptest/net.Pipe instead";
                            } else if (fqn.contains("database/sql") && "Open".equals(method)) {
                                evidence = "sql.Open in test — consider testcontainers or sqlmock";
                            }
                            if (evidence != null) {
                                emit(ctx, "unmocked external call", "high", evidence);
                            }
                        }
                    }
                }
                // Calling super after the check means invocations inside arguments and receivers
                // are visited and checked as well.
                return super.visitMethodInvocation(inv, ctx);
            }

            // The length check rejects the bare names "Test", "Fuzz" and "Benchmark"; "TestX" and
            // "Test_x" pass, but not a helper such as "Testdata" whose suffix starts lowercase,
            // which go test does not run.
            private boolean isGoTest(String name) {
                // The offset is 9 for the Benchmark prefix and 4 for Test and Fuzz, so the
                // character checked is always the first one after the prefix. For example,
                // BenchmarkParse passes on its P.
                return (name.startsWith("Test") ||
                        name.startsWith("Benchmark") ||
                        name.startsWith("Fuzz")) && name.length() > (name.startsWith("Benchmark") ? 9 : 4) &&
                        !Character.isLowerCase(name.charAt(name.startsWith("Benchmark") ? 9 : 4));
            }

            private void emit(ExecutionContext ctx, String issue, String severity, String evidence) {
                // Because emit is only called while currentTest is set, the row's test column
                // names the test that made the call.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath,
                        sourcePath,
                        currentTest,
                        issue,
                        severity,
                        "go",
                        evidence
                ));
            }
        };
    }
}
