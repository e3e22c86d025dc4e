/*
 * Finds public, non-trivial Java methods that no test calls and reports them in the TestGaps
 * table. The scanner splits files by whether their path has a test or tests directory. In other
 * files it records every method with a body as a gap candidate, along with its complexity, its
 * triviality and the calls made from its body. In test files it marks the methods called directly
 * from test methods as covered. Coverage is matched whichever file is scanned first: test calls
 * are checked against methods already seen, and each new method is checked against test calls seen
 * earlier. The visitor then walks non-test classes again and inserts one row per uncovered
 * candidate, using the signature string from JavaType.Method.toString() as the key throughout.
 */
package io.moderne.prethink.testing.coverage;

import io.moderne.prethink.quality.MethodMetrics;
import io.moderne.prethink.table.TestGaps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Identify public methods that lack test coverage.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindTestGaps extends ScanningRecipe<FindTestGaps.Accumulator> {

    /**
     * Rows are inserted only during the visitor pass; the table is listed under the "architecture"
     * group.
     */
    transient TestGaps testGaps = new TestGaps(this).withGroup("architecture");

    String displayName = "Find test coverage gaps";
    String description = "Identify public non-trivial methods that lack test coverage. " +
                         "Reports gaps with cyclomatic complexity and risk scores to help prioritize where to add tests.";

    /**
     * Every collection is keyed by or holds method types whose toString() gives the signature
     * string. A second declaration with the same signature string replaces the first entry in
     * gapCandidates.
     */
    @Value
    public static class Accumulator {
        /**
         * Map of method signature to gap candidate for non-test methods
         */
        Map<String, GapCandidate> gapCandidates;

        /**
         * Set of method signatures that have test coverage (called from test methods)
         */
        Set<String> coveredMethodSignatures;

        /**
         * Map of implementation class FQN to source file path
         */
        Map<String, String> implementationClasses;

        /**
         * Set of all implementation methods we've seen
         */
        Set<JavaType.Method> implementationMethods;

        /**
         * Map of method signature to number of callers (for risk assessment)
         */
        Map<String, Integer> methodCallCounts;

        /**
         * Methods called from test methods, kept for implementation methods scanned after the test.
         */
        Set<JavaType.Method> testCalledMethods;
    }

    /**
     * Internal representation of a method eligible for gap detection
     */
    @Value
    static class GapCandidate {
        String sourcePath;
        String className;
        String methodName;
        String methodSignature;
        /**
         * Computed once by MethodMetrics in the scanner; it feeds the triviality check and is the
         * base of the risk score.
         */
        int cyclomaticComplexity;
        /**
         * Taken only from the modifiers written on the declaration.
         */
        boolean isPublic;
        boolean isTrivial;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Arguments follow the field order of the Lombok-generated constructor: candidates,
        // covered signatures, classes, implementation methods, call counts, test-called methods.
        return new Accumulator(
                new HashMap<>(),
                new HashSet<>(),
                new HashMap<>(),
                new HashSet<>(),
                new HashMap<>(),
                new HashSet<>()
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // The scanner only collects facts into the accumulator and returns every tree unchanged.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without type attribution no fully qualified name or method types are available,
                // so the class and its methods are skipped.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                String fqn = classDecl.getType().getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Test classes are handled entirely by processTestClass, and super is not called,
                // so their methods never reach this scanner's visitMethodDeclaration through this
                // path.
                if (isTestPath()) {
                    // Collect test methods for coverage analysis
                    return processTestClass(classDecl, ctx, acc);
                } else {
                    // Collect implementation classes
                    acc.getImplementationClasses().put(fqn, sourcePath);
                }

                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Keeps test-path methods out of the candidate set however they are reached.
                if (isTestPath()) {
                    return method;
                }

                JavaType.Method methodType = method.getMethodType();
                // Abstract and interface methods without a body, and unattributed methods, never
                // become candidates.
                if (methodType == null || method.getBody() == null) {
                    return method;
                }

                // Record all implementation methods
                acc.getImplementationMethods().add(methodType);

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                String className = methodType.getDeclaringType().getFullyQualifiedName();
                String methodName = method.getSimpleName();
                String methodSig = methodType.toString();

                // Tests scanned before this file could not match it yet, so their calls are
                // matched here.
                for (JavaType.Method calledMethod : acc.getTestCalledMethods()) {
                    // Handles the case where FooTest was scanned before Foo: the call to Foo.bar()
                    // is already in testCalledMethods, so the Foo.bar declaration is marked
                    // covered when it is visited here. The loop stops at the first match.
                    if (TypeUtils.isOfType(calledMethod, methodType)) {
                        acc.getCoveredMethodSignatures().add(methodSig);
                        break;
                    }
                }

                boolean isPublic = method.hasModifier(J.Modifier.Type.Public);
                int complexity = MethodMetrics.cyclomaticComplexity(method);
                boolean trivial = isTrivialMethod(method, complexity);

                // Add as gap candidate (reported later unless covered by tests)
                acc.getGapCandidates().put(methodSig, new GapCandidate(
                        sourcePath, className, methodName, methodSig,
                        complexity, isPublic, trivial
                ));

                // Count method calls for risk scoring
                countMethodCalls(method, acc);

                // The candidate is stored even when it is covered, private or trivial; those
                // filters are applied in the visitor pass.
                return method;
            }

            // Runs a separate visitor over the whole test class, including nested classes,
            // starting from the parent cursor so that its cursor chain still leads to the
            // enclosing source file.
            private J.ClassDeclaration processTestClass(J.ClassDeclaration classDecl, ExecutionContext ctx, Accumulator acc) {
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        if (method.getMethodType() == null || method.getBody() == null) {
                            return method;
                        }

                        // Check if this is a test method
                        if (!isTestMethod(method)) {
                            // Helper and setup methods add no coverage. Only calls written
                            // directly in a test method's body count, not calls made through
                            // helpers.
                            return method;
                        }

                        // Find all implementation methods called from this test
                        Set<JavaType.Method> calledMethods = findCalledImplementationMethods(method, acc);

                        // Mark these methods as covered
                        for (JavaType.Method calledMethod : calledMethods) {
                            // Coverage is recorded by signature string, which the visitor pass
                            // looks up for each candidate.
                            acc.getCoveredMethodSignatures().add(calledMethod.toString());
                        }

                        return method;
                    }
                }.visit(classDecl, ctx, getCursor().getParentOrThrow());

                return classDecl;
            }

            private boolean isTestPath() {
                SourceFile sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class);
                String sourcePath = sourceFile.getSourcePath().toString();
                // Plain substring match on either separator style. "src/test/java/FooTest.java"
                // matches. "src/testing/Foo.java" does not, and neither does "test/Foo.java",
                // because there is no separator before "test".
                return sourcePath.contains("/test/") || sourcePath.contains("/tests/") ||
                       sourcePath.contains("\\test\\") || sourcePath.contains("\\tests\\");
            }

            private boolean isTestMethod(J.MethodDeclaration method) {
                // Check for @Test annotation
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    // Annotations without a resolvable type give null and are skipped, leaving
                    // only the name check.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType != null) {
                        String name = annoType.getFullyQualifiedName();
                        if ("org.junit.Test".equals(name) ||
                            "org.junit.jupiter.api.Test".equals(name) ||
                            "org.testng.annotations.Test".equals(name)) {
                            // JUnit 4, JUnit Jupiter and TestNG Test annotations are all accepted.
                            return true;
                        }
                    }
                }
                // Check for test naming convention
                return method.getSimpleName().startsWith("test");
            }

            private Set<JavaType.Method> findCalledImplementationMethods(J.MethodDeclaration testMethod, Accumulator acc) {
                Set<JavaType.Method> calledMethods = new HashSet<>();

                // Every attributed invocation in the test body is added to testCalledMethods,
                // library calls included, so that implementation methods scanned later can still
                // be matched.
                new JavaIsoVisitor<Set<JavaType.Method>>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Set<JavaType.Method> found) {
                        JavaType.Method invokedMethod = invocation.getMethodType();
                        if (invokedMethod != null) {
                            acc.getTestCalledMethods().add(invokedMethod);
                            // Check if this is an implementation method scanned so far (not a test
                            // utility); those scanned later are matched against testCalledMethods.
                            for (JavaType.Method implMethod : acc.getImplementationMethods()) {
                                // Each invocation is compared against every implementation method
                                // seen so far, stopping at the first match.
                                if (TypeUtils.isOfType(invokedMethod, implMethod)) {
                                    found.add(implMethod);
                                    break;
                                }
                            }
                        }
                        // Calling super visits nested invocations, so both calls in foo(bar()) are
                        // checked.
                        return super.visitMethodInvocation(invocation, found);
                    }
                }.visit(testMethod.getBody(), calledMethods);

                return calledMethods;
            }

            // Checks run in order, and the first rule that matches decides. For example, getName()
            // { return name; } with complexity 1 and one return statement is trivial. A void
            // setName(String n) { this.n = n; validate(); } with complexity 1 and two statements
            // is also trivial.
            private boolean isTrivialMethod(J.MethodDeclaration method, int complexity) {
                String name = method.getSimpleName();

                // Common trivial method patterns
                if ("toString".equals(name) || "hashCode".equals(name) || "equals".equals(name)) {
                    // Matched by name only, whatever the body or complexity.
                    return true;
                }

                // Getters and setters with simple bodies
                if ((name.startsWith("get") || name.startsWith("is")) &&
                    complexity == 1 && method.getBody() != null &&
                    method.getBody().getStatements().size() == 1) {
                    Statement stmt = method.getBody().getStatements().get(0);
                    if (stmt instanceof J.Return) {
                        return true;
                    }
                }

                // Void setters with simple bodies
                if (name.startsWith("set") && complexity == 1) {
                    JavaType.Method methodType = method.getMethodType();
                    // The return type is compared by identity with the Void primitive.
                    if (methodType != null && methodType.getReturnType() == JavaType.Primitive.Void) {
                        if (method.getBody() != null &&
                            method.getBody().getStatements().size() <= 2) {
                            return true;
                        }
                    }
                }

                // Very simple methods (1 statement, complexity 1)
                return complexity == 1 && method.getBody() != null && method.getBody().getStatements().size() <= 1;
            }

            // Counts every invocation in an implementation method body, keyed by the invoked
            // signature. Calls from test classes are never counted, because those classes do not
            // reach this method.
            private void countMethodCalls(J.MethodDeclaration method, Accumulator acc) {
                new JavaIsoVisitor<Accumulator>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Accumulator acc) {
                        JavaType.Method invokedType = invocation.getMethodType();
                        if (invokedType != null) {
                            String sig = invokedType.toString();
                            // The first call stores 1 and each later call adds 1, so three calls
                            // from one method count as 3.
                            acc.getMethodCallCounts().merge(sig, 1, Integer::sum);
                        }
                        return super.visitMethodInvocation(invocation, acc);
                    }
                }.visit(method.getBody(), acc);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Only process implementation classes
                if (sourcePath.contains("/test/") || sourcePath.contains("/tests/") ||
                    sourcePath.contains("\\test\\") || sourcePath.contains("\\tests\\")) {
                    return classDecl;
                }

                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                JavaType.Method methodType = method.getMethodType();
                if (methodType == null) {
                    return method;
                }

                String methodSig = methodType.toString();
                // Only methods recorded by the scanner have an entry, so methods without a body or
                // without attribution are never reported.
                GapCandidate candidate = acc.getGapCandidates().get(methodSig);

                if (candidate == null) {
                    return method;
                }

                // Skip non-public methods
                if (!candidate.isPublic()) {
                    return method;
                }

                // Skip trivial methods
                if (candidate.isTrivial()) {
                    return method;
                }

                // Check if this method is covered
                if (acc.getCoveredMethodSignatures().contains(methodSig)) {
                    return method;
                }

                // Found a gap!
                int callCount = acc.getMethodCallCounts().getOrDefault(methodSig, 0);
                // With complexity 4 and 2 counted calls, the score is 4 * (1 + 2) = 12. A method
                // never called scores its complexity alone.
                int riskScore = candidate.getCyclomaticComplexity() * (1 + callCount);

                // With complexity 4 the reason is "complexity 4, called by 1 method, no test
                // coverage" for one call, "methods" for two or more, and "complexity 4, no test
                // coverage" for none.
                String gapReason = buildGapReason(candidate, callCount);
                String suggestedTestClass = suggestTestClass(candidate.getClassName());

                // One row is written for each candidate that passes the public, non-trivial and
                // uncovered checks.
                testGaps.insertRow(ctx, new TestGaps.Row(
                        candidate.getSourcePath(),
                        candidate.getClassName(),
                        candidate.getMethodName(),
                        candidate.getMethodSignature(),
                        candidate.getCyclomaticComplexity(),
                        riskScore,
                        gapReason,
                        suggestedTestClass
                ));

                return method;
            }

            private String buildGapReason(GapCandidate candidate, int callCount) {
                StringBuilder reason = new StringBuilder();
                reason.append("complexity ").append(candidate.getCyclomaticComplexity());
                if (callCount > 0) {
                    reason.append(", called by ").append(callCount).append(" method");
                    if (callCount > 1) {
                        reason.append("s");
                    }
                }
                reason.append(", no test coverage");
                return reason.toString();
            }

            private @Nullable String suggestTestClass(String className) {
                if (StringUtils.isNullOrEmpty(className)) {
                    // Returning null leaves the suggested test class empty in the row.
                    return null;
                }
                // Simple convention: FooService -> FooServiceTest
                return className + "Test";
            }
        };
    }
}
