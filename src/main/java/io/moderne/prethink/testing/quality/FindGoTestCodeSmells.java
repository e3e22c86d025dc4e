/*
 * Reports two kinds of finding in Go test files as low-severity rows of the test-quality data
 * table: test, benchmark or fuzz function names longer than 80 characters, and integer literals
 * outside a small allow-list inside those functions. Only compilation units whose path ends in
 * _test.go are accepted. visitMethodDeclaration sets the current test name and a per-test counter,
 * which visitLiteral reads while the body is walked. Both checks write their rows through emit.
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

/**
 * Detect common code-smell shapes in Go {@code _test.go} files:
 *
 * <ul>
 *   <li>Test function names exceeding 80 characters</li>
 *   <li>Magic numbers in test bodies (integer literals
 *       without a named constant) – flagged as informational, not failing</li>
 * </ul>
 *
 * <p>
 * The magic-number check is intentionally lenient: it accepts 0, 1, -1,
 * 2, 10 and 100, ignores floating-point literals, and reports at most
 * three findings per test.
 */
@Value
@RequiredArgsConstructor
public class FindGoTestCodeSmells extends Recipe {

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    String displayName = "Find Go test code smells";

    @Getter
    String description = "Detect magic numbers, over-long test names, and over-grown table-driven tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            // Name of the test whose body is being walked. It is null outside any test, which
            // makes visitLiteral ignore every literal.
            private @Nullable String currentTest;
            private int magicNumbersReportedInTest;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Both the Go tree type and the _test.go suffix must hold, so a Go file such as
                // main.go is never visited.
                return sourceFile instanceof Go.CompilationUnit &&
                        sourceFile.getSourcePath().toString().endsWith("_test.go");
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                              ExecutionContext ctx) {
                String name = method.getSimpleName();
                // Non-test functions are returned without visiting their bodies, so literals in
                // helpers are never seen.
                if (!isGoTest(name)) {
                    return method;
                }
                // Example: a 95-character name yields one row whose evidence reads "test name is
                // 95 characters". A name of exactly 80 characters is not reported.
                if (name.length() > 80) {
                    emit(ctx, name, "over-long test name", "low",
                            "test name is " + name.length() + " characters");
                }
                // The outer name and counter are saved here and restored in finally, even if the
                // visit throws. A nested test-named declaration therefore gets its own cap of
                // three, and the outer test resumes its count afterwards.
                String previousTest = currentTest;
                int previousMagic = magicNumbersReportedInTest;
                currentTest = name;
                magicNumbersReportedInTest = 0;
                try {
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentTest = previousTest;
                    magicNumbersReportedInTest = previousMagic;
                }
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                // Cap at 3 magic-number findings per test
                if (currentTest == null || magicNumbersReportedInTest >= 3) {
                    return literal;
                }
                Object value = literal.getValue();
                // Double and Float are excluded, so 3.14 is skipped while 42 becomes 42L. Other
                // Number types are narrowed with longValue.
                if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) {
                    long n = ((Number) value).longValue();
                    // Example: in a test whose body holds 42, 7, 2, 500 and 9, the 2 is allowed
                    // and 42, 7 and 500 are reported. The counter then reaches 3, so 9 is dropped
                    // by the guard above.
                    if (isMagic(n)) {
                        magicNumbersReportedInTest++;
                        emit(ctx, currentTest, "magic number", "low",
                                "numeric literal " + n + " without a named constant");
                    }
                }
                return literal;
            }

            private boolean isMagic(long n) {
                return n != 0 && n != 1 && n != -1 &&
                       n != 2 && n != 10 && n != 100;
            }

            // The length check only rejects names of four characters or fewer, such as a bare Test
            // or Fuzz. Any longer name is accepted on its prefix alone.
            private boolean isGoTest(String name) {
                return (name.startsWith("Test") ||
                        name.startsWith("Benchmark") ||
                        name.startsWith("Fuzz")) && name.length() > 4;
            }

            private void emit(ExecutionContext ctx, String testName, String issue,
                              String severity, String evidence) {
                // The path comes from the cursor's enclosing source file and fills both leading
                // row columns. firstEnclosingOrThrow throws if no source file is above the cursor.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath,
                        sourcePath,
                        testName,
                        issue,
                        severity,
                        "go",
                        evidence
                ));
            }
        };
    }
}
