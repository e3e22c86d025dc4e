/*
 * Walks C# trees and, inside methods whose attributes mark them as tests, adds a row to the
 * TestQualityIssues table for each call to a broad argument matcher from Moq, NSubstitute or
 * FakeItEasy. The class and method visits set currentClass and currentTest and restore the outer
 * values afterwards, so nested scopes report against the right names. The invocation visit reads
 * those fields, and emit copies them into the row together with the source path. Calls are matched
 * by the declaring type and name of the resolved method type, so calls without type attribution
 * are never reported.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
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
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects overly-broad matchers in: Moq's It.IsAny / It.IsNotNull, NSubstitute's
 * Arg.Any, FakeItEasy's A.Ignored / A.That.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetOverlyBroadMocks extends Recipe {
    /**
     * The table is created with this recipe as its owner. It is transient, so it is kept out of
     * serialization, and Lombok's getter exposes it.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * These names are compared with equals against the declaring type's fully qualified name, so
     * only an exact match counts.
     */
    private static final String MOQ_IT          = "Moq.It";
    private static final String NSUBSTITUTE_ARG = "NSubstitute.Arg";
    private static final String NSUBSTITUTE_ARG_COMPAT = "NSubstitute.Arg.Compat";
    private static final String FAKEITEASY_A = "FakeItEasy.A";

    String displayName = "Find overly broad mocks in .NET tests";

    String description = "Detect It.IsAny<T> (Moq), Arg.Any<T> (NSubstitute) and A<T>.Ignored (FakeItEasy) matcher overuse in .NET tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // A null currentTest means the visitor is not inside a test method, and that switches
            // the matcher checks off.
            private @Nullable String currentClass;
            private @Nullable String currentTest;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // The outer class name is saved so that the finally block can restore it after a
                // nested class, even if visiting throws.
                String prev = currentClass;
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(classDecl.getType());
                // Without type attribution, the class falls back to its simple name instead of
                // being left null.
                currentClass = fq == null ? classDecl.getSimpleName() : fq.getFullyQualifiedName();
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClass = prev;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                String prev = currentTest;
                // A non-test method sets currentTest to null rather than keeping the outer value,
                // so calls in a non-test method visited inside a test are not reported under that
                // test.
                currentTest = DotnetTestDetection.isTestMethod(attributes) ? method.getSimpleName() : null;
                try {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (currentTest != null) {
                    JavaType.Method mt = method.getMethodType();
                    // Unresolved calls, or calls with no declaring type, are skipped.
                    if (mt != null && mt.getDeclaringType() != null) {
                        String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                        String name = mt.getName();
                        // For example, It.IsAny<int>() resolves to declaring type "Moq.It" and
                        // name "IsAny", giving a low-severity row with evidence "Moq It.IsAny<T>()
                        // — consider matching specific arguments".
                        if (MOQ_IT.equals(declaringFqn) && ("IsAny".equals(name) || "IsNotNull".equals(name))) {
                            emit(ctx, "broad matcher", "low", "Moq It." + name + "<T>() — consider matching specific arguments");
                        } else if ((NSUBSTITUTE_ARG.equals(declaringFqn) || NSUBSTITUTE_ARG_COMPAT.equals(declaringFqn)) && "Any".equals(name)) {
                            emit(ctx, "broad matcher", "low", "NSubstitute Arg.Any<T>() — consider matching specific arguments");
                        } else if (FAKEITEASY_A.equals(declaringFqn) && ("That".equals(name) || "Ignored".equals(name))) {
                            emit(ctx, "broad matcher", "low", "FakeItEasy A." + name + " — consider matching specific arguments");
                        }
                    }
                }
                // The visitor always recurses, so matchers nested in arguments are reached too. In
                // mock.Setup(x => x.Get(It.IsAny<int>())), the inner It.IsAny call is reported.
                return super.visitMethodInvocation(method, ctx);
            }

            // The language column is fixed to "csharp", and the class and test columns come from
            // the visitor's current scope.
            private void emit(ExecutionContext ctx, String issueType, String severity, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, currentTest, issueType, severity, "csharp", evidence));
            }
        };
    }
}
