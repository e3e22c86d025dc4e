/*
 * Flags two kinds of silent failure in .NET test methods: bodies that have statements but no
 * assertion call, and try statements with empty catch blocks. For each test method, the method
 * visit resets sawAssertion, lets the invocation visit set it while super traverses the body, and
 * checks it only after traversal returns. The class name, test name and flag are saved and
 * restored around each nested scope, so an inner test cannot clear or satisfy an outer one.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetSilentTestFailures extends Recipe {
    /**
     * The table is created with this recipe as its owner and is transient, so it is kept out of
     * serialization.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * The assertion class names are matched exactly against the declaring type's fully qualified
     * name.
     */
    private static final Set<String> ASSERT_TYPES = new HashSet<>(Arrays.asList(
            "Xunit.Assert",
            "NUnit.Framework.Assert",
            "NUnit.Framework.ClassicAssert",
            "NUnit.Framework.Legacy.ClassicAssert",
            "Microsoft.VisualStudio.TestTools.UnitTesting.Assert",
            "Microsoft.VisualStudio.TestTools.UnitTesting.CollectionAssert",
            "Microsoft.VisualStudio.TestTools.UnitTesting.StringAssert"
    ));
    /**
     * The trailing dot limits the prefix to types in the FluentAssertions namespace or its
     * sub-namespaces, so a namespace such as "FluentAssertionsX" does not match.
     */
    private static final String FLUENT_ASSERTIONS_NS_PREFIX = "FluentAssertions.";

    String displayName = "Find .NET silent test failures";

    String description = "Detect .NET test methods with no assertions, and swallowed exceptions inside tests.";

    /**
     * True for a call of a test framework's Assert types, of FluentAssertions, or of a method named
     * Throws or ThrowsAsync; shared with FindDotnetFragileTestData.
     */
    static boolean isAssertion(JavaType.@Nullable Method mt) {
        // An unresolved call never counts as an assertion, so a test whose only asserts lack type
        // information is still reported.
        if (mt == null || mt.getDeclaringType() == null) {
            return false;
        }
        String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
        // Throws and ThrowsAsync match by name alone, whatever type declares them.
        return ASSERT_TYPES.contains(declaringFqn)
                || declaringFqn.startsWith(FLUENT_ASSERTIONS_NS_PREFIX)
                || "Throws".equals(mt.getName())
                || "ThrowsAsync".equals(mt.getName());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            private @Nullable String currentClass;
            private @Nullable String currentTest;
            // This flag is true once an assertion call has been seen within the current test
            // method.
            private boolean sawAssertion;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                String prev = currentClass;
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(classDecl.getType());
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
                // A non-test method leaves currentTest and sawAssertion unchanged, so assertions
                // inside it still count toward an enclosing test.
                if (!DotnetTestDetection.isTestMethod(attributes)) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String prev = currentTest;
                // The outer flag is saved so that a nested test method cannot clear or satisfy the
                // enclosing test's state.
                boolean prevSaw = sawAssertion;
                currentTest = method.getSimpleName();
                sawAssertion = false;
                try {
                    J.MethodDeclaration result = super.visitMethodDeclaration(method, attributes, ctx);
                    // The check runs after the body has been traversed. A null body or a body with
                    // no statements is not reported. For example, a test whose body is just "var x
                    // = Compute();" gives a high-severity row "test Foo has no Assert/Should
                    // call".
                    if (!sawAssertion && method.getBody() != null && !method.getBody().getStatements().isEmpty()) {
                        emit(ctx, "missing assertion", "high", "test " + currentTest + " has no Assert/Should call");
                    }
                    return result;
                } finally {
                    currentTest = prev;
                    sawAssertion = prevSaw;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (currentTest != null) {
                    // The flag is only ever set within a test, never cleared, so one assertion
                    // anywhere in the body is enough, including one inside a lambda argument.
                    if (isAssertion(method.getMethodType())) {
                        sawAssertion = true;
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.Try visitTry(J.Try tryStmt, ExecutionContext ctx) {
                if (currentTest != null) {
                    // One row is emitted for each empty catch, so a try with two empty catch
                    // blocks yields two rows. Only the statement count is checked.
                    for (J.Try.Catch c : tryStmt.getCatches()) {
                        if (c.getBody().getStatements().isEmpty()) {
                            emit(ctx, "swallowed exception", "high", "empty catch block in test " + currentTest + " hides failures");
                        }
                    }
                }
                // The visitor recurses so that try statements nested in the try body or in the
                // catches are checked as well.
                return super.visitTry(tryStmt, ctx);
            }

            private void emit(ExecutionContext ctx, String issueType, String severity, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, currentTest, issueType, severity, "csharp", evidence));
            }
        };
    }
}
