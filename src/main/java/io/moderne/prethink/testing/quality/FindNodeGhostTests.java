package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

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
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.javascript.tree.JS;

/**
 * Detects JavaScript and TypeScript tests that never run anything: tests skipped without a
 * comment giving the reason, and tests whose callback is empty or missing.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeGhostTests extends Recipe {

    private static final Set<String> SKIPS = new HashSet<>(Arrays.asList(
            "it.skip", "test.skip", "describe.skip", "xit", "xtest", "xdescribe"
    ));

    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Node.js ghost tests";

    String description = "Detect JavaScript and TypeScript tests skipped without a comment giving the reason " +
                         "(it.skip, test.skip, describe.skip, xit, xtest, xdescribe), and tests whose callback is " +
                         "empty or missing (it.todo, it('name')), which never run anything.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return super.isAcceptable(sourceFile, ctx) &&
                       TestDetection.isJsTestFile(sourceFile.getSourcePath().toString());
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // "xit" for a bare call, "it.skip" for a call on an identifier; null for anything else
                String callee = method.getSelect() == null ? method.getSimpleName() :
                        method.getSelect() instanceof J.Identifier ?
                                ((J.Identifier) method.getSelect()).getSimpleName() + "." + method.getSimpleName() : null;
                List<Expression> args = method.getArguments();
                String title = !args.isEmpty() && args.get(0) instanceof J.Literal &&
                               ((J.Literal) args.get(0)).getValue() instanceof String ?
                        (String) ((J.Literal) args.get(0)).getValue() : null;
                String call = callee + "(" + (title == null ? "..." : "'" + title + "'") + ")";
                if (SKIPS.contains(callee)) {
                    if (!hasReasonComment(method)) {
                        insertRow(ctx, title, "skipped without reason",
                                call + " without a comment giving the reason. Skipped tests " +
                                "without documented reasons accumulate silently. Add a comment saying why it is " +
                                "skipped and when it can run again, or delete it.");
                    }
                } else if ("it.todo".equals(callee) || "test.todo".equals(callee) ||
                           ("it".equals(callee) || "test".equals(callee)) && args.size() < 2) {
                    insertRow(ctx, title, "missing assertion",
                            call + " has no test callback, so it never runs anything and " +
                            "checks nothing. Write the test or remove the placeholder.");
                } else if (("it".equals(callee) || "test".equals(callee)) && isEmptyCallback(args.get(1))) {
                    insertRow(ctx, title, "missing assertion",
                            call + " has an empty callback: it always passes and checks " +
                            "nothing. Write the test or remove it.");
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // Arrow functions and function expressions with an empty block; an expression body or a
            // reference to a named function is taken as a test that runs something.
            private boolean isEmptyCallback(Expression callback) {
                J body = null;
                if (callback instanceof JS.ArrowFunction) {
                    body = ((JS.ArrowFunction) callback).getLambda().getBody();
                } else if (callback instanceof JS.StatementExpression &&
                           ((JS.StatementExpression) callback).getStatement() instanceof J.MethodDeclaration) {
                    body = ((J.MethodDeclaration) ((JS.StatementExpression) callback).getStatement()).getBody();
                }
                return body instanceof J.Block && ((J.Block) body).getStatements().isEmpty();
            }

            // A reason is a comment on the lines above the call, held in its prefix, or after it on
            // its own line, held by what follows it: the next statement's prefix or the block's end.
            // A first comment in the prefix with no line break before it is the previous statement's.
            private boolean hasReasonComment(J.MethodInvocation call) {
                Space prefix = call.getPrefix();
                if (prefix.getComments().size() > 1 ||
                    !prefix.getComments().isEmpty() && prefix.getWhitespace().contains("\n")) {
                    return true;
                }
                Object parent = getCursor().getParentTreeCursor().getValue();
                List<Statement> siblings;
                Space end;
                if (parent instanceof J.Block) {
                    siblings = ((J.Block) parent).getStatements();
                    end = ((J.Block) parent).getEnd();
                } else if (parent instanceof JS.CompilationUnit) {
                    siblings = ((JS.CompilationUnit) parent).getStatements();
                    end = ((JS.CompilationUnit) parent).getEof();
                } else {
                    return false;
                }
                for (int i = 0; i < siblings.size(); i++) {
                    if (siblings.get(i) == call) {
                        Space after = i + 1 < siblings.size() ? siblings.get(i + 1).getPrefix() : end;
                        return !after.getComments().isEmpty() && !after.getWhitespace().contains("\n");
                    }
                }
                return false;
            }

            private void insertRow(ExecutionContext ctx, @Nullable String title, String issueType, String evidence) {
                // className is the file path for JS tests, as in the other Node recipes; the test's
                // title stands for the method name
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, sourcePath, title, issueType, "medium", "javascript", evidence));
            }
        };
    }
}
