/*
 * Walks C# trees with an attribute-aware visitor and adds TestQualityIssues rows for two
 * flaky-test signs. The first is a Thread.Sleep or Task.Delay call made while a test method is
 * being visited. The second is a static field declared directly in a test class that is not
 * constant and whose type is neither primitive nor string. Class and test-method visits overwrite
 * the visitor's context fields and restore them in finally blocks, so nested declarations see
 * their own context and outer values return afterwards.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.CSharpAttributes;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects .NET test patterns that commonly cause flaky tests: static waits (Thread.Sleep, Task.Delay)
 * inside test methods, and shared mutable state (static fields that are neither readonly nor const)
 * in test classes.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetFlakyTestPatterns extends Recipe {
    /**
     * Each pattern gives the declaring type and then the method name, and (..) matches any
     * argument list, so every overload of Sleep and Delay counts.
     */
    private static final MethodMatcher THREAD_SLEEP = new MethodMatcher("System.Threading.Thread Sleep(..)");
    private static final MethodMatcher TASK_DELAY = new MethodMatcher("System.Threading.Tasks.Task Delay(..)");

    /**
     * Transient, so Lombok leaves it out of equals and hashCode, and recipe instances compare
     * equal regardless of their table.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find .NET flaky test patterns";

    String description = "Detect patterns that commonly cause flaky .NET tests: static waits (Thread.Sleep, Task.Delay) " +
            "in test methods and shared mutable state (static fields that are neither readonly nor const) in test classes.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // Holds the fully qualified name of the class being visited, or its simple name when
            // the type is unresolved, and is null outside any class.
            private @Nullable String currentClass;
            // Set only inside a class that is a test class; saved and restored with currentClass.
            private boolean inTestClass;
            // Holds the simple name of the test method being visited. It is null outside test
            // methods, which turns the static-wait check off there.
            private @Nullable String currentTest;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // The outer values are saved before being overwritten, so a nested class gets its
                // own context. The finally block brings them back even if the visit throws.
                String prev = currentClass;
                boolean prevInTestClass = inTestClass;
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(classDecl.getType());
                currentClass = fq == null ? classDecl.getSimpleName() : fq.getFullyQualifiedName();
                // Computed for each class, so a nested non-test class inside a test class turns
                // the field check off for its own fields.
                inTestClass = isTestClass(classDecl, attributes);
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClass = prev;
                    inTestClass = prevInTestClass;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // Non-test methods keep the enclosing test, so a local function of a test is part
                // of it; at class level there is none.
                if (!DotnetTestDetection.isTestMethod(attributes)) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String prev = currentTest;
                currentTest = method.getSimpleName();
                try {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Only calls made while currentTest is set are reported, so a sleep in a
                // class-level helper, constructor or setup method gives no row.
                if (currentTest != null && (THREAD_SLEEP.matches(method) || TASK_DELAY.matches(method))) {
                    // THREAD_SLEEP is checked again to choose the label. A call matching only
                    // TASK_DELAY is labelled with the Task. prefix, giving Task.Delay.
                    String call = (THREAD_SLEEP.matches(method) ? "Thread." : "Task.") + method.getSimpleName();
                    emit(ctx, currentTest, "static wait", call + " in " + currentTest + "(). Static waits cause " +
                            "flakiness on slow CI machines. Replace with polling or event-based synchronization " +
                            "(await the operation, a TaskCompletionSource or SemaphoreSlim).");
                }
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                                                                    ExecutionContext ctx) {
                // Locals are skipped by their enclosing method, fields of non-test classes by the
                // class check.
                if (inTestClass && getCursor().firstEnclosing(J.MethodDeclaration.class) == null
                        && multiVariable.hasModifier(J.Modifier.Type.Static) && !isConstant(multiVariable)) {
                    // The field's declared type may be null when it is unresolved, and the message
                    // then reports it as unknown.
                    JavaType type = multiVariable.getType();
                    // As in FindFlakyTestPatterns, primitives (C#'s string among them) and strings
                    // are left out as the usual constants.
                    if (!(type instanceof JavaType.Primitive) && !TypeUtils.isOfClassType(type, "System.String")) {
                        // One row is added per declared name, so static List<int> a, b; gives two
                        // rows.
                        for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                            emit(ctx, null, "shared mutable state", String.format(
                                    "Static mutable field '%s' (type: %s) in %s. Shared mutable state between tests " +
                                    "causes ordering-dependent failures. Make it readonly or create fresh instances " +
                                    "per test in the constructor (xUnit), [SetUp] (NUnit) or [TestInitialize] (MSTest).",
                                    var.getSimpleName(), type == null ? "unknown" : type.toString(), currentClass));
                        }
                    }
                }
                return super.visitVariableDeclarations(multiVariable, ctx);
            }

            // Every row gets severity high and language csharp, and takes its class from
            // currentClass at the moment of the finding.
            private void emit(ExecutionContext ctx, @Nullable String testName, String issueType, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, testName, issueType, "high", "csharp", evidence));
            }
        };
    }

    /**
     * A test class is marked [TestClass] (MSTest) or [TestFixture] (NUnit), or declares a test method:
     * xUnit has no class attribute, and NUnit does not require one.
     */
    private static boolean isTestClass(J.ClassDeclaration classDecl, List<J.Annotation> attributes) {
        if (CSharpAttributes.has(attributes, DotnetTestDetection.MSTEST_CLASS)
                || CSharpAttributes.has(attributes, DotnetTestDetection.NUNIT_TEST_FIXTURE)) {
            return true;
        }
        // Only direct members of the body are scanned, so a test method inside a nested type does
        // not make the outer class a test class. Each member must be a Cs.AnnotatedStatement
        // wrapping a method declaration.
        for (Statement member : classDecl.getBody().getStatements()) {
            if (member instanceof Cs.AnnotatedStatement
                    && ((Cs.AnnotatedStatement) member).getStatement() instanceof J.MethodDeclaration
                    && DotnetTestDetection.isTestMethod(CSharpAttributes.of(member))) {
                return true;
            }
        }
        return false;
    }

    /**
     * C#'s readonly and const may come as language-extension modifiers or as final: either keeps the
     * field from being reassigned.
     */
    private static boolean isConstant(J.VariableDeclarations field) {
        // Final is matched by modifier type, and readonly and const by keyword text. Any one of
        // them is enough.
        for (J.Modifier m : field.getModifiers()) {
            if (m.getType() == J.Modifier.Type.Final || "readonly".equals(m.getKeyword()) || "const".equals(m.getKeyword())) {
                return true;
            }
        }
        return false;
    }
}
