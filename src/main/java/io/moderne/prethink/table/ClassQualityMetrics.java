/*
 * Declares an OpenRewrite data table with one row per class, holding the class's size counts and
 * design metrics so a recipe can report per-class results as a table. The constructor ties the
 * table to the recipe that owns it, with a display name and description. Each Row is a Lombok
 * value object: its fields are final and set only through the generated all-args constructor. Its
 * column headings and descriptions come from the @Column annotations.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class ClassQualityMetrics extends DataTable<ClassQualityMetrics.Row> {

    /**
     * The recipe passed here is the one the table's rows are reported under.
     */
    public ClassQualityMetrics(Recipe recipe) {
        super(recipe,
                "Class quality metrics",
                "Per-class code quality metrics including WMC, LCOM4, TCC, CBO, and maintainability index.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the class.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The fully qualified name of the class.")
        String className;

        @Column(displayName = "Line count",
                description = "Number of lines in the class.")
        int lineCount;

        @Column(displayName = "Method count",
                description = "Number of methods defined in the class.")
        int methodCount;

        @Column(displayName = "Field count",
                description = "Number of fields defined in the class.")
        int fieldCount;

        @Column(displayName = "WMC",
                description = "Weighted Methods per Class: sum of cyclomatic complexities of all methods.")
        int wmc;

        @Column(displayName = "LCOM4",
                description = "Lack of Cohesion of Methods (Hitz-Montazeri): "
                        + "number of connected components in the method-field access graph. "
                        + "1 = cohesive, >1 = should be split.")
        int lcom4;

        /**
         * Unlike the integer counts, this is a ratio and so stored as a double; nothing in this
         * class clamps it to the described range, so whatever builds a Row must keep it there.
         */
        @Column(displayName = "TCC",
                description = "Tight Class Cohesion: proportion of directly connected method pairs "
                        + "(sharing field access). 0.0-1.0, higher is more cohesive.")
        double tcc;

        @Column(displayName = "CBO",
                description = "Coupling Between Objects: number of distinct classes this class is coupled to.")
        int cbo;

        @Column(displayName = "Maintainability index",
                description = "Composite score (0-100) combining Halstead Volume, "
                        + "cyclomatic complexity, and LOC. Higher is more maintainable.")
        double maintainabilityIndex;
    }
}
