package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.CSharpIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects hardcoded dates, timing-dependent assertions, and hardcoded ports/paths in .NET test code
 * that may cause flaky failures.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetFragileTestData extends Recipe {
    /**
     * Parse and ParseExact; TryParse is left out, as a test of parsing itself.
     */
    private static final MethodMatcher DATE_TIME_PARSE = new MethodMatcher("System.DateTime Parse*(..)");
    private static final MethodMatcher DATE_TIME_OFFSET_PARSE = new MethodMatcher("System.DateTimeOffset Parse*(..)");

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find .NET fragile test data";

    String description = "Detect hardcoded dates, timing-dependent assertions, and hardcoded ports/paths in .NET test code " +
            "that may cause flaky or environment-dependent test failures.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // Set while inside an assertion call, so a clock read nested in an assertion chain
            // (x.Should().BeLessThan(..)) gives one row, not one per call of the chain.
            private boolean inAssertion;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return DotnetTestDetection.isLikelyTestSource(sourceFile);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // new DateTime(year, month, day, ...): the constructors taking a year have three
                // arguments or more, while DateTime(ticks) and DateTimeOffset(ticks, offset) have
                // fewer.
                @Nullable String typeName = TypeUtils.isOfClassType(newClass.getType(), "System.DateTime") ? "DateTime" :
                        TypeUtils.isOfClassType(newClass.getType(), "System.DateTimeOffset") ? "DateTimeOffset" : null;
                if (typeName != null && newClass.getArguments().size() >= 3 && newClass.getArguments().get(0) instanceof J.Literal) {
                    Object year = ((J.Literal) newClass.getArguments().get(0)).getValue();
                    insertRow(ctx, "hardcoded date", "medium", "Hardcoded date new " + typeName + "(" + year +
                            ", ...) in test. This test will not reflect current date behavior and may break with " +
                            "time-sensitive logic. Use dates relative to DateTime.UtcNow or inject a TimeProvider.");
                }
                return super.visitNewClass(newClass, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if ((DATE_TIME_PARSE.matches(method) || DATE_TIME_OFFSET_PARSE.matches(method))
                        && !method.getArguments().isEmpty() && method.getArguments().get(0) instanceof J.Literal) {
                    Object value = ((J.Literal) method.getArguments().get(0)).getValue();
                    String typeName = DATE_TIME_PARSE.matches(method) ? "DateTime" : "DateTimeOffset";
                    insertRow(ctx, "hardcoded date", "medium", "Hardcoded date " + typeName + "." +
                            method.getSimpleName() + "(\"" + value + "\") in test. This test will not reflect current " +
                            "date behavior and may break with time-sensitive logic. Use dates relative to " +
                            "DateTime.UtcNow or inject a TimeProvider.");
                }
                boolean outermost = !inAssertion && FindDotnetSilentTestFailures.isAssertion(method.getMethodType());
                if (!outermost) {
                    return super.visitMethodInvocation(method, ctx);
                }
                if (readsClock(method)) {
                    insertRow(ctx, "timing assertion", "medium", "Timing-dependent assertion in test. " +
                            "Assertions on elapsed time are inherently flaky due to system load variation. " +
                            "Inject a fake TimeProvider or increase tolerance margins.");
                }
                inAssertion = true;
                try {
                    return super.visitMethodInvocation(method, ctx);
                } finally {
                    inAssertion = false;
                }
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                // Every string literal in a test source is checked, whatever call or field it
                // belongs to.
                if (literal.getValue() instanceof String && FindFragileTestData.isHardcodedPortOrPath((String) literal.getValue())) {
                    insertRow(ctx, "hardcoded port/path", "low", "Hardcoded port/path '" + literal.getValue() +
                            "' in test. Use dynamic port allocation or temp directories to avoid conflicts.");
                }
                return super.visitLiteral(literal, ctx);
            }

            private void insertRow(ExecutionContext ctx, String issueType, String severity, String evidence) {
                // The class name stays empty outside a class or when its type is unresolved, and
                // the method name is null outside a method, as in FindFragileTestData.
                String className = enclosingClassFqn();
                J.MethodDeclaration methodDecl = getCursor().firstEnclosing(J.MethodDeclaration.class);
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(sourcePath(), className == null ? "" : className,
                        methodDecl == null ? null : methodDecl.getSimpleName(), issueType, severity, "csharp", evidence));
            }
        };
    }

    /**
     * True when the call, its receiver chain or its arguments read a Stopwatch's elapsed time or
     * DateTime(Offset).Now/UtcNow, wrapped in any expression: {@code sw.ElapsedMilliseconds < 100}.
     */
    private static boolean readsClock(J.MethodInvocation assertion) {
        AtomicBoolean found = new AtomicBoolean();
        // A C# visitor, as the subtree may hold C# nodes a Java visitor cannot visit.
        new CSharpIsoVisitor<AtomicBoolean>() {
            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, AtomicBoolean f) {
                Expression target = fieldAccess.getTarget();
                String name = fieldAccess.getSimpleName();
                if ((name.startsWith("Elapsed") && TypeUtils.isOfClassType(target.getType(), "System.Diagnostics.Stopwatch"))
                        || (("Now".equals(name) || "UtcNow".equals(name))
                        && (TypeUtils.isOfClassType(target.getType(), "System.DateTime")
                        || TypeUtils.isOfClassType(target.getType(), "System.DateTimeOffset")))) {
                    f.set(true);
                }
                return super.visitFieldAccess(fieldAccess, f);
            }
        }.visit(assertion, found);
        return found.get();
    }
}
