/*
 * Runs the Java test-coverage recipe, alone or followed by the test-gaps recipe, over small main
 * and test sources, and checks the TestMapping and TestGaps rows they emit. Sources are marked as
 * main or test with srcMainJava and srcTestJava. Each expected list is checked with
 * containsExactly, so row order is part of what is tested. The first test runs both recipes from
 * defaults. The other two replace them with the coverage recipe alone, so they produce no gap
 * rows.
 */
package io.moderne.prethink.testing.coverage;

import io.moderne.prethink.table.TestGaps;
import io.moderne.prethink.table.TestMapping;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.java.Assertions.srcTestJava;

/**
 * Test coverage and gaps, in the starters' order.
 */
class JavaTestCoverageTest implements RewriteTest {

    /**
     * Every test starts from this spec: coverage with null for all five of its arguments, then
     * gaps, which is the order the class comment calls the starters' order.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // The junit-jupiter-api classpath lets the org.junit.jupiter.api.Test import in the test
        // sources resolve to a real type; the Cucumber test declares its own annotation types as
        // sources instead.
        spec.recipes(new FindTestCoverage(null, null, null, null, null), new FindTestGaps())
                .parser(JavaParser.fromJavaVersion().classpath("junit-jupiter-api"));
    }

    /**
     * Pricing's methods cover each way a method can be kept out of the gaps: tested, a getter,
     * private, or reached only from a non-test helper. Cyclomatic complexity is one for the method
     * plus one per branch, so discount's single if gives 2.
     */
    @Test
    void mapsTestsToMethodsAndReportsUntestedOnes() {
        // Mapping rows are expected in the order PricingTest first reaches each class: total on
        // Pricing, then line on Receipt, each row with the main source path of that class. Only
        // two rows are expected, so helper's call to discount adds none.
        rewriteRun(
                spec -> spec
                        .dataTable(TestMapping.Row.class, rows -> assertThat(rows)
                                .extracting(TestMapping.Row::getTestClass, TestMapping.Row::getImplementationClass,
                                        TestMapping.Row::getImplementationSourcePath)
                                .containsExactly(
                                        tuple("com.example.PricingTest", "com.example.Pricing",
                                                "src/main/java/com/example/Pricing.java"),
                                        tuple("com.example.PricingTest", "com.example.Receipt",
                                                "src/main/java/com/example/Receipt.java")))
                        .dataTable(TestGaps.Row.class, rows -> assertThat(rows)
                                // Untested, public and not trivial: only discount(); total() is tested,
                                // name() is a getter, round() is private, and a helper's call is no coverage;
                                // Receipt.line() is tested, though its file comes after the test's
                                .extracting(TestGaps.Row::getMethodName, TestGaps.Row::getCyclomaticComplexity,
                                        TestGaps.Row::getSuggestedTestClass)
                                .containsExactly(tuple("discount", 2, "com.example.PricingTest"))),
                srcMainJava(java(
                        """
                        package com.example;

                        public class Pricing {
                            private String name;

                            public String getName() {
                                return name;
                            }

                            public int total(int[] prices) {
                                int sum = 0;
                                for (int p : prices) {
                                    sum += p;
                                }
                                return round(sum);
                            }

                            public int discount(int total) {
                                if (total > 100) {
                                    return total / 10;
                                }
                                return 0;
                            }

                            private int round(int value) {
                                if (value < 0) {
                                    return 0;
                                }
                                return value;
                            }
                        }
                        """
                )),
                srcTestJava(java(
                        """
                        package com.example;

                        import org.junit.jupiter.api.Test;

                        class PricingTest {
                            @Test
                            void addsThePrices() {
                                new Pricing().total(new int[]{1, 2});
                                new Receipt().line(3);
                            }

                            void helper() {
                                new Pricing().discount(200);
                            }
                        }
                        """
                )),
                srcMainJava(java(
                        """
                        package com.example;

                        public class Receipt {
                            public String line(int total) {
                                if (total > 0) {
                                    return "total " + total;
                                }
                                return "free";
                            }
                        }
                        """
                ))
        );
    }

    /**
     * One test calls four Cart methods and calls add twice; the second add must neither add a row
     * nor move add from first place.
     */
    @Test
    void rowsOfOneTestFollowItsCalls() {
        // The regex keeps only the word after name= in the implementation method string, so that a
        // value shaped like com.shop.Cart{name=add,return=int,parameters=[int]} (as in
        // TestSummariesTest) becomes add and the check ignores return and parameter types.
        rewriteRun(
                spec -> spec.recipe(new FindTestCoverage(null, null, null, null, null))
                        .dataTable(TestMapping.Row.class, rows -> assertThat(rows)
                                // In the order first called, once each, whatever the run
                                .extracting(row -> row.getImplementationMethod().replaceAll(".*name=(\\w+).*", "$1"))
                                .containsExactly("add", "total", "discount", "clear")),
                srcMainJava(java(
                        """
                        package com.example;

                        public class Cart {
                            public void add(int price) {}
                            public int total() { return 0; }
                            public int discount() { return 0; }
                            public void clear() {}
                        }
                        """
                )),
                srcTestJava(java(
                        """
                        package com.example;

                        import org.junit.jupiter.api.Test;

                        class CartTest {
                            @Test
                            void checksOut() {
                                Cart cart = new Cart();
                                cart.add(2);
                                cart.total();
                                cart.add(3);
                                cart.discount();
                                cart.clear();
                            }
                        }
                        """
                ))
        );
    }

    /**
     * CartSteps has no JUnit annotation and its only marker is Cucumber's When, so the single
     * mapping row shows that a step definition is taken as a test.
     */
    @Test
    void cucumberStepDefinitionsAreTests() {
        // This spec replaces the default recipes, which drops the gaps recipe. The two annotation
        // sources carry no main or test marker, so only CartSteps can yield a row.
        rewriteRun(
                spec -> spec.recipe(new FindTestCoverage(null, null, null, null, null))
                        .dataTable(TestMapping.Row.class, rows -> assertThat(rows)
                                .extracting(TestMapping.Row::getTestClass)
                                .containsExactly("com.example.CartSteps")),
                // Cucumber 4's step annotation and the marker it carries, as its jar declares them
                java("package cucumber.runtime.java;\npublic @interface StepDefAnnotation {\n}\n"),
                java("package cucumber.api.java.en;\n@cucumber.runtime.java.StepDefAnnotation\npublic @interface When {\n    String value();\n}\n"),
                srcMainJava(java(
                        """
                        package com.example;

                        public class Cart {
                            public void clear() {}
                        }
                        """
                )),
                srcTestJava(java(
                        """
                        package com.example;

                        import cucumber.api.java.en.When;

                        public class CartSteps {
                            @When("the cart is cleared")
                            public void theCartIsCleared() {
                                new Cart().clear();
                            }
                        }
                        """
                ))
        );
    }
}
