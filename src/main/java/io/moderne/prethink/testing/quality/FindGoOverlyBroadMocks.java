/*
 * Reports testify mock.Anything field accesses and mock.AnythingOfType calls inside Go test,
 * benchmark and fuzz functions of _test.go files. visitMethodDeclaration sets currentTest for the
 * duration of a test's body. visitFieldAccess and visitMethodInvocation act only while currentTest
 * is set, and they match on the simple name plus a type whose fully qualified name contains
 * "testify/mock". emit writes a TestQualityIssues row with the current test name, rated medium for
 * Anything and low for AnythingOfType.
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
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoOverlyBroadMocks extends Recipe {

    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Go overly broad mocks";
    String description = "Detect testify mock.Anything / mock.AnythingOfType usage in Go tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Non-null only while a test body is being visited, and read by emit as the row's test
            // name.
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
                // The previous name is saved and restored in finally, so the state is reset even
                // if visiting throws, and a nested declaration leaves the outer test's name
                // intact.
                String prev = currentTest;
                currentTest = name;
                try {
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fa, ExecutionContext ctx) {
                // Only the target's type is checked. When it is unresolved, asFullyQualified
                // yields null and nothing is reported, so an untyped mock.Anything goes unflagged.
                if (currentTest != null && "Anything".equals(fa.getSimpleName())) {
                    JavaType type = fa.getTarget().getType();
                    JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                    // This is a substring test, so any package path containing "testify/mock"
                    // qualifies, including a vendored copy.
                    if (fq != null && fq.getFullyQualifiedName().contains("testify/mock")) {
                        emit(ctx, "overly broad mock", "medium", "mock.Anything used as argument matcher");
                    }
                }
                // Calling super keeps the descent going, so nested expressions inside the target
                // are visited too.
                return super.visitFieldAccess(fa, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                if (currentTest != null && "AnythingOfType".equals(inv.getSimpleName())) {
                    // getMethodType is null when the call could not be resolved, and such calls
                    // are skipped.
                    JavaType.Method type = inv.getMethodType();
                    if (type != null) {
                        // The check uses the declaring type of the method, not the receiver
                        // expression, so the package must be resolved for a match.
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type.getDeclaringType());
                        if (fq != null && fq.getFullyQualifiedName().contains("testify/mock")) {
                            emit(ctx, "overly broad mock", "low", "mock.AnythingOfType matches any value of the specified type");
                        }
                    }
                }
                return super.visitMethodInvocation(inv, ctx);
            }

            private boolean isGoTest(String name) {
                // A prefix plus at least one more character is enough, so "Testdata" and a bare
                // "Benchmark" both count as tests here.
                return (name.startsWith("Test") || name.startsWith("Benchmark") || name.startsWith("Fuzz")) &&
                       name.length() > 4;
            }

            private void emit(ExecutionContext ctx, String issue, String severity, String evidence) {
                // The same path fills both path columns, and "go" fills the language column.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, currentTest, issue, severity, "go", evidence
                ));
            }
        };
    }
}
