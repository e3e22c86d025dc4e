/*
 * Reports Mockito stubbings and verifications in test sources whose stubbed or verified call
 * passes three or more any-style Mockito matchers, writing one medium-severity row per such call.
 * Preconditions limit visiting to files in the "test" source set that use org.mockito.Mockito.
 * Each method invocation is checked after its children, for two shapes: when(mock.m(...)), where
 * the inner call is inspected, and verify(mock).m(...), where the outer call is inspected.
 * checkForBroadMatchers counts the matchers and, at the threshold, records the file, the enclosing
 * class and method, and a short argument list built by formatArgs.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindOverlyBroadMocks extends Recipe {

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * The "(..)" pattern accepts any argument list, so verify(mock, times(2)) matches as well as
     * verify(mock).
     */
    private static final MethodMatcher MOCKITO_WHEN = new MethodMatcher("org.mockito.Mockito when(..)");
    private static final MethodMatcher BDD_MOCKITO_WHEN = new MethodMatcher("org.mockito.BDDMockito when(..)");
    private static final MethodMatcher MOCKITO_VERIFY = new MethodMatcher("org.mockito.Mockito verify(..)");
    private static final MethodMatcher BDD_MOCKITO_VERIFY = new MethodMatcher("org.mockito.BDDMockito verify(..)");

    String displayName = "Find overly broad mocks";

    String description = "Detect Mockito stubbing or verification calls that use 3 or more any() matchers, "
            + "which can hide incorrect arguments and reduce test effectiveness.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor below runs on a file only when both checks pass for it.
        return Preconditions.check(
                Preconditions.and(
                        new HasSourceSet("test").getVisitor(),
                        new UsesType<>("org.mockito.Mockito", false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so nested invocations are handled before
                        // this one; the cursor still points at this invocation afterwards, which
                        // checkForBroadMatchers relies on.
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        if (MOCKITO_WHEN.matches(mi) || BDD_MOCKITO_WHEN.matches(mi)) {
                            // when(mock.method(...)) - the inner method call is the stubbed call
                            List<Expression> args = mi.getArguments();
                            // Only a single argument that is itself a call is inspected;
                            // when(result) with a variable or other expression is skipped.
                            if (args.size() == 1 && args.get(0) instanceof J.MethodInvocation) {
                                J.MethodInvocation stubbedCall = (J.MethodInvocation) args.get(0);
                                checkForBroadMatchers(stubbedCall, ctx);
                            }
                        }

                        // Also check verify() calls
                        if (mi.getSelect() instanceof J.MethodInvocation) {
                            // verify(mock).save(any(), any(), any()) parses as save with
                            // verify(mock) as its select, so the outer call's arguments are the
                            // ones counted.
                            J.MethodInvocation select = (J.MethodInvocation) mi.getSelect();
                            if (MOCKITO_VERIFY.matches(select) || BDD_MOCKITO_VERIFY.matches(select)) {
                                checkForBroadMatchers(mi, ctx);
                            }
                        }

                        return mi;
                    }

                    // Only top-level arguments are counted, so a matcher nested inside another
                    // argument's call is missed. A call counts when its name starts with "any" and
                    // its resolved declaring type is ArgumentMatchers or Mockito, e.g. anyString()
                    // or any(Foo.class); a call with no resolved method type is not counted.
                    private void checkForBroadMatchers(J.MethodInvocation call, ExecutionContext ctx) {
                        List<Expression> args = call.getArguments();
                        int anyCount = 0;

                        for (Expression arg : args) {
                            if (arg instanceof J.MethodInvocation) {
                                J.MethodInvocation argCall = (J.MethodInvocation) arg;
                                String argName = argCall.getSimpleName();
                                if (argName.startsWith("any")) {
                                    // Verify it is a Mockito any matcher
                                    JavaType.Method argType = argCall.getMethodType();
                                    if (argType != null) {
                                        JavaType.FullyQualified argDecl = TypeUtils.asFullyQualified(argType.getDeclaringType());
                                        if (argDecl != null && ("org.mockito.ArgumentMatchers".equals(argDecl.getFullyQualifiedName()) ||
                                                "org.mockito.Mockito".equals(argDecl.getFullyQualifiedName()))) {
                                            anyCount++;
                                        }
                                    }
                                }
                            }
                        }

                        // Example: save(any(), eq(1), anyString(), anyInt()) has three counted
                        // matchers and is reported, while one with two any() calls is not.
                        if (anyCount >= 3) {
                            String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                            // When the class has no resolved type, the class name stays an empty
                            // string.
                            J.ClassDeclaration enclosingClass = getCursor().firstEnclosing(J.ClassDeclaration.class);
                            String className = "";
                            if (enclosingClass != null && enclosingClass.getType() != null) {
                                className = enclosingClass.getType().getFullyQualifiedName();
                            }

                            // Outside any method, such as in a field initializer, the method name
                            // is null.
                            J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                            String methodName = enclosingMethod != null ? enclosingMethod.getSimpleName() : null;

                            // Example: the save call above gives "save(any(), eq(), anyString(),
                            // anyInt()) uses 3 any() matchers. ...".
                            String evidence = call.getSimpleName() + "(" + formatArgs(args) + ") uses " + anyCount +
                                    " any() matchers. Overly broad matchers hide incorrect arguments. " +
                                    "Use eq() or specific matchers for critical parameters.";

                            testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                    sourcePath,
                                    className,
                                    methodName,
                                    "broad matcher",
                                    "medium",
                                    "java",
                                    evidence
                            ));
                        }
                    }

                    // Each argument becomes its simple name plus "()" if it is a call, and "..."
                    // otherwise, with inner arguments dropped; e.g. [any(), 5, anyInt()] gives
                    // "any(), ..., anyInt()".
                    private String formatArgs(List<Expression> args) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < args.size(); i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            if (args.get(i) instanceof J.MethodInvocation) {
                                sb.append(((J.MethodInvocation) args.get(i)).getSimpleName()).append("()");
                            } else {
                                sb.append("...");
                            }
                        }
                        return sb.toString();
                    }
                }
        );
    }
}
