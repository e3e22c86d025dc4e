/*
 * Defines the row layout of a per-method code-quality table that a recipe fills with one row per
 * method, where the raw counts sit next to the scores the column descriptions say are derived from
 * them.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class MethodQualityMetrics extends DataTable<MethodQualityMetrics.Row> {

    /**
     * The name and description passed here label the table in the recipe's output, so editing them
     * changes what consumers of that output see.
     */
    public MethodQualityMetrics(Recipe recipe) {
        super(recipe,
                "Method quality metrics",
                "Per-method code quality metrics including cyclomatic complexity, " +
                        "cognitive complexity, nesting depth, Halstead measures, and ABC metric.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the method.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the containing class.")
        String className;

        @Column(displayName = "Method name",
                description = "The simple name of the method.")
        String methodName;

        @Column(displayName = "Method signature",
                description = "The full method signature including parameter types.")
        String methodSignature;

        /**
         * By the bands in the description, a method scoring 15 falls in the moderate range and one
         * scoring 51 in very high.
         */
        @Column(displayName = "Cyclomatic complexity",
                description = "Number of linearly independent paths through the method. " +
                        "1-10 low, 11-20 moderate, 21-50 high, 50+ very high.")
        int cyclomaticComplexity;

        @Column(displayName = "Cognitive complexity",
                description = "Weighted complexity penalizing nesting depth and flow-breaking structures.")
        int cognitiveComplexity;

        @Column(displayName = "Max nesting depth",
                description = "Maximum depth of nested control structures.")
        int maxNestingDepth;

        @Column(displayName = "Line count",
                description = "Number of lines in the method body.")
        int lineCount;

        @Column(displayName = "Parameter count",
                description = "Number of parameters the method accepts.")
        int parameterCount;

        /**
         * The score combines the three counts declared next: with A=3, B=4 and C=0 it is
         * sqrt(9+16+0)=5.0.
         */
        @Column(displayName = "ABC score",
                description = "ABC metric magnitude: sqrt(A^2 + B^2 + C^2) where A=assignments, " +
                        "B=branches (calls), C=conditions.")
        double abcScore;

        @Column(displayName = "Assignments",
                description = "Number of assignment operations (the A in ABC metric).")
        int assignments;

        @Column(displayName = "Branches",
                description = "Number of method/function calls (the B in ABC metric).")
        int branches;

        @Column(displayName = "Conditions",
                description = "Number of boolean conditions (the C in ABC metric).")
        int conditions;

        /**
         * For example, N=20 and n=8 give a volume of 20*log2(8)=60.
         */
        @Column(displayName = "Halstead volume",
                description = "Information content of the method: N * log2(n) where " +
                        "N=total operators+operands, n=distinct operators+operands.")
        double halsteadVolume;

        /**
         * For example, n1=4, N2=10 and n2=5 give (4/2)*(10/5)=4.
         */
        @Column(displayName = "Halstead difficulty",
                description = "Error proneness: (n1/2) * (N2/n2) where " +
                        "n1=distinct operators, N2=total operands, n2=distinct operands.")
        double halsteadDifficulty;

        /**
         * Combining the two examples above, E=4*60=240, and 240^(2/3)/3000 is about 0.0129
         * estimated bugs.
         */
        @Column(displayName = "Halstead estimated bugs",
                description = "Estimated number of delivered bugs: E^(2/3) / 3000 " +
                        "where E = difficulty * volume.")
        double halsteadEstimatedBugs;
    }
}
