/*
 * Tracks, for each Go test function in a _test.go file, whether a recognised assertion call was
 * visited, and reports the test once after its body has been walked if none was. It also reports
 * each assignment inside a test whose target is the identifier _. visitMethodDeclaration saves and
 * resets currentTest and sawAssertion, descends, checks the flag, and restores both fields in
 * finally. visitMethodInvocation and visitAssignment change or read that shared state only during
 * this descent. Rows are written to TestQualityIssues through emit.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;

/**
 * Detects Go test functions whose non-empty bodies make no assertion calls
 * ({@code Error/Errorf/Fatal*} or testify-style assertions), and assignments
 * to {@code _} inside test bodies.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoSilentTestFailures extends Recipe {

    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Go silent test failures";
    String description = "Detect discarded error returns and assertion-less test bodies in Go tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Null outside a test body. The invocation and assignment checks do nothing while it
            // is null.
            private @Nullable String currentTest;
            // Set only by visitMethodInvocation and read only after super.visitMethodDeclaration
            // returns, so the check sees every call in the body.
            private boolean sawAssertion;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit &&
                       sourceFile.getSourcePath().toString().endsWith("_test.go");
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                String name = method.getSimpleName();
                if (!isGoTest(name)) {
                    return method;
                }
                // Both fields are saved so that a nested test-named declaration cannot clear or
                // leak the outer test's flag. The finally block puts them back even when visiting
                // throws.
                String previousTest = currentTest;
                boolean previousSaw = sawAssertion;
                currentTest = name;
                sawAssertion = false;
                try {
                    // The descent must happen first, because sawAssertion is only complete once
                    // every invocation in the body has been visited.
                    J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);
                    // Empty bodies are skipped here; FindGoGhostTests reports those. Only tests
                    // that have statements but no recognised call are reported. Benchmarks and
                    // TestMain run code rather than check it, so they need no assertions.
                    if (!sawAssertion && !name.startsWith("Benchmark") && !"TestMain".equals(name) &&
                        method.getBody() != null && !method.getBody().getStatements().isEmpty()) {
                        // currentTest still holds this test's name here, because finally has not
                        // run yet, so emit attributes the row correctly.
                        emit(ctx, "no assertions", "high",
                                "test body has no Error/Fatal/Errorf/Fatalf calls");
                    }
                    return result;
                } finally {
                    currentTest = previousTest;
                    sawAssertion = previousSaw;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                // Only simple names are compared, so any receiver qualifies. t.Errorf,
                // require.NoError and assert.Equal all set the flag, as would an unrelated method
                // with one of these names.
                if (currentTest != null) {
                    String name = inv.getSimpleName();
                    if ("Error".equals(name) || "Errorf".equals(name) ||
                        "Fatal".equals(name) || "Fatalf".equals(name) ||
                        "Fail".equals(name) || "FailNow".equals(name) ||
                        "Assertf".equals(name) ||
                        "Equal".equals(name) || "Equalf".equals(name) ||
                        "NotEqual".equals(name) || "Contains".equals(name) ||
                        "True".equals(name) || "False".equals(name) ||
                        "Nil".equals(name) || "NotNil".equals(name) ||
                        "NoError".equals(name) || "NoErrorf".equals(name) ||
                        "Error".equals(name) || "ErrorIs".equals(name)) {
                        sawAssertion = true;
                    }
                }
                return super.visitMethodInvocation(inv, ctx);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, ExecutionContext ctx) {
                // Matches only when the whole target is the identifier _; a field access or
                // indexed target is not matched.
                if (currentTest != null && assignment.getVariable() instanceof J.Identifier &&
                    "_".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                    emit(ctx, "discarded error", "medium",
                            "assignment to _ in test — error may be ignored");
                }
                // super is still called, so calls on the right-hand side reach
                // visitMethodInvocation and can set sawAssertion.
                return super.visitAssignment(assignment, ctx);
            }

            // The suffix check starts at index 9 for Benchmark and at 4 for Test and Fuzz. For
            // "TestX", the length 5 exceeds 4 and charAt(4) is 'X', so it passes.
            private boolean isGoTest(String name) {
                // "TestParse", "Test_parse" and "FuzzX" qualify, but a bare "Test", "Fuzz" or
                // "Benchmark" does not, nor a helper such as "Testdata" whose suffix starts
                // lowercase, which go test does not run.
                return (name.startsWith("Test") || name.startsWith("Benchmark") || name.startsWith("Fuzz")) &&
                       name.length() > (name.startsWith("Benchmark") ? 9 : 4) &&
                       !Character.isLowerCase(name.charAt(name.startsWith("Benchmark") ? 9 : 4));
            }

            private void emit(ExecutionContext ctx, String issue, String severity, String evidence) {
                // The same path fills both path columns. The call throws if no SourceFile encloses
                // the cursor.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, currentTest, issue, severity, "go", evidence
                ));
            }
        };
    }
}
