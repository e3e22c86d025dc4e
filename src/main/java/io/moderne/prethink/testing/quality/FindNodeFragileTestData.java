/*
 * Reports fragile data in JavaScript and TypeScript test files as rows of the TestQualityIssues
 * table. It flags Date constructions and Date.parse calls whose first argument is a literal with a
 * year, assertion calls whose arguments call Date.now or performance.now, and string literals that
 * FindFragileTestData.isHardcodedPortOrPath flags. Only files that TestDetection.isJsTestFile
 * accepts by path are visited, and each hook runs the default traversal before checking its node.
 * Year and port/path detection are borrowed from FindFragileTestData, and all rows pass through
 * insertRow, which uses the enclosing file's path as the class name.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.javascript.JavaScriptIsoVisitor;

/**
 * Detects hardcoded dates, timing-dependent assertions, and hardcoded ports/paths in JavaScript
 * and TypeScript test files, with the rules of {@link FindFragileTestData}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeFragileTestData extends Recipe {

    /**
     * Every row from this recipe is written to this table; Lombok leaves transient fields out of
     * equals and hashCode.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Node.js fragile test data";

    String description = "Detect hardcoded dates, timing-dependent assertions, and hardcoded ports/paths in " +
                         "JavaScript and TypeScript test files that may cause flaky or environment-dependent test failures.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            // A file that fails the path test is never visited, so none of the hooks below fire
            // outside test files.
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return super.isAcceptable(sourceFile, ctx) &&
                       TestDetection.isJsTestFile(sourceFile.getSourcePath().toString());
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // The super call runs first, so literals among the constructor's arguments are
                // still checked by visitLiteral.
                J.NewClass nc = super.visitNewClass(newClass, ctx);
                // new Date('2024-01-15') and new Date(2024, 0, 15) both hold the year in the first
                // argument's source text; new Date() and new Date(ms) with no such year pass.
                if (nc.getClazz() instanceof J.Identifier &&
                    "Date".equals(((J.Identifier) nc.getClazz()).getSimpleName()) &&
                    hasYearLiteralFirst(nc.getArguments())) {
                    insertDateRow(ctx, nc);
                }
                return nc;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // The super call visits the receiver and arguments first, so nested calls are
                // checked on their own too.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                String name = mi.getSimpleName();
                // Only a bare Date identifier as receiver matches, so Date.parse with a year
                // literal gives a row while a call through another name does not.
                if ("parse".equals(name) && isIdentifier(mi.getSelect(), "Date") && hasYearLiteralFirst(mi.getArguments())) {
                    insertDateRow(ctx, mi);
                }
                // expect(...), assert(...), assertXxx(...) and assert.ok(...) style calls. Unlike the
                // Java sibling, the arguments are searched, since the JavaScript idiom is an
                // assertion on a difference such as Date.now() - start.
                if (("expect".equals(name) || name.startsWith("assert") || isIdentifier(mi.getSelect(), "assert")) &&
                    hasTimingCall(mi)) {
                    // One row per matching call, however many timing calls its arguments hold.
                    insertRow(ctx, "timing assertion", "medium",
                            "Timing-dependent assertion on Date.now()/performance.now() in test. Assertions on elapsed " +
                            "time are inherently flaky due to system load variation. Use fake timers " +
                            "(jest.useFakeTimers()) or increase tolerance margins.");
                }
                return mi;
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                // Only string values reach the port/path check, so number literals are never
                // flagged here.
                if (literal.getValue() instanceof String && FindFragileTestData.isHardcodedPortOrPath((String) literal.getValue())) {
                    insertRow(ctx, "hardcoded port/path", "low",
                            "Hardcoded port/path '" + literal.getValue() + "' in test. Use dynamic port allocation " +
                            "(listen(0)) or temp directories (os.tmpdir()) to avoid conflicts.");
                }
                // Each flagged literal gives its own row, so a string repeated three times in a
                // test gives three rows.
                return literal;
            }

            private boolean hasYearLiteralFirst(List<Expression> args) {
                // Uses the literal's source text rather than its value, so a numeric first
                // argument such as the year in new Date(y, m, d) is tested as written. An empty
                // argument list, a non-literal first argument or a literal without source text
                // returns false.
                return !args.isEmpty() && args.get(0) instanceof J.Literal &&
                       ((J.Literal) args.get(0)).getValueSource() != null &&
                       FindFragileTestData.containsYear(((J.Literal) args.get(0)).getValueSource());
            }

            private boolean hasTimingCall(J.MethodInvocation assertion) {
                // The one-element array lets the anonymous visitor set the flag through its
                // parameter.
                boolean[] found = {false};
                JavaScriptIsoVisitor<boolean[]> finder = new JavaScriptIsoVisitor<boolean[]>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation m, boolean[] f) {
                        // Matches now() on a bare Date or performance identifier anywhere inside
                        // the argument, for example Date.now() - start inside expect(...).
                        if ("now".equals(m.getSimpleName()) &&
                            (isIdentifier(m.getSelect(), "Date") || isIdentifier(m.getSelect(), "performance"))) {
                            f[0] = true;
                        }
                        // Descending further reaches timing calls nested inside arguments of other
                        // calls.
                        return super.visitMethodInvocation(m, f);
                    }
                };
                // Only the arguments are searched, not the receiver: in
                // expect(elapsed).toBeLessThan(Date.now() - start), the timing call sits in
                // toBeLessThan's arguments, and that call's name and receiver match neither
                // assertion rule.
                for (Expression arg : assertion.getArguments()) {
                    finder.visit(arg, found);
                }
                return found[0];
            }

            // False for null, so a call without a receiver never matches.
            private boolean isIdentifier(@Nullable Expression e, String name) {
                return e instanceof J.Identifier && name.equals(((J.Identifier) e).getSimpleName());
            }

            // printTrimmed renders the flagged expression as source text without its surrounding
            // whitespace, for the evidence message.
            private void insertDateRow(ExecutionContext ctx, J dateExpression) {
                insertRow(ctx, "hardcoded date", "medium",
                        "Hardcoded date " + dateExpression.printTrimmed(getCursor()) + " in test. This test will not " +
                        "reflect current date behavior and may break with time-sensitive logic. Use " +
                        "jest.useFakeTimers().setSystemTime() or a date relative to Date.now().");
            }

            // Ports and paths come in as low severity, dates and timing as medium; the test-name
            // column is left null.
            private void insertRow(ExecutionContext ctx, String issueType, String severity, String evidence) {
                // className is the file path for JS tests, as in the other Node recipes
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, null, issueType, severity, "javascript", evidence));
            }
        };
    }
}
