package io.moderne.prethink.quality;

import java.util.HashSet;
import java.util.Set;

import lombok.Value;

import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;

/**
 * Per-method measures shared by the Java quality and test-gap recipes, so that one method scores
 * the same in the method table, in its class's WMC and maintainability index, in the code smell
 * thresholds and in the test-gap risk score.
 */
public final class MethodMetrics {

    private MethodMetrics() {
    }

    /** The complexity with a switch's {@code default} adding no branch. */
    public static int cyclomaticComplexity(J.MethodDeclaration method) {
        return cyclomaticComplexity(method, false);
    }

    /**
     * Starts at 1, then adds 1 per decision point: if, each loop kind (for, for-each, while,
     * do-while), case (default only when countDefault), catch, ternary, and each && or ||. Else
     * branches add nothing.
     * Example: one if on a && b inside a for loop gives 1 + 1 + 1 + 1 = 4. A method without a
     * body (abstract or interface) gives 1. Lambdas and local classes inside the body add to this
     * method's score.
     */
    public static int cyclomaticComplexity(J.MethodDeclaration method, boolean countDefault) {
        if (method.getBody() == null) {
            return 1;
        }
        // A single-element array lets the anonymous visitor increment a value it receives as its
        // parameter.
        int[] complexity = {1};
        new JavaIsoVisitor<int[]>() {
            @Override
            public J.If visitIf(J.If iff, int[] c) {
                c[0]++;
                return super.visitIf(iff, c);
            }

            @Override
            public J.ForLoop visitForLoop(J.ForLoop forLoop, int[] c) {
                c[0]++;
                return super.visitForLoop(forLoop, c);
            }

            @Override
            public J.ForEachLoop visitForEachLoop(J.ForEachLoop forEachLoop, int[] c) {
                c[0]++;
                return super.visitForEachLoop(forEachLoop, c);
            }

            @Override
            public J.WhileLoop visitWhileLoop(J.WhileLoop whileLoop, int[] c) {
                c[0]++;
                return super.visitWhileLoop(whileLoop, c);
            }

            @Override
            public J.DoWhileLoop visitDoWhileLoop(J.DoWhileLoop doWhileLoop, int[] c) {
                c[0]++;
                return super.visitDoWhileLoop(doWhileLoop, c);
            }

            @Override
            public J.Case visitCase(J.Case caze, int[] c) {
                // Unless counted, a case whose label is the identifier "default" adds no branch:
                // the switch's fall-through path already counts through its other cases.
                if (countDefault || caze.getExpressions().stream().noneMatch(e -> e instanceof J.Identifier &&
                                                                  "default".equals(((J.Identifier) e).getSimpleName()))) {
                    c[0]++;
                }
                return super.visitCase(caze, c);
            }

            @Override
            public J.Try.Catch visitCatch(J.Try.Catch catchClause, int[] c) {
                c[0]++;
                return super.visitCatch(catchClause, c);
            }

            @Override
            public J.Ternary visitTernary(J.Ternary ternary, int[] c) {
                c[0]++;
                return super.visitTernary(ternary, c);
            }

            @Override
            public J.Binary visitBinary(J.Binary binary, int[] c) {
                // Nested operators each count, so a && b || c adds 2.
                if (binary.getOperator() == J.Binary.Type.And || binary.getOperator() == J.Binary.Type.Or) {
                    c[0]++;
                }
                return super.visitBinary(binary, c);
            }
        }.visit(method.getBody(), complexity);
        return complexity[0];
    }

    /**
     * Counts the operators and operands of a method body. Operators are binary, unary and
     * compound-assignment operators (keyed by their enum name, so "+" and "-" are distinct but
     * every "+" is one operator), "=", "new", "return" and each invoked method name ("call:"
     * plus the name). Operands are identifiers and literals. A call's name identifier is visited
     * too, so it also counts as an operand. A method without a body has all counts 0.
     */
    public static Halstead halstead(J.MethodDeclaration method) {
        Set<String> distinctOperators = new HashSet<>();
        Set<String> distinctOperands = new HashSet<>();
        int[] totalOperators = {0};
        int[] totalOperands = {0};

        new JavaIsoVisitor<int[]>() {
            @Override
            public J.Binary visitBinary(J.Binary binary, int[] counts) {
                distinctOperators.add(binary.getOperator().name());
                totalOperators[0]++;
                return super.visitBinary(binary, counts);
            }

            @Override
            public J.Unary visitUnary(J.Unary unary, int[] counts) {
                distinctOperators.add(unary.getOperator().name());
                totalOperators[0]++;
                return super.visitUnary(unary, counts);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, int[] counts) {
                distinctOperators.add("=");
                totalOperators[0]++;
                return super.visitAssignment(assignment, counts);
            }

            @Override
            public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignOp, int[] counts) {
                distinctOperators.add(assignOp.getOperator().name());
                totalOperators[0]++;
                return super.visitAssignmentOperation(assignOp, counts);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, int[] counts) {
                distinctOperators.add("call:" + method.getSimpleName());
                totalOperators[0]++;
                return super.visitMethodInvocation(method, counts);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, int[] counts) {
                distinctOperators.add("new");
                totalOperators[0]++;
                return super.visitNewClass(newClass, counts);
            }

            @Override
            public J.Return visitReturn(J.Return retrn, int[] counts) {
                distinctOperators.add("return");
                totalOperators[0]++;
                return super.visitReturn(retrn, counts);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, int[] counts) {
                distinctOperands.add(identifier.getSimpleName());
                totalOperands[0]++;
                return super.visitIdentifier(identifier, counts);
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, int[] counts) {
                // The literal's source text is preferred, so 1 and 1L are distinct operands.
                // Without source text, the value's string form is used.
                String value = literal.getValueSource() != null ?
                        literal.getValueSource() : String.valueOf(literal.getValue());
                distinctOperands.add(value);
                totalOperands[0]++;
                return super.visitLiteral(literal, counts);
            }
        }.visit(method.getBody(), new int[0]);

        return new Halstead(distinctOperators.size(), distinctOperands.size(), totalOperators[0], totalOperands[0]);
    }

    /**
     * Lines are the number of '\n' plus one; for example "a\nb" gives 2. Empty text gives 0.
     */
    public static int countLines(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Halstead counts of one method: n1 distinct and N1 total operators, n2 distinct and N2 total
     * operands. Example: "return a + 1;" has operators {return, Addition} and operands {a, 1}.
     */
    @Value
    public static class Halstead {
        int distinctOperators;
        int distinctOperands;
        int totalOperators;
        int totalOperands;

        /**
         * V = N * log2(n), with n = n1 + n2 and N = N1 + N2; "return a + 1;" gives 4 * 2 = 8.
         * With n of 0 or 1, log2(n) is undefined or zero, so the volume is 0.
         */
        public double getVolume() {
            int n = distinctOperators + distinctOperands;
            if (n <= 1) {
                return 0.0;
            }
            return (totalOperators + totalOperands) * (Math.log(n) / Math.log(2));
        }

        /**
         * D = (n1 / 2) * (N2 / n2); "return a + 1;" gives (2 / 2) * (2 / 2) = 1. A body without
         * operands gives 0 rather than dividing by zero.
         */
        public double getDifficulty() {
            if (distinctOperands == 0) {
                return 0.0;
            }
            return (distinctOperators / 2.0) * ((double) totalOperands / distinctOperands);
        }

        /**
         * B = E^(2/3) / 3000 with effort E = D * V; "return a + 1;" gives 8^(2/3) / 3000 = 4 / 3000.
         */
        public double getEstimatedBugs() {
            return Math.pow(getDifficulty() * getVolume(), 2.0 / 3.0) / 3000;
        }
    }
}
