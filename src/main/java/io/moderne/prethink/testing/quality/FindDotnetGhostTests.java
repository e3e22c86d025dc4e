/*
 * Reports two kinds of .NET test-quality rows into the TestQualityIssues table while walking C#
 * trees with an attribute-aware visitor. The first kind is an MSTest method whose enclosing class
 * neither has the MSTest class attribute nor is abstract; the second is a skip attribute that
 * gives no reason. The visitor keeps the current class name, and whether that class's MSTest tests
 * can run, in two fields. It sets them on entering each class and restores them on leaving, so
 * nested classes see their own values and each method reads the innermost class's values.
 * skipWithoutReason, isSkip and isBlank inspect attribute arguments without touching visitor
 * state.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.CSharpAttributes;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects .NET tests skipped without a documented reason, and MSTest test methods in a class
 * without [TestClass], which MSTest never runs.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetGhostTests extends Recipe {
    /**
     * Rows are written to this table, which is built with this recipe as its owner; Lombok's
     * equals and hashCode skip transient fields.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find .NET ghost tests";

    String description = "Detect .NET tests skipped without a documented reason, and MSTest test methods in a class " +
            "without [TestClass] that the test runner never executes.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new visitor is built on each call, and its fields carry per-class state between the
        // hook calls of one traversal.
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // Null until a class is entered, so a method outside any class is reported with a null
            // class name.
            private @Nullable String currentClass;
            // Whether the enclosing class can hold MSTest tests: it is marked [TestClass], or it is
            // abstract, a base whose tests run through a [TestClass] subclass.
            private boolean mstestRuns;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // The outer values are saved so the finally block can put them back once a nested
                // class has been visited.
                String prev = currentClass;
                boolean prevRuns = mstestRuns;
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(classDecl.getType());
                // Uses the fully qualified name when the type resolves, else the declaration's
                // simple name.
                currentClass = fq == null ? classDecl.getSimpleName() : fq.getFullyQualifiedName();
                mstestRuns = CSharpAttributes.has(attributes, DotnetTestDetection.MSTEST_CLASS)
                        || classDecl.hasModifier(J.Modifier.Type.Abstract);
                // Restoring in finally puts the outer values back on every exit path, returns and
                // exceptions alike.
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClass = prev;
                    mstestRuns = prevRuns;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                String name = method.getSimpleName();
                // Only methods whose detected framework is MSTest are checked: a [TestMethod] in a
                // plain class Foo gives a row, while the same method in an abstract class gives
                // none.
                if ("MSTest".equals(DotnetTestDetection.testFramework(attributes)) && !mstestRuns) {
                    emit(ctx, name, "missing annotation", "Method " + name + "() has [TestMethod] but its class " +
                            currentClass + " has no [TestClass] attribute. MSTest only runs test methods of [TestClass] " +
                            "classes, so this test never executes. Add [TestClass] to the class.");
                }
                // isIgnored only sees that a skip is there; the reason is checked here.
                if (DotnetTestDetection.isIgnored(attributes)) {
                    // Null means every skip attribute has a reason; otherwise the attribute's
                    // short name selects the advice text.
                    String skip = skipWithoutReason(attributes);
                    if (skip != null) {
                        // Ignore takes its reason as an argument, while xUnit takes a named Skip
                        // argument; for example, skip "Fact" gives the advice [Fact(Skip =
                        // "reason")].
                        String advice = "Ignore".equals(skip) ? "[Ignore(\"reason\")]" : "[" + skip + "(Skip = \"reason\")]";
                        emit(ctx, name, "skipped without reason", "[" + skip + "] skipped without reason on " + name +
                                "(). Skipped tests without documented reasons accumulate silently. Add a reason: " +
                                advice + ".");
                    }
                }
                // Calling super keeps the traversal going into the method's body and any nested
                // declarations.
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            // Every row has severity medium and language csharp, and its class is whatever
            // currentClass holds at the moment of the call.
            private void emit(ExecutionContext ctx, String testName, String issueType, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, testName, issueType, "medium", "csharp", evidence));
            }
        };
    }

    /**
     * The name of the first skip attribute whose reason is missing or blank ("Fact", "Theory",
     * "Ignore"), or null when every skip gives a reason.
     */
    private static @Nullable String skipWithoutReason(List<J.Annotation> attributes) {
        // Attributes are scanned in order and the first one without a reason is returned, so a
        // method with two such skips gives only one row.
        for (J.Annotation a : attributes) {
            String fqn = CSharpAttributes.fqn(a);
            boolean xunit = DotnetTestDetection.XUNIT_FACT.equals(fqn) || DotnetTestDetection.XUNIT_THEORY.equals(fqn);
            boolean ignore = DotnetTestDetection.NUNIT_IGNORE.equals(fqn) || DotnetTestDetection.MSTEST_IGNORE.equals(fqn);
            // An xUnit Fact or Theory counts as a skip only when it has a named Skip argument; an
            // NUnit or MSTest Ignore counts whether or not it has arguments. Every other attribute
            // is passed over.
            if (!(xunit && DotnetTestDetection.hasNamedArgument(a, "Skip")) && !ignore) {
                continue;
            }
            // xUnit's reason is the Skip argument; Ignore's is any argument, positional or named.
            boolean reason = false;
            // A null argument list is treated as empty, which leaves reason false.
            for (Expression arg : a.getArguments() == null ? Collections.<Expression>emptyList() : a.getArguments()) {
                // A named argument is unwrapped to its value, and a positional argument is taken
                // as it is.
                Expression value = arg instanceof J.Assignment ? ((J.Assignment) arg).getAssignment() : arg;
                // For xUnit only the Skip assignment is weighed, so [Fact(DisplayName = "x", Skip
                // = "")] still lacks a reason.
                if (xunit && !(arg instanceof J.Assignment && isSkip(((J.Assignment) arg).getVariable()))) {
                    continue;
                }
                // The OR makes one non-blank qualifying argument enough, whatever its position.
                reason |= !isBlank(value);
            }
            if (!reason) {
                // Drops "Attribute" from the simple name, so IgnoreAttribute becomes Ignore and
                // matches the advice text.
                return CSharpAttributes.simpleName(fqn).replace("Attribute", "");
            }
        }
        return null;
    }

    /**
     * Matches only a plain identifier named Skip on the left side of a named argument.
     */
    private static boolean isSkip(Expression variable) {
        return variable instanceof J.Identifier && "Skip".equals(((J.Identifier) variable).getSimpleName());
    }

    /**
     * A missing argument or a string literal of blanks; any other expression, such as a constant,
     * counts as a reason without looking inside it.
     */
    private static boolean isBlank(Expression arg) {
        // An empty argument slot, as in empty parentheses, counts as blank.
        if (arg instanceof J.Empty) {
            return true;
        }
        if (arg instanceof J.Literal) {
            // A null literal or a string of whitespace is blank: for example, "  " trims to empty.
            // Non-string literals such as numbers print non-empty text and so count as a reason.
            Object value = ((J.Literal) arg).getValue();
            return value == null || value.toString().trim().isEmpty();
        }
        return false;
    }
}
