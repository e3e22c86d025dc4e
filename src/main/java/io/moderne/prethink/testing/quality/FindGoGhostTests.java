/*
 * Reports Go test, benchmark and fuzz functions in _test.go files that have no statements, and
 * calls named Skip or SkipNow with no arguments inside such functions, one TestQualityIssues row
 * each. visitMethodDeclaration checks the body and then descends, so visitMethodInvocation sees
 * the calls inside it. The skip check finds the test name through the cursor rather than through
 * shared visitor state. Functions that fail isGoTest are not descended into.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoGhostTests extends Recipe {

    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Go ghost tests";
    String description = "Detect empty test bodies and unexplained skips in Go tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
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
                // A missing body counts as empty too. The row is emitted before descending, so it
                // comes ahead of any skip rows for the same test.
                if (method.getBody() == null || method.getBody().getStatements().isEmpty()) {
                    emit(ctx, name, "empty test body", "medium", "test has no statements");
                }
                return super.visitMethodDeclaration(method, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                String name = inv.getSimpleName();
                if ("Skip".equals(name) || "SkipNow".equals(name)) {
                    // An empty argument list holds only J.Empty entries, so t.Skip() qualifies and
                    // t.Skip("flaky") does not. Only the simple name is compared, so the receiver
                    // is not checked.
                    boolean allEmpty = inv.getArguments().stream()
                            .allMatch(a -> a instanceof J.Empty);
                    if (allEmpty) {
                        // The nearest enclosing declaration supplies the reported test name. A
                        // skip whose nearest declaration does not pass isGoTest is ignored.
                        J.MethodDeclaration enclosing = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        if (enclosing != null && isGoTest(enclosing.getSimpleName())) {
                            emit(ctx, enclosing.getSimpleName(), "unexplained skip", "medium",
                                    "t." + name + "() called without a reason");
                        }
                    }
                }
                return super.visitMethodInvocation(inv, ctx);
            }

            // Requires only a prefix and at least one more character, so "Testdata" passes here,
            // and so does a bare "Benchmark", whose length 9 exceeds 4.
            private boolean isGoTest(String name) {
                return (name.startsWith("Test") || name.startsWith("Benchmark") || name.startsWith("Fuzz")) &&
                       name.length() > 4;
            }

            private void emit(ExecutionContext ctx, String testName, String issue, String severity, String evidence) {
                // The same path fills both path columns. The call throws if no SourceFile encloses
                // the cursor.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, testName, issue, severity, "go", evidence
                ));
            }
        };
    }
}
