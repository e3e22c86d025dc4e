package io.moderne.prethink.quality;

import io.moderne.prethink.SourcePaths;
import io.moderne.prethink.table.MethodQualityMetrics;

import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Reports size, complexity, ABC and Halstead measures for each method with a body. Cyclomatic
 * complexity and the Halstead counts come from {@link MethodMetrics}, so a method scores the same
 * here as in the class metrics, code smells and test gaps.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindMethodComplexity extends Recipe {

    /**
     * Transient so it is not serialized with the recipe's options.
     */
    transient MethodQualityMetrics methodQualityMetrics = new MethodQualityMetrics(this);

    String displayName = "Find method quality metrics";

    String description = "Compute per-method code quality metrics including cyclomatic complexity, cognitive complexity, " +
            "nesting depth, lines, parameters, ABC metric, and Halstead volume, difficulty and estimated bugs.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Descends first, so methods of local and anonymous classes get rows of their own
                // (their bodies also count toward the enclosing method, as in MethodMetrics).
                J.MethodDeclaration m = super.visitMethodDeclaration(method, ctx);

                JavaType.Method methodType = method.getMethodType();
                // Without a type there is no signature, which is the key that joins this table to
                // the test-gap table; abstract, interface and native methods have no body.
                if (methodType == null || method.getBody() == null) {
                    return m;
                }
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (SourcePaths.isBuildScript(sourcePath)) {
                    return m;
                }

                BodyMeasures body = new BodyMeasures();
                body.visit(method.getBody(), 0);
                MethodMetrics.Halstead halstead = MethodMetrics.halstead(method);
                int parameterCount = (int) method.getParameters().stream()
                        .filter(p -> !(p instanceof J.Empty))
                        .count();

                methodQualityMetrics.insertRow(ctx, new MethodQualityMetrics.Row(
                        sourcePath,
                        methodType.getDeclaringType().getFullyQualifiedName(),
                        method.getSimpleName(),
                        methodType.toString(),
                        MethodMetrics.cyclomaticComplexity(method),
                        body.cognitive,
                        body.maxNesting,
                        MethodMetrics.countLines(method.getBody().printTrimmed(getCursor())),
                        parameterCount,
                        Math.sqrt((double) body.assignments * body.assignments +
                                  (double) body.branches * body.branches +
                                  (double) body.conditions * body.conditions),
                        body.assignments,
                        body.branches,
                        body.conditions,
                        halstead.getVolume(),
                        halstead.getDifficulty(),
                        halstead.getEstimatedBugs()
                ));
                return m;
            }
        };
    }

    /**
     * One walk of a method body for the measures only this table reports.
     * <p>
     * Cognitive complexity: each if, switch, loop, catch and ternary adds 1 plus the nesting level
     * it stands at and nests what it contains; else and else-if add 1 without nesting further; each
     * run of one logical operator (a && b && c) adds 1, and each switch to the other operator adds 1
     * again; a labeled break or continue adds 1. Example: a for loop holding an if on a && b || c
     * gives 1 + (1 + 1) + 2 = 5. The maximum nesting depth is the deepest of those nesting levels,
     * so that method has depth 2.
     * <p>
     * ABC: assignments are =, compound assignments, ++ and --, and initialized variables; branches
     * are method and constructor calls; conditions are comparisons (==, !=, <, <=, >, >=), else,
     * each case label including default, try, catch and ternary.
     */
    private static final class BodyMeasures extends JavaIsoVisitor<Integer> {
        int cognitive;
        int nesting;
        int maxNesting;
        int assignments;
        int branches;
        int conditions;

        private <T extends J> T nested(Supplier<T> visitChildren) {
            cognitive += 1 + nesting;
            nesting++;
            maxNesting = Math.max(maxNesting, nesting);
            T result = visitChildren.get();
            nesting--;
            return result;
        }

        @Override
        public J.If visitIf(J.If iff, Integer p) {
            // An else-if sits inside its else, whose if already nests it, so it stays at that
            // level and adds only its own 1.
            if (getCursor().getParentTreeCursor().getValue() instanceof J.If.Else) {
                cognitive++;
                return super.visitIf(iff, p);
            }
            return nested(() -> super.visitIf(iff, p));
        }

        @Override
        public J.If.Else visitElse(J.If.Else elze, Integer p) {
            conditions++;
            // A trailing else adds 1 here; an else-if adds its 1 in visitIf.
            if (!(elze.getBody() instanceof J.If)) {
                cognitive++;
            }
            return super.visitElse(elze, p);
        }

        @Override
        public J.Switch visitSwitch(J.Switch switzh, Integer p) {
            return nested(() -> super.visitSwitch(switzh, p));
        }

        @Override
        public J.SwitchExpression visitSwitchExpression(J.SwitchExpression switzh, Integer p) {
            return nested(() -> super.visitSwitchExpression(switzh, p));
        }

        @Override
        public J.ForLoop visitForLoop(J.ForLoop forLoop, Integer p) {
            return nested(() -> super.visitForLoop(forLoop, p));
        }

        @Override
        public J.ForEachLoop visitForEachLoop(J.ForEachLoop forEachLoop, Integer p) {
            return nested(() -> super.visitForEachLoop(forEachLoop, p));
        }

        @Override
        public J.WhileLoop visitWhileLoop(J.WhileLoop whileLoop, Integer p) {
            return nested(() -> super.visitWhileLoop(whileLoop, p));
        }

        @Override
        public J.DoWhileLoop visitDoWhileLoop(J.DoWhileLoop doWhileLoop, Integer p) {
            return nested(() -> super.visitDoWhileLoop(doWhileLoop, p));
        }

        @Override
        public J.Try visitTry(J.Try tryable, Integer p) {
            conditions++;
            return super.visitTry(tryable, p);
        }

        @Override
        public J.Try.Catch visitCatch(J.Try.Catch catchClause, Integer p) {
            conditions++;
            return nested(() -> super.visitCatch(catchClause, p));
        }

        @Override
        public J.Ternary visitTernary(J.Ternary ternary, Integer p) {
            conditions++;
            return nested(() -> super.visitTernary(ternary, p));
        }

        @Override
        public J.Case visitCase(J.Case caze, Integer p) {
            conditions++;
            return super.visitCase(caze, p);
        }

        @Override
        public J.Binary visitBinary(J.Binary binary, Integer p) {
            switch (binary.getOperator()) {
                case And:
                case Or:
                    // Operators are left-associative, so a run of one operator nests down its
                    // left side; only the run's innermost operator counts.
                    if (!(binary.getLeft() instanceof J.Binary) ||
                        ((J.Binary) binary.getLeft()).getOperator() != binary.getOperator()) {
                        cognitive++;
                    }
                    break;
                case Equal:
                case NotEqual:
                case LessThan:
                case LessThanOrEqual:
                case GreaterThan:
                case GreaterThanOrEqual:
                    conditions++;
                    break;
                default:
                    break;
            }
            return super.visitBinary(binary, p);
        }

        @Override
        public J.Break visitBreak(J.Break breakStatement, Integer p) {
            if (breakStatement.getLabel() != null) {
                cognitive++;
            }
            return super.visitBreak(breakStatement, p);
        }

        @Override
        public J.Continue visitContinue(J.Continue continueStatement, Integer p) {
            if (continueStatement.getLabel() != null) {
                cognitive++;
            }
            return super.visitContinue(continueStatement, p);
        }

        @Override
        public J.Assignment visitAssignment(J.Assignment assignment, Integer p) {
            assignments++;
            return super.visitAssignment(assignment, p);
        }

        @Override
        public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignOp, Integer p) {
            assignments++;
            return super.visitAssignmentOperation(assignOp, p);
        }

        @Override
        public J.Unary visitUnary(J.Unary unary, Integer p) {
            if (unary.getOperator().isModifying()) {
                assignments++;
            }
            return super.visitUnary(unary, p);
        }

        @Override
        public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, Integer p) {
            if (variable.getInitializer() != null) {
                assignments++;
            }
            return super.visitVariable(variable, p);
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, Integer p) {
            branches++;
            return super.visitMethodInvocation(method, p);
        }

        @Override
        public J.NewClass visitNewClass(J.NewClass newClass, Integer p) {
            branches++;
            return super.visitNewClass(newClass, p);
        }
    }
}
