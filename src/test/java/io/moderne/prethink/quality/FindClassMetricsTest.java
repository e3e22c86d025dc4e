/*
 * Runs FindClassMetrics over one Java class and checks the one ClassQualityMetrics row it writes:
 * the class name, the method count and the weighted method count (WMC). The source mixes a
 * do-while loop with an anonymous class, so the row shows how each is counted.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.table.ClassQualityMetrics;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;

class FindClassMetricsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The recipe is set once here, so rewriteRun below only adds the data-table check and the
        // source.
        spec.recipe(new FindClassMetrics());
    }

    /**
     * WMC = spin (1 + do-while) + one (1) + later (1 + the if of its anonymous class) = 5: the
     * do-while counts as FindCodeSmells and FindTestGaps count it; the anonymous class's run is a
     * method of its own but is scored within later.
     */
    @Test
    void wmcCountsDoWhile() {
        rewriteRun(
                spec -> spec.dataTable(ClassQualityMetrics.Row.class, rows -> {
                    // singleElement means the anonymous Runnable gets no row of its own; a second
                    // row for it would fail the test.
                    assertThat(rows).singleElement().satisfies(row -> {
                        assertThat(row.getClassName()).isEqualTo("a.Loop");
                        // The four methods are spin, one, later and the anonymous class's run, so
                        // run is counted as a method even though its if adds to later's score.
                        assertThat(row.getMethodCount()).isEqualTo(4);
                        assertThat(row.getWmc()).isEqualTo(5);
                    });
                }),
                java(
                        """
                        package a;
                        class Loop {
                            int spin(int n) {
                                int i = 0;
                                do {
                                    i++;
                                } while (i < n);
                                return i;
                            }
                            int one() {
                                return 1;
                            }
                            Runnable later(int n) {
                                return new Runnable() {
                                    public void run() {
                                        if (n > 0) {
                                            spin(n);
                                        }
                                    }
                                };
                            }
                        }
                        """
                )
        );
    }
}
