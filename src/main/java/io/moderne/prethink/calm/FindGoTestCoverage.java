package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;

/**
 * Scans Go {@code _test.go} files for {@code Test*}, {@code Benchmark*},
 * and {@code Fuzz*} functions and records them in {@link TestMapping}.
 *
 * <p>Go test functions use a naming convention (not annotations) so this
 * recipe matches on:
 * <ul>
 *   <li>Function name starts with {@code Test} followed by an uppercase letter</li>
 *   <li>Function name starts with {@code Benchmark} followed by an uppercase letter</li>
 *   <li>Function name starts with {@code Fuzz} followed by an uppercase letter</li>
 *   <li>File path ends with {@code _test.go}</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoTestCoverage extends Recipe {

    transient TestMapping testMapping = new TestMapping(this);

    String displayName = "Find Go test coverage";
    String description = "Identify Go test/benchmark/fuzz functions in *_test.go files " +
                         "and record them in the test mapping table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Files rejected here are never visited, so visitMethodDeclaration only sees Go
                // files ending in _test.go.
                if (!(sourceFile instanceof Go.CompilationUnit)) {
                    return false;
                }
                String path = sourceFile.getSourcePath().toString();
                return path.endsWith("_test.go");
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                              ExecutionContext ctx) {
                String name = method.getSimpleName();
                if (!isGoTestFunction(name)) {
                    // super is never called on either path, so declarations nested inside a
                    // function body are not visited.
                    return method;
                }

                String sourcePath = getCursor()
                        .firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                // The test class is a directory name taken from the path, not a Go package clause.
                String testClass = packageName(sourcePath);

                // Only the file, the derived package and the function name are known. Nullable
                // values stay null and the three counts are fixed at 0.
                testMapping.insertRow(ctx, new TestMapping.Row(
                        sourcePath,
                        testClass,
                        name,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        0L,
                        0L
                ));

                return method;
            }

            private boolean isGoTestFunction(String name) {
                // Rejects bare "Test" and "Fuzz" and keeps charAt(4) below in bounds.
                if (name.length() <= 4) {
                    return false;
                }
                // "TestFoo" passes, while "Testing" fails on its lowercase 'i'.
                if (name.startsWith("Test")) {
                    // Go test funcs: Test followed by an uppercase letter
                    return Character.isUpperCase(name.charAt(4));
                }
                // The length must exceed 9 for charAt(9): "Benchmark" alone is rejected and
                // "BenchmarkX" is accepted.
                if (name.length() > 9 && name.startsWith("Benchmark")) {
                    return Character.isUpperCase(name.charAt(9));
                }
                if (name.length() > 4 && name.startsWith("Fuzz")) {
                    return Character.isUpperCase(name.charAt(4));
                }
                return false;
            }

            /**
             * Derives a pseudo package/module name from the file path.
             * E.g., {@code internal/service/user_test.go} → {@code service}.
             */
            private String packageName(String sourcePath) {
                // Example: for "internal/service/user_test.go", slash is 16 and prevSlash is 8,
                // giving "service". "user_test.go" and "/user_test.go" give ".".
                int slash = sourcePath.lastIndexOf('/');
                if (slash <= 0) {
                    return ".";
                }
                int prevSlash = sourcePath.lastIndexOf('/', slash - 1);
                // With only one directory level, for example "a/x_test.go", that directory "a" is
                // returned.
                return prevSlash < 0 ? sourcePath.substring(0, slash) : sourcePath.substring(prevSlash + 1, slash);
            }
        };
    }
}
