/*
 * Runs FindMethodComplexity over one Java file and checks the MethodQualityMetrics rows against
 * the figures worked out by hand in the javadoc below. The rows cover cyclomatic and cognitive
 * complexity, nesting, line and parameter counts, ABC counts and score, and the Halstead measures.
 * Each method is built to exercise a different group of rules: branches and loops in sum, labeled
 * jumps and try/catch in find, and operators and operands in scale.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.table.MethodQualityMetrics;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.openrewrite.java.Assertions.java;

class FindMethodComplexityTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The recipe is set once here, so rewriteRun below only adds the data-table check and the
        // source with its path.
        spec.recipe(new FindMethodComplexity());
    }

    /**
     * Hand-computed. sum: cyclomatic 1 + for-each + if + && + || + else-if + do-while + case 1
     * (default adds nothing) = 8; cognitive for-each 1 + if (1 + 1 nesting) + && and || runs 2 +
     * else-if 1 + else 1 + do-while 1 + switch 1 = 9, nesting 2; A = 7 (two initializers, +=, --,
     * ++, two =), B = 1 (Math.max), C = 9 (five comparisons, two else, two case labels).
     * find: cyclomatic 1 + for-each + ternary + catch = 4; cognitive for-each 1 + ternary 2 +
     * labeled break 1 + catch 2 + labeled continue 1 = 7; A = 2, B = 0, C = 4 (>, try, catch, ?).
     * scale: operators return, Addition, Multiplication, call:abs (n1 4, N1 4); operands Math,
     * abs, a, 2, a (n2 4, N2 5), so V = 9 * log2(8) = 27, D = (4/2) * (5/4) = 2.5.
     */
    @Test
    void measuresEachMethodWithABody() {
        rewriteRun(
                spec -> spec.dataTable(MethodQualityMetrics.Row.class, rows -> {
                    // The interface method has no body, so it has no row.
                    Map<String, MethodQualityMetrics.Row> byName = rows.stream()
                            .collect(Collectors.toMap(MethodQualityMetrics.Row::getMethodName, Function.identity()));
                    // Only the three Calc methods appear, so Shape.area, which has no body, gives
                    // no row. Collectors.toMap would also throw if a method name came twice.
                    assertThat(byName).containsOnlyKeys("sum", "find", "scale");

                    MethodQualityMetrics.Row sum = byName.get("sum");
                    assertThat(sum.getClassName()).isEqualTo("a.Calc");
                    assertThat(sum.getSourcePath()).isEqualTo("a/Calc.java");
                    // The signature names the declaring type, then the method name, its return
                    // type and its parameter types in order.
                    assertThat(sum.getMethodSignature()).isEqualTo("a.Calc{name=sum,return=int,parameters=[int[],int]}");
                    // The line count of 21 runs from sum's signature line to its closing brace
                    // inclusive. A nesting depth of 2 comes from the if inside the for-each.
                    assertThat(new int[]{sum.getCyclomaticComplexity(), sum.getCognitiveComplexity(), sum.getMaxNestingDepth(),
                            sum.getLineCount(), sum.getParameterCount(), sum.getAssignments(), sum.getBranches(), sum.getConditions()})
                            .containsExactly(8, 9, 2, 21, 2, 7, 1, 9);
                    // The ABC score is sqrt(A² + B² + C²) = sqrt(49 + 1 + 81) = sqrt(131).
                    assertThat(sum.getAbcScore()).isCloseTo(Math.sqrt(131), within(1e-9));

                    MethodQualityMetrics.Row find = byName.get("find");
                    // find's depth of 2 is the try inside the labeled for-each.
                    assertThat(new int[]{find.getCyclomaticComplexity(), find.getCognitiveComplexity(), find.getMaxNestingDepth(),
                            find.getAssignments(), find.getBranches(), find.getConditions()})
                            .containsExactly(4, 7, 2, 2, 0, 4);

                    MethodQualityMetrics.Row scale = byName.get("scale");
                    // scale has no branches, so cyclomatic complexity stays at its base of 1 and
                    // cognitive at 0. Its three lines are the signature, the return and the brace.
                    assertThat(new int[]{scale.getCyclomaticComplexity(), scale.getCognitiveComplexity(), scale.getLineCount(),
                            scale.getParameterCount()}).containsExactly(1, 0, 3, 1);
                    // With A = 0, B = 1 (the call to Math.abs) and C = 0, the score is sqrt(1) =
                    // 1.0.
                    assertThat(scale.getAbcScore()).isEqualTo(1.0);
                    assertThat(scale.getHalsteadVolume()).isCloseTo(27.0, within(1e-9));
                    assertThat(scale.getHalsteadDifficulty()).isCloseTo(2.5, within(1e-9));
                    // Effort is D * V = 2.5 * 27 = 67.5, and estimated bugs are effort^(2/3) /
                    // 3000.
                    assertThat(scale.getHalsteadEstimatedBugs()).isCloseTo(Math.pow(67.5, 2.0 / 3) / 3000, within(1e-12));
                }),
                java(
                        """
                        package a;

                        interface Shape {
                            int area();
                        }

                        class Calc {
                            int sum(int[] xs, int limit) {
                                int total = 0;
                                for (int x : xs) {
                                    if (x > 0 && x < limit || x == -1) {
                                        total += x;
                                    } else if (x == 0) {
                                        continue;
                                    } else {
                                        total--;
                                    }
                                }
                                int i = 0;
                                do {
                                    i++;
                                } while (i < 3);
                                switch (limit) {
                                    case 1: total = 1; break;
                                    default: total = Math.max(total, 0);
                                }
                                return total;
                            }

                            int find(int[][] grid) {
                                int hit = -1;
                                outer:
                                for (int[] row : grid) {
                                    try {
                                        hit = row[0] > 0 ? row[0] : hit;
                                        break outer;
                                    } catch (RuntimeException e) {
                                        continue outer;
                                    }
                                }
                                return hit;
                            }

                            int scale(int a) {
                                return Math.abs(a * 2) + a;
                            }
                        }
                        """,
                        s -> s.path("a/Calc.java")
                )
        );
    }
}
