/*
 * Reports three flaky-test patterns in JavaScript and TypeScript test files: setTimeout or
 * setInterval calls, writes through the prototype of Object, Array or String, and let or var
 * declarations at module scope. Each check reads the enclosing source file's path and does nothing
 * unless TestDetection.isJsTestFile accepts it, yet every visit still calls super so traversal
 * continues. A functionDepth counter, raised while method declarations and lambdas are visited,
 * tells visitVariableDeclarations whether a declaration sits at the top level. Every finding
 * becomes one high-severity row with a null test name and javascript as the language.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.javascript.tree.JS;

/**
 * Detect patterns that commonly cause flaky tests in JavaScript and TypeScript code, including:
 *
 * <ul>
 *   <li>{@code setTimeout()} calls (static waits instead of proper async handling)</li>
 *   <li>{@code setInterval()} calls (repeated static waits causing timing dependencies)</li>
 *   <li>Prototype mutation ({@code Object.prototype.x = ...}) (leaks between tests)</li>
 *   <li>Shared mutable state ({@code let}/{@code var} at module scope)</li>
 * </ul>
 *
 */
@Value
@RequiredArgsConstructor
public class FindNodeFlakyTestPatterns extends Recipe {

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    String displayName = "Find Node.js flaky test patterns";

    @Getter
    String description =
            "Detect patterns that commonly cause flaky tests in JavaScript and TypeScript code, " +
            "including static waits (setTimeout, setInterval), prototype mutation, and shared " +
            "mutable state (module-scope let/var declarations).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // Number of method declarations and lambdas open around the cursor. Zero means the
            // cursor is at module scope.
            private int functionDepth = 0;

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method,
                                                            ExecutionContext ctx) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Non-test files still get a full traversal. Nested nodes reach the other visit
                // methods, where the same path check runs again.
                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                String methodName = method.getSimpleName();
                // Matching uses the simple name alone, so the receiver is not checked:
                // window.setTimeout(fn, 10) is reported just like setTimeout(fn, 10). Each call
                // produces its own row.
                if ("setTimeout".equals(methodName) || "setInterval".equals(methodName)) {
                    String evidence = String.format(
                            "%s() call in test file. Static waits cause timing-dependent flakiness. " +
                            "Replace with fake timers (jest.useFakeTimers()) or async/await with proper assertions.",
                            methodName
                    );
                    // The test column is null because no enclosing test is tracked, and the path
                    // fills both leading columns.
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            sourcePath,
                            null,
                            "static wait",
                            "high",
                            "javascript",
                            evidence
                    ));
                }

                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess,
                                                  ExecutionContext ctx) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return super.visitFieldAccess(fieldAccess, ctx);
                }

                // Only a bare identifier target counts. For example Object.prototype is reported,
                // but a qualified target such as a.Object.prototype yields a null name and is
                // skipped. Only a write through it is a mutation, not a read such as
                // Array.prototype.slice.call(args).
                if ("prototype".equals(fieldAccess.getSimpleName()) && isAssignedThrough()) {
                    String targetName = extractTargetName(fieldAccess.getTarget());
                    // Only these three built-ins are recorded. Number.prototype.x = 1, for
                    // example, passes the assignment test above but produces no row.
                    if ("Object".equals(targetName) || "Array".equals(targetName) || "String".equals(targetName)) {
                        String evidence = String.format(
                                "%s.prototype mutation in test file. Prototype pollution leaks " +
                                "between tests and can cause ordering-dependent failures. Use Object.create() " +
                                "for isolated objects or restore prototypes in afterEach().",
                                targetName
                        );
                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath,
                                sourcePath,
                                null,
                                "prototype mutation",
                                "high",
                                "javascript",
                                evidence
                        ));
                    }
                }

                return super.visitFieldAccess(fieldAccess, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                              ExecutionContext ctx) {
                // Depth rises before the body is visited and falls after it. In describe(() => {
                // let x; }), x is therefore seen at depth 1 and not reported.
                functionDepth++;
                J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);
                functionDepth--;
                return result;
            }

            @Override
            public J.Lambda visitLambda(J.Lambda lambda,
                                       ExecutionContext ctx) {
                // Arrow callbacks handed to describe, it or beforeEach are lambdas, so
                // declarations inside them count as nested, just like those inside method
                // declarations.
                functionDepth++;
                J.Lambda result = super.visitLambda(lambda, ctx);
                functionDepth--;
                return result;
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                                                                    ExecutionContext ctx) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                // Only flag module-scope (top-level) declarations
                if (functionDepth > 0) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                String keyword = extractKeyword(multiVariable);
                // A const keyword and the empty result of extractKeyword both stop here, so only
                // let and var declarations go on to be reported.
                if (!"let".equals(keyword) && !"var".equals(keyword)) {
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }

                // One row is written per declared name. For example, let a = 1, b; at the top of a
                // test file yields two rows, one for a and one for b.
                for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                    String varName = var.getSimpleName();
                    String evidence = String.format(
                            "Module-scope '%s %s' in test file. Shared mutable state between tests " +
                            "causes ordering-dependent failures. Use const for immutable values or " +
                            "declare variables inside describe/beforeEach blocks.",
                            keyword, varName
                    );
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            sourcePath,
                            null,
                            "shared mutable state",
                            "high",
                            "javascript",
                            evidence
                    ));
                }

                return super.visitVariableDeclarations(multiVariable, ctx);
            }

            // True when the access, through member and index accesses, parentheses and casts, is the
            // assigned side of an assignment: Array.prototype.x = ..., (Array.prototype as any).x = ...
            private boolean isAssignedThrough() {
                // The climb starts from the prototype access itself, which is the cursor's value
                // while visitFieldAccess runs. It passes upward through wrapper nodes, remembering
                // the last node passed as child.
                Object child = getCursor().getValue();
                Cursor parent = getCursor().getParentTreeCursor();
                // Example: for Array.prototype.x = 1, the parent Array.prototype.x is a field
                // access, so it becomes child and the climb stops at the assignment. For
                // Array.prototype.slice.call(args), the climb stops at the method invocation,
                // which is not an assignment.
                while (parent.getValue() instanceof J.FieldAccess || parent.getValue() instanceof J.ArrayAccess ||
                       parent.getValue() instanceof J.Parentheses || parent.getValue() instanceof J.TypeCast ||
                       parent.getValue() instanceof JS.As) {
                    child = parent.getValue();
                    parent = parent.getParentTreeCursor();
                }
                Object p = parent.getValue();
                // Identity is compared, so the access must lie inside the assigned node itself. In
                // x = Array.prototype.y, the access is on the value side and the result is false.
                // Array.prototype.n += 1 matches through the J.AssignmentOperation case.
                return p instanceof J.Assignment && ((J.Assignment) p).getVariable() == child ||
                       p instanceof J.AssignmentOperation && ((J.AssignmentOperation) p).getVariable() == child ||
                       p instanceof JS.AssignmentOperation && ((JS.AssignmentOperation) p).getVariable() == child;
            }

            private @Nullable String extractTargetName(Expression target) {
                if (target instanceof J.Identifier) {
                    return ((J.Identifier) target).getSimpleName();
                }
                return null;
            }

            // Looks at the type expression's trimmed printed text first, then the modifiers'
            // keywords. Returns "" when neither holds let, var or const.
            private String extractKeyword(J.VariableDeclarations variableDeclarations) {
                if (variableDeclarations.getTypeExpression() != null) {
                    String typeStr = variableDeclarations.getTypeExpression().toString().trim();
                    // const is returned here too, but visitVariableDeclarations only reports let
                    // and var, so a const declaration is recognised and then left unreported.
                    if ("let".equals(typeStr) || "var".equals(typeStr) || "const".equals(typeStr)) {
                        return typeStr;
                    }
                }

                for (J.Modifier modifier : variableDeclarations.getModifiers()) {
                    // The keyword is the source word; toString() gives the modifier type's name
                    // ("languageextension" for let and var), which never matches
                    String mod = modifier.getKeyword();
                    if ("let".equals(mod) || "var".equals(mod) || "const".equals(mod)) {
                        return mod;
                    }
                }

                return "";
            }
        };
    }
}
