/*
 * Defines the report table for per-package architecture metrics. A recipe builds the table through
 * the constructor, which sets its title and description, and each package becomes one immutable
 * Row. Instability and distance from the main sequence are derived values stored next to the
 * counts they come from.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Per-package architectural quality metrics including coupling, stability, abstractness, and cycle membership.
 */
public class PackageQualityMetrics extends DataTable<PackageQualityMetrics.Row> {

    /**
     * Binds the table to the given recipe and passes the display name and description up to
     * DataTable.
     */
    public PackageQualityMetrics(Recipe recipe) {
        super(recipe,
                "Package quality metrics",
                "Per-package architectural metrics including afferent/efferent coupling, instability, " +
                "abstractness, distance from main sequence, and dependency cycle membership.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Package name",
                description = "The fully qualified package name.")
        String packageName;

        @Column(displayName = "Afferent coupling (Ca)",
                description = "Number of external packages that depend on this package.")
        int afferentCoupling;

        @Column(displayName = "Efferent coupling (Ce)",
                description = "Number of external packages this package depends on.")
        int efferentCoupling;

        /**
         * Example: Ce = 3 and Ca = 1 give 3 / (3 + 1) = 0.75.
         */
        @Column(displayName = "Instability",
                description = "Ce / (Ce + Ca). 0.0 = maximally stable, 1.0 = maximally unstable.")
        double instability;

        @Column(displayName = "Abstractness",
                description = "Ratio of abstract classes + interfaces to total classes in the package.")
        double abstractness;

        /**
         * Example: A = 0.25 and I = 0.75 give |0.25 + 0.75 - 1| = 0.0, a package on the main
         * sequence.
         */
        @Column(displayName = "Distance from main sequence",
                description = "|A + I - 1|. 0.0 = ideal balance, high = Zone of Pain or Zone of Uselessness.")
        double distanceFromMainSequence;

        @Column(displayName = "In cycle",
                description = "Whether this package is part of a dependency cycle.")
        boolean inCycle;

        /**
         * Only this column is nullable, so anyone reading the table must handle null here.
         */
        @Column(displayName = "Cycle members",
                description = "Comma-separated list of packages in the same dependency cycle, or null if not in a cycle.")
        @Nullable
        String cycleMembers;
    }

}
