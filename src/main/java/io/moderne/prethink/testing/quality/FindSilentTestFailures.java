/*
 * Reports three kinds of test that can pass without checking anything: Java assert statements
 * inside test methods, catch clauses in test methods that neither fail, assert nor throw, and test
 * methods with a body but no assertion call. Preconditions.check gates the anonymous
 * JavaIsoVisitor so that it runs only on source files in the "test" source set. Each finding
 * becomes one TestQualityIssues row holding the source path, the enclosing class, the method name,
 * the issue kind, the severity and a message. Each of the three visit overrides calls super after
 * its check, so an assert or try inside a reported method is still visited and can add its own
 * row.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.J;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindSilentTestFailures extends Recipe {

    /**
     * Data table that receives every row this recipe emits; being transient keeps it out of the
     * Lombok-generated equals and hashCode.
     */
    transient TestQualityIssues testQualityIssues =
            new TestQualityIssues(this);

    String displayName = "Find silent test failures";

    String description = "Detect silent test failures including Java assert keyword usage, " +
            "swallowed exceptions in try/catch blocks, and test methods missing assertions.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new HasSourceSet("test").getVisitor(),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Assert visitAssert(J.Assert assertStatement, ExecutionContext ctx) {
                        // The nearest enclosing method declaration decides, so an assert inside a
                        // method of an anonymous class is judged by that inner method, not by the
                        // test around it.
                        J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        if (enclosingMethod != null && TestDetection.isTestMethod(enclosingMethod)) {
                            String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                            String className = getClassName();
                            String methodName = enclosingMethod.getSimpleName();

                            testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                    sourcePath,
                                    className,
                                    methodName,
                                    "java assert in test",
                                    "high",
                                    "java",
                                    "Java `assert` keyword in test method " + methodName + "(). " +
                                    "The assert keyword is silently skipped when -ea is not enabled. " +
                                    "Replace with JUnit's assertEquals/assertTrue."
                            ));
                        }
                        return super.visitAssert(assertStatement, ctx);
                    }

                    @Override
                    public J.Try visitTry(J.Try tryBlock, ExecutionContext ctx) {
                        J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        if (enclosingMethod != null && TestDetection.isTestMethod(enclosingMethod)) {
                            // Each swallowed catch adds its own row, so a try with two empty catch
                            // clauses yields two identical rows for the same method.
                            for (J.Try.Catch catchBlock : tryBlock.getCatches()) {
                                if (isSwallowedException(catchBlock)) {
                                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                    String className = getClassName();
                                    String methodName = enclosingMethod.getSimpleName();

                                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                            sourcePath,
                                            className,
                                            methodName,
                                            "swallowed exception",
                                            "high",
                                            "java",
                                            "try/catch in test method " + methodName + "() swallows exceptions " +
                                            "without fail() or assertion. Exceptions that should cause test failure are silently ignored."
                                    ));
                                }
                            }
                        }
                        return super.visitTry(tryBlock, ctx);
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Methods without a body, such as abstract or interface declarations, and
                        // tests with an empty body are skipped, so an empty test is never reported
                        // as missing an assertion.
                        if (TestDetection.isTestMethod(method) &&
                                method.getBody() != null &&
                                !method.getBody().getStatements().isEmpty()) {
                            // TestDetection.hasAssertionInBody alone decides what counts here; the
                            // catch check below uses its own name list.
                            if (!TestDetection.hasAssertionInBody(method)) {
                                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                String className = getClassName();
                                String methodName = method.getSimpleName();

                                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                        sourcePath,
                                        className,
                                        methodName,
                                        "missing assertion",
                                        "medium",
                                        "java",
                                        "Test method " + methodName + "() has no assertions (assert*, verify*, expect*, " +
                                        "should*, fail). The test will always pass regardless of behavior."
                                ));
                            }
                        }
                        // Calling super after the check lets visitAssert and visitTry run on the
                        // body of this same method.
                        return super.visitMethodDeclaration(method, ctx);
                    }

                    // Returns true when a catch clause does nothing that would fail the test; for
                    // example, catch (IOException e) { e.printStackTrace(); } is swallowed, while
                    // a body that calls fail("...") or contains throw e is not.
                    private boolean isSwallowedException(J.Try.Catch catchBlock) {
                        J.Block body = catchBlock.getBody();
                        // A catch with no statements, including one that holds only comments,
                        // counts as swallowed without running the scan below.
                        if (body.getStatements().isEmpty()) {
                            return true;
                        }
                        // Check if the catch block contains fail(), rethrow, or assertion
                        boolean[] hasFailOrThrowOrAssertion = {false};
                        // A one-element array acts as a mutable flag passed as the visitor's
                        // parameter, because the anonymous visitor cannot reassign a captured
                        // local variable.
                        new JavaIsoVisitor<boolean[]>() {
                            @Override
                            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, boolean[] found) {
                                // Once a match is found, later invocations are returned without
                                // descending into their arguments.
                                if (found[0]) {
                                    return invocation;
                                }
                                String name = invocation.getSimpleName();
                                // Matching is by simple name only, so any method whose name starts
                                // with assert, verify, expect or should counts, whatever class
                                // declares it, e.g. a helper named shouldRetry.
                                if ("fail".equals(name) || name.startsWith("assert") ||
                                        name.startsWith("verify") || name.startsWith("expect") || name.startsWith("should")) {
                                    found[0] = true;
                                }
                                // Descending into the select and the arguments finds an assertion
                                // nested inside another call, e.g. assertTrue(...) passed to a
                                // logging call.
                                return super.visitMethodInvocation(invocation, found);
                            }

                            @Override
                            public J.Throw visitThrow(J.Throw thrown, boolean[] found) {
                                // A throw anywhere in the catch body counts, including one inside
                                // a nested if branch or lambda, and its expression is not scanned
                                // further.
                                found[0] = true;
                                return thrown;
                            }
                        }.visit(body, hasFailOrThrowOrAssertion);
                        return !hasFailOrThrowOrAssertion[0];
                    }

                    // Uses the fully qualified name of the nearest enclosing class when its type
                    // is attributed; otherwise it falls back to the source path, so the class
                    // column can hold a file path.
                    private String getClassName() {
                        J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (classDecl != null && classDecl.getType() != null) {
                            return classDecl.getType().getFullyQualifiedName();
                        }
                        return getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                    }
                }
        );
    }
}
