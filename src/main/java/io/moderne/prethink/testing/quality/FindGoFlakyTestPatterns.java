/*
 * Reports time.Sleep and rand.Seed calls inside Go test, benchmark and fuzz functions of *_test.go
 * files as TestQualityIssues rows. isAcceptable limits the visitor to Go compilation units with
 * that suffix, visitMethodDeclaration stores the test function's name in currentTestFunction while
 * its body is visited, and visitMethodInvocation reports calls only while that field is set. The
 * field is the only state shared between visits, and it is restored after each function, so
 * outside test functions it is back to null.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import lombok.EqualsAndHashCode;
import lombok.Getter;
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
 * Detects Go-flaky patterns in {@code *_test.go} files:
 * <ul>
 *   <li>{@code time.Sleep} calls inside a Go test function — fixed-interval wait.</li>
 *   <li>{@code rand.Seed} calls inside a Go test function — non-deterministic randomness.</li>
 * </ul>
 *
 * <p>Only functions whose names match Go test naming conventions
 * (an uppercase letter following {@code Test}, {@code Benchmark}, or {@code Fuzz})
 * are scanned; other functions are ignored.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoFlakyTestPatterns extends Recipe {

    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    final String displayName = "Find Go flaky test patterns";

    @Getter
    final String description = "Detect time.Sleep and non-deterministic randomness in Go *_test.go files.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            // Name of the innermost test function being visited, or null when none is.
            private @Nullable String currentTestFunction;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit &&
                        sourceFile.getSourcePath().toString().endsWith("_test.go");
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                String name = method.getSimpleName();
                // Non-test functions are returned without calling super, so the calls inside them
                // are never visited.
                if (!isGoTest(name)) {
                    return method;
                }
                // Saving the old value and restoring it in finally keeps the field correct for
                // nested declarations and when super throws.
                String previous = currentTestFunction;
                currentTestFunction = name;
                try {
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentTestFunction = previous;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                if (currentTestFunction != null) {
                    JavaType.Method type = inv.getMethodType();
                    if (type != null) {
                        JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                        if (declaring != null) {
                            String fqn = declaring.getFullyQualifiedName();
                            String method = inv.getSimpleName();
                            // Both checks test the declaring type's name by substring, so a Sleep
                            // declared on any type whose name contains "time" is reported too; the
                            // two branches exclude each other.
                            if (fqn.contains("time") && "Sleep".equals(method)) {
                                emit(ctx, "static wait", "high", "time.Sleep call in test");
                            } else if (fqn.contains("math/rand") && "Seed".equals(method)) {
                                emit(ctx, "non-deterministic randomness", "medium", "rand.Seed call in test");
                            }
                        }
                    }
                }
                // super runs after the check, so invocations nested in the arguments are also
                // visited and can be reported.
                return super.visitMethodInvocation(inv, ctx);
            }

            private boolean isGoTest(String name) {
                // The index equals the prefix length, 9 for "Benchmark" and 4 for "Test" or
                // "Fuzz". TestFoo and BenchmarkParse match, while Test (too short), Testing and
                // Fuzzy (lowercase letter after the prefix) do not.
                return (name.startsWith("Test") || name.startsWith("Benchmark") || name.startsWith("Fuzz")) &&
                        name.length() > (name.startsWith("Benchmark") ? 9 : 4) &&
                        Character.isUpperCase(name.charAt(name.startsWith("Benchmark") ? 9 : 4));
            }

            private void emit(ExecutionContext ctx, String issue, String severity, String evidence) {
                // Called only while currentTestFunction is set, so the method name column is never
                // null here; the language column is always "go".
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // The class name column receives the source path as well.
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, currentTestFunction, issue, severity, "go", evidence
                ));
            }
        };
    }
}
