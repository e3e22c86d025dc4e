/*
 * Reports static waits and static non-final fields in test sources to the TestQualityIssues table.
 * The visitor runs only on source files that the HasSourceSet("test") precondition accepts. It
 * tracks the enclosing class's fully qualified name and the enclosing method's name in two fields,
 * which each declaration visit sets and then restores. Sleep calls are matched with four
 * MethodMatchers and reported under the current method. A field declaration is reported only when
 * a class but no method encloses it, with one row per declared variable.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Detect patterns that commonly cause flaky tests in both Java and Python code.
 *
 * This recipe identifies two flaky patterns:
 * 1. Static waits (Thread.sleep, TimeUnit.sleep, time.sleep, asyncio.sleep) - tests with time-based dependencies
 * 2. Shared mutable state (static non-final fields) - unpredictable test execution order
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindFlakyTestPatterns extends Recipe {
    /**
     * Each pattern matches sleep on the named type with any argument list; the Python ones use the
     * module names time and asyncio in the type position.
     */
    private static final MethodMatcher THREAD_SLEEP = new MethodMatcher("java.lang.Thread sleep(..)");
    private static final MethodMatcher TIME_UNIT_SLEEP = new MethodMatcher("java.util.concurrent.TimeUnit sleep(..)");
    private static final MethodMatcher PYTHON_TIME_SLEEP = new MethodMatcher("time sleep(..)");
    private static final MethodMatcher PYTHON_ASYNCIO_SLEEP = new MethodMatcher("asyncio sleep(..)");

    /**
     * Output table for every finding; transient keeps it out of Java serialization and of the
     * Lombok-generated equals and hashCode.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find flaky test patterns";
    String description = "Detect patterns that commonly cause flaky tests in Java and Python code, including static waits " +
            "(Thread.sleep, TimeUnit.sleep) and shared mutable state (static non-final fields in test classes).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {

        // Preconditions.check runs the inner visitor only on a source file for which the
        // HasSourceSet visitor reports a match, so other sources produce no rows.
        return Preconditions.check(new HasSourceSet("test").getVisitor(), new JavaIsoVisitor<ExecutionContext>() {
            // Fully qualified name of the innermost resolved class; when it is null, rows use the
            // source path in its place.
            private @Nullable String currentClassName;
            // Simple name of the innermost enclosing method, test or not; null between methods,
            // which is how visitVariableDeclarations tells fields from locals.
            private @Nullable String currentMethodName;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                // The body of an unresolved class is not visited, so no sleep call or field inside
                // it, nested classes included, is reported.
                if (type == null) {
                    return classDecl;
                }

                String previousClassName = currentClassName;
                currentClassName = type.getFullyQualifiedName();
                // The name is restored after the subtree so a nested class's name does not carry
                // over to the outer class's later members.
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);
                currentClassName = previousClassName;
                return result;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                String previousMethodName = currentMethodName;
                // Set for every method, so a class declared inside a method still sees a method
                // name, and its fields are skipped as if they were locals.
                currentMethodName = method.getSimpleName();
                J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);
                currentMethodName = previousMethodName;
                return result;
            }

            /**
             * Check for static waits (Java or Python).
             */
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Computed before any check because it fills the path column and stands in for a
                // missing class or method name.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Check Python time.sleep and asyncio.sleep
                if (TestDetection.isPython(getCursor()) && (PYTHON_TIME_SLEEP.matches(method) || PYTHON_ASYNCIO_SLEEP.matches(method))) {
                    // Python sleeps use the call's own simple name, e.g. time.sleep(1) inside
                    // test_poll gives 'sleep() in test_poll(). ...'.
                    String evidence = String.format(
                            "%s in %s. Static waits cause flakiness on slow CI machines. " +
                            "Replace with polling or event-based synchronization.",
                            method.getSimpleName() + "()",
                            currentMethodName != null ? (currentMethodName + "()") : sourcePath);

                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            currentClassName != null ? currentClassName : sourcePath,
                            currentMethodName,
                            "static wait",
                            "high",
                            "python",
                            evidence));
                    // Returning here skips the Java checks below, so a Python call yields one row
                    // at most.
                    return super.visitMethodInvocation(method, ctx);
                }

                // Check Java Thread.sleep() calls
                if (THREAD_SLEEP.matches(method)) {
                    // Only the first argument is printed, trimmed; an empty argument list prints
                    // as an empty string, e.g. Thread.sleep(1000) in testRetry gives
                    // 'Thread.sleep(1000) in testRetry(). ...'.
                    String args = method.getArguments().isEmpty() ? "" :
                            method.getArguments().get(0).printTrimmed(getCursor());

                    String evidence = String.format(
                            "Thread.sleep(%s) in %s. Static waits cause flakiness on slow CI machines. " +
                            "Replace with Awaitility: await().atMost(5, SECONDS).until(() -> condition).",
                            args,
                            currentMethodName != null ? (currentMethodName + "()") : sourcePath);

                    // Outside any method, as in a field initializer, the method column is null and
                    // the evidence names the source path instead.
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            currentClassName != null ? currentClassName : sourcePath,
                            currentMethodName,
                            "static wait",
                            "high",
                            "java",
                            evidence));
                }

                // Check TimeUnit sleep calls
                if (TIME_UNIT_SLEEP.matches(method)) {
                    // The evidence always reads TimeUnit.sleep whatever unit the call is made on,
                    // e.g. SECONDS.sleep(2) prints TimeUnit.sleep(2).
                    String args = method.getArguments().isEmpty() ? "" :
                            method.getArguments().get(0).printTrimmed(getCursor());

                    String evidence = String.format(
                            "TimeUnit.sleep(%s) in %s. Static waits cause flakiness on slow CI machines. " +
                            "Replace with Awaitility: await().atMost(5, SECONDS).until(() -> condition).",
                            args,
                            currentMethodName != null ? (currentMethodName + "()") : sourcePath);

                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            currentClassName != null ? currentClassName : sourcePath,
                            currentMethodName,
                            "static wait",
                            "high",
                            "java",
                            evidence));
                }

                // Reached for Java matches and non-matches alike, so arguments and nested calls
                // are still visited.
                return super.visitMethodInvocation(method, ctx);
            }

            /**
             * Check for shared mutable state (static non-final fields aka class-level mutable attributes).
             */
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // Inside a method this is a local or parameter, and without a class there is no
                // owner, so neither is treated as a field.
                if (currentMethodName != null || currentClassName == null) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                // Check: static && !final
                if (!multiVariable.hasModifier(J.Modifier.Type.Static) ||
                        multiVariable.hasModifier(J.Modifier.Type.Final)) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                // Skip primitive fields
                JavaType type = multiVariable.getType();
                // Primitive static fields, such as a static int counter, are not reported; only
                // reference types continue.
                if (type instanceof JavaType.Primitive) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }
                // Skip static String fields (usually constants)
                if (type instanceof JavaType.FullyQualified) {
                    // Only a resolved java.lang.String is skipped; any other reference type, or a
                    // null type, goes on to be reported.
                    if ("java.lang.String".equals(((JavaType.FullyQualified) type).getFullyQualifiedName())) {
                        return super.visitVariableDeclarations(multiVariable, ctx);
                    }
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // isPython chooses the advice text, while the language column comes from a
                // separate sourceLanguage call.
                boolean isPython = TestDetection.isPython(getCursor());
                String language = TestDetection.sourceLanguage(getCursor());

                // Each variable in a multi-declaration gets its own row, e.g. static List<String>
                // a, b; yields two rows with the same type text.
                for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                    String fieldName = var.getSimpleName();
                    // A declaration whose type is null is described as unknown.
                    String typeName = type != null ? type.toString() : "unknown";
                    String advice = isPython ?
                            "Initialize in setUp() or use a fixture to create fresh instances per test." :
                            "Use @BeforeEach to initialize fresh instances or make the field final.";

                    String evidence = String.format(
                            "Static mutable field '%s' (type: %s) in %s. Shared mutable state between tests " +
                            "causes ordering-dependent failures. %s",
                            fieldName,
                            typeName,
                            currentClassName,
                            advice);

                    // The method column is null because the field belongs to the class, not to one
                    // test.
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            currentClassName,
                            null,
                            "shared mutable state",
                            "high",
                            language,
                            evidence));
                }

                // Super is still called so initializers are visited, and sleep calls inside them
                // are reported by visitMethodInvocation.
                return super.visitVariableDeclarations(multiVariable, ctx);
            }
        });
    }
}
