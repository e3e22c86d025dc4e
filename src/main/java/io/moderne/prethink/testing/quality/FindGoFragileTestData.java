/*
 * Scans the string literals inside Go test, benchmark and fuzz functions of files ending in
 * _test.go, and writes a TestQualityIssues row for each literal that looks like a date, a Unix
 * absolute path under a few common roots, or a bare port. visitMethodDeclaration stores the test
 * name in currentTest while the body is visited. visitLiteral checks each string against the three
 * patterns, and emit reads currentTest and the enclosing source path to build the row. Functions
 * that fail isGoTest are returned without descending, so their literals are never checked.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import java.util.regex.Pattern;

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

@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoFragileTestData extends Recipe {

    /**
     * Collects every row this recipe emits; being transient, it is left out of the recipe's
     * serialized state.
     */
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Go fragile test data";
    String description = "Detect hardcoded dates, absolute paths, and hardcoded ports in Go tests.";

    /**
     * Uses find, so four digits, a dash, two digits, a dash and two digits anywhere in the string
     * count, optionally followed by T or a space and then hh:mm or hh:mm:ss.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(?:[T ]\\d{2}:\\d{2}(?::\\d{2})?)?");
    /**
     * Uses matches, so the whole literal must start with one of these six roots and have a further
     * character, e.g. "/tmp/x" matches while "/tmp/" and "/etc/hosts" do not.
     */
    private static final Pattern UNIX_ABS_PATH = Pattern.compile("^/(?:home|usr|opt|var|tmp|Users)/.+");
    /**
     * The whole literal must be a colon and four or five digits, so ":8080" matches but
     * "localhost:8080" and ":80" do not.
     */
    private static final Pattern PORT = Pattern.compile("^:\\d{4,5}$");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Name of the test being visited, or null outside any test; visitLiteral reports
            // nothing while it is null.
            private @Nullable String currentTest;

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
                // Restoring in finally resets the name even if visiting throws, and a nested
                // declaration hands the outer name back when it finishes.
                String prev = currentTest;
                currentTest = name;
                try {
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                if (currentTest != null && literal.getValue() instanceof String) {
                    String value = (String) literal.getValue();
                    // The checks run in order and at most one row is emitted per literal, so a
                    // path that also contains a date is reported only as a date.
                    if (DATE.matcher(value).find()) {
                        emit(ctx, "hardcoded date", "medium", value);
                    } else if (UNIX_ABS_PATH.matcher(value).matches()) {
                        emit(ctx, "hardcoded absolute path", "medium", value);
                    } else if (PORT.matcher(value).matches()) {
                        emit(ctx, "hardcoded port", "low", value);
                    }
                }
                return literal;
            }

            // "TestParse", "Test_parse" and "FuzzX" qualify, but a bare "Test", "Fuzz" or
            // "Benchmark" does not, nor a helper such as "Testdata" whose suffix starts lowercase,
            // which go test does not run.
            private boolean isGoTest(String name) {
                // The index is 9 after "Benchmark" and 4 after "Test" or "Fuzz", which share a
                // length. "BenchmarkX" has length 10 > 9 and charAt(9) 'X' passes. Digits and
                // underscores also pass, since only a lowercase letter is rejected.
                return (name.startsWith("Test") || name.startsWith("Benchmark") || name.startsWith("Fuzz")) &&
                       name.length() > (name.startsWith("Benchmark") ? 9 : 4) &&
                       !Character.isLowerCase(name.charAt(name.startsWith("Benchmark") ? 9 : 4));
            }

            private void emit(ExecutionContext ctx, String issue, String severity, String evidence) {
                // The same path fills both path columns. firstEnclosingOrThrow throws if the
                // cursor has no SourceFile ancestor.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, currentTest, issue, severity, "go", evidence
                ));
            }
        };
    }
}
