/*
 * Runs the coverage recipe with model settings aimed at ModelStandIn.baseUrl(), and checks that
 * the one mapping row carries a test summary and token counts as well as the mapping.
 */
package io.moderne.prethink.testing.coverage;

import io.moderne.prethink.ai.ModelStandIn;
import io.moderne.prethink.table.TestMapping;

import org.junit.jupiter.api.Test;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.java.Assertions.srcTestJava;

class TestSummariesTest implements RewriteTest {

    /**
     * CartTest has no annotations and this class sets no JUnit classpath, yet testAdd gives the
     * single row; check belongs to the test class, so it never appears as an implementation
     * method.
     */
    @Test
    void summarizesEachTestWithTheModel() {
        rewriteRun(
          spec -> spec.recipe(new FindTestCoverage("openai", "test-key", "stand-in", ModelStandIn.baseUrl(), null))
            .dataTable(TestMapping.Row.class, rows -> {
                assertThat(rows).singleElement().satisfies(row -> {
                    // The implementation method names the declaring class, then the method's name,
                    // return type and parameter types inside braces.
                    assertThat(row.getImplementationMethod()).isEqualTo("com.shop.Cart{name=add,return=int,parameters=[int]}");
                    // The stand-in names what the test calls and the implementation it was given
                    assertThat(row.getTestSummary()).isEqualTo("The test testAdd calls check, add. It verifies the behavior of add.");
                    // Both counts must be above zero, so a row whose summary reports no token use
                    // fails.
                    assertThat(row.getInputTokens()).isPositive();
                    assertThat(row.getOutputTokens()).isPositive();
                });
            }),
          srcMainJava(
            java(
              """
                package com.shop;
                public class Cart {
                    int total;
                    public int add(int price) {
                        return total += price;
                    }
                }
                """
            )
          ),
          srcTestJava(
            java(
              """
                package com.shop;
                class CartTest {
                    void testAdd() {
                        check(new Cart().add(2) == 2);
                    }
                    void check(boolean ok) {
                    }
                }
                """
            )
          )
        );
    }
}
