/*
 * Records JavaScript test cases found in test files, with the labels of their enclosing describe
 * blocks, as rows of the test mapping table. The visitor walks every method invocation and keeps
 * the label path of the describe blocks it is currently inside. When it meets a bare it or test
 * call with a string-literal first argument, it prefixes that path to the test name and adds a
 * row. Rows are only written when the file's path looks like a test location.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.javascript.JavaScriptIsoVisitor;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeTestCoverage extends Recipe {

    transient TestMapping testMapping = new TestMapping(this).withGroup("architecture");

    /**
     * Names are compared with the bare call name only, so a call with a receiver never counts as a
     * describe.
     */
    private static final Set<String> DESCRIBE_NAMES = Collections.singleton("describe");
    private static final Set<String> TEST_NAMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("it", "test")));

    String displayName = "Find Node.js test coverage";

    String description = "Identify test methods in Jest, Mocha, and Vitest test files. " +
            "Detects describe(), it(), and test() blocks and populates the TestMapping table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // Label path of the describe blocks enclosing the node being visited, joined with " >
            // ", or null at top level; it is set on entry to a describe and restored on exit.
            private @Nullable String currentDescribe;

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Only bare calls are classified; a call with a receiver is still descended into
                // so describes or tests inside its arguments are found.
                if (method.getSelect() != null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                String methodName = method.getSimpleName();

                if (DESCRIBE_NAMES.contains(methodName)) {
                    // Save previous describe context for nested describes
                    String prevDescribe = currentDescribe;
                    // Extract describe label from first string argument
                    String descName = extractFirstStringArg(method);
                    // A describe whose first argument is not a string literal leaves the context
                    // unchanged, so its tests are grouped under the outer label.
                    if (descName != null) {
                        // Support nested describes: "Outer > Inner"
                        currentDescribe = (prevDescribe != null)
                                ? prevDescribe + " > " + descName
                                : descName;
                    }
                    J.MethodInvocation result = super.visitMethodInvocation(method, ctx);
                    // Restoring after the children are visited keeps this block's label from
                    // leaking onto sibling tests that follow it.
                    currentDescribe = prevDescribe;
                    return result;
                }

                if (TEST_NAMES.contains(methodName)) {
                    // Extract test name from first string argument
                    String testName = extractFirstStringArg(method);
                    if (testName != null) {
                        recordTest(ctx, testName);
                    }
                    // The test body is not descended into, so it or test calls nested inside a
                    // test are not recorded.
                    return method;
                }

                // Any other bare call, such as a helper wrapping describes, is descended into.
                return super.visitMethodInvocation(method, ctx);
            }

            private void recordTest(ExecutionContext ctx, String testName) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                // The path is checked here rather than up front, so describe labels are still
                // tracked in non-test files but no rows are written for them.
                if (!isTestFile(sourcePath)) {
                    return;
                }

                // For describe("Cart") containing describe("add") containing it("works"), the full
                // name is "Cart > add > works".
                String fullTestName = (currentDescribe != null)
                        ? currentDescribe + " > " + testName
                        : testName;

                // The second column holds the describe path, "Cart > add" in that example, or the
                // source path for a test outside any describe.
                testMapping.insertRow(ctx, new TestMapping.Row(
                        sourcePath,
                        (currentDescribe != null) ? currentDescribe : sourcePath,
                        fullTestName,
                        null, // coveredClass
                        null, // targetFunctionName
                        null, // sourceFilePath
                        null, // assertionLibrary
                        null, // testExtendsArchType
                        0L, // lineCount
                        0L, // invocationCount
                        0L // statementCount
                ));
            }

            private boolean isTestFile(String path) {
                // Plain substring checks: "src/cart.test.ts" matches ".test.", while "/test/"
                // needs a slash on both sides, so a path beginning "test/" does not match it.
                return path.contains(".test.") || path.contains(".spec.")
                        || path.contains("__tests__") || path.contains("/test/")
                        || path.contains("/tests/");
            }

            private @Nullable String extractFirstStringArg(J.MethodInvocation method) {
                if (method.getArguments().isEmpty()) {
                    return null;
                }
                Expression firstArg = method.getArguments().get(0);
                // Only a literal yields a name; an identifier, a template literal or a non-string
                // literal such as a number gives null and the call is not labelled.
                if (firstArg instanceof J.Literal) {
                    Object value = ((J.Literal) firstArg).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }
        };
    }
}
