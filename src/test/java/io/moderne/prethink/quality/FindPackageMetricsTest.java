package io.moderne.prethink.quality;

import io.moderne.prethink.calm.CSharpTrees;
import io.moderne.prethink.calm.PythonTrees;
import io.moderne.prethink.table.PackageQualityMetrics;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.java.Assertions.java;

class FindPackageMetricsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FindPackageMetrics());
    }

    /**
     * Edges a -> b (fully qualified use), b -> a (import) and c -> a; java.util is not in the
     * repository and the default-package file is left out. a: Ca 2, Ce 1, I 1/3, A 1/2 (Repo of
     * Repo and Service), D 1/6, cycle a,b. b: Ca 1, Ce 1, I 1/2, A 0, D 1/2, cycle a,b. c: Ca 0,
     * Ce 1, I 1, A 2/3 (abstract Base and nested interface Listener of three types), D 2/3.
     */
    @Test
    void couplingAbstractnessAndCycles() {
        rewriteRun(
                spec -> spec.dataTable(PackageQualityMetrics.Row.class, rows -> assertThat(rows)
                        .extracting(PackageQualityMetrics.Row::getPackageName, PackageQualityMetrics.Row::getAfferentCoupling,
                                PackageQualityMetrics.Row::getEfferentCoupling, r -> round(r.getInstability()),
                                r -> round(r.getAbstractness()), r -> round(r.getDistanceFromMainSequence()),
                                PackageQualityMetrics.Row::isInCycle, PackageQualityMetrics.Row::getCycleMembers)
                        .containsExactlyInAnyOrder(
                                tuple("a", 2, 1, round(1.0 / 3), 0.5, round(1.0 / 6), true, "a,b"),
                                tuple("b", 1, 1, 0.5, 0.0, 0.5, true, "a,b"),
                                tuple("c", 0, 1, 1.0, round(2.0 / 3), round(2.0 / 3), false, null))),
                java("package a; public interface Repo { }"),
                java("package a; public class Service { int size() { return new b.Util().count(); } }"),
                java("package b; import a.Repo; public class Util { Repo repo; public int count() { return 0; } }"),
                java("package c; public abstract class Base { }"),
                java("""
                        package c;
                        import java.util.List;
                        import a.Service;
                        class Impl extends Base {
                            interface Listener { }
                            List<Service> services;
                        }
                        """),
                java("class Loose { a.Service service; }")
        );
    }

    /** A Python class beside a Java package is not Java's: it adds no package and fails no visit. */
    @Test
    void onlyJavaUnitsCount() {
        assertThat(CSharpTrees.rows(new FindPackageMetrics(), PackageQualityMetrics.class,
                CSharpTrees.java("package a; public interface Repo { }"),
                PythonTrees.py("shop/basket.py", "class Basket { void add() { } }")))
                .extracting(PackageQualityMetrics.Row::getPackageName, PackageQualityMetrics.Row::getAbstractness)
                .containsExactly(tuple("a", 1.0));
    }

    private static double round(double d) {
        return Math.round(d * 1e6) / 1e6;
    }
}
