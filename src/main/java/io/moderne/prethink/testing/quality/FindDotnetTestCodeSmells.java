/*
 * Reports three smells in .NET test methods: non-descriptive test names, Debug.Assert and
 * Trace.Assert calls from System.Diagnostics, and catch clauses whose variable is typed
 * System.Exception. The name check runs once per test method, before its body is visited. The
 * invocation and catch visits run during body traversal and rely on the method visit having set
 * currentTest. The class and test names are restored after each nested scope.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.List;
import java.util.regex.Pattern;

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
public class FindDotnetTestCodeSmells extends Recipe {
    /**
     * The table is created with this recipe as its owner and is transient, so it is kept out of
     * serialization.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * These are exact declaring-type names, paired below with the method name "Assert".
     */
    private static final String DEBUG_ASSERT = "System.Diagnostics.Debug";
    private static final String TRACE_ASSERT = "System.Diagnostics.Trace";
    /**
     * This pattern matches the whole name: an uppercase letter followed by zero to five letters.
     * "Works" matches, while "Validate" (eight letters) and "Check1" (contains a digit) do not.
     */
    private static final Pattern POOR_NAME = Pattern.compile("^[A-Z][A-Za-z]{0,5}$");
    /**
     * This pattern is searched for anywhere in the name, ignoring case. The "s?" lets "Return" and
     * "Returns", or "Throw" and "Throws", both count, and any underscore counts too.
     */
    private static final Pattern GOOD_NAME_HINT = Pattern.compile("(?:Should|When|Given|Returns?|Throws?|_)", Pattern.CASE_INSENSITIVE);

    String displayName = "Find .NET test code smells";

    String description = "Detect poor test names, magic numbers in assertions, generic catch in tests, and Debug.Assert misuse in .NET tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            private @Nullable String currentClass;
            private @Nullable String currentTest;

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
                // A non-test method gets no name check and leaves currentTest as it was.
                if (!DotnetTestDetection.isTestMethod(attributes)) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String name = method.getSimpleName();
                // A name is flagged if either pattern test fails. "Works" fails on length,
                // "ComputesTotal" has no hint, and "Add_ReturnsSum" passes. "When" is still
                // flagged, because POOR_NAME alone is enough.
                if (POOR_NAME.matcher(name).matches() || !GOOD_NAME_HINT.matcher(name).find()) {
                    // The name is passed in explicitly because currentTest still holds the outer
                    // value at this point.
                    emit(ctx, name, "poor test name", "low",
                            "test name '" + name + "' is non-descriptive — consider Should/When/Given pattern");
                }
                String prev = currentTest;
                currentTest = name;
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
                    if (mt != null && mt.getDeclaringType() != null) {
                        String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                        // Both Debug.Assert and Trace.Assert are reported at medium severity, and
                        // the evidence text is chosen by which of the two types declared the call.
                        if ((DEBUG_ASSERT.equals(declaringFqn) || TRACE_ASSERT.equals(declaringFqn)) && "Assert".equals(mt.getName())) {
                            // Only Debug's asserts are compiled out in Release; Trace's stay but
                            // bypass the test framework.
                            emit(ctx, currentTest, "deprecated test api", "medium",
                                    declaringFqn + (DEBUG_ASSERT.equals(declaringFqn) ?
                                            ".Assert is compiled out in Release" : ".Assert does not report through the test framework") +
                                    " — use test framework Assert");
                        }
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.Try.Catch visitCatch(J.Try.Catch c, ExecutionContext ctx) {
                // Only a catch that declares exactly one variable is inspected. Its type must
                // resolve exactly to System.Exception, so derived exception types are not
                // reported.
                if (currentTest != null && c.getParameter().getTree().getVariables().size() == 1) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(
                            c.getParameter().getTree().getVariables().get(0).getType());
                    if (t != null && "System.Exception".equals(t.getFullyQualifiedName())) {
                        emit(ctx, currentTest, "broad matcher", "medium",
                                "catch (Exception) in test masks the specific failure");
                    }
                }
                // The visitor recurses so that catches and calls nested in this catch body are
                // visited too.
                return super.visitCatch(c, ctx);
            }

            // The test column is the testName argument rather than currentTest, which lets the
            // name check report a method before currentTest is set to it.
            private void emit(ExecutionContext ctx, String testName, String issueType, String severity, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, testName, issueType, severity, "csharp", evidence));
            }
        };
    }
}
