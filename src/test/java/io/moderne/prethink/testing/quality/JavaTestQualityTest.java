/*
 * Runs the seven Java test-quality recipes together on JUnit test classes parsed against JUnit,
 * Mockito and Spring web, and checks the TestQualityIssues rows. One class packs a finding for
 * each recipe. A second test shows that production sources and an integration-test class are held
 * to fewer rules. A third runs FindSilentTestFailures alone to show how test methods are
 * recognised.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.java.Assertions.java;
import static org.openrewrite.java.Assertions.srcMainJava;
import static org.openrewrite.java.Assertions.srcTestJava;

/**
 * The Java test-quality recipes, in the order the starters run them, on one test class.
 */
class JavaTestQualityTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The classpath gives RestTemplate, the Mockito matchers and the JUnit annotations their
        // types, so calls such as getForObject and any() carry their declaring types.
        spec.recipes(new FindFlakyTestPatterns(), new FindUnmockedExternalCalls(), new FindSilentTestFailures(),
                        new FindFragileTestData(), new FindGhostTests(), new FindOverlyBroadMocks(), new FindTestCodeSmells())
                .parser(JavaParser.fromJavaVersion().classpath("junit-jupiter-api", "mockito-core", "spring-web"));
    }

    /**
     * The source text is given without an after version, so the run also asserts that no recipe
     * changes it; all checks happen in the data-table callback.
     */
    @Test
    void eachRecipeReportsItsIssueInTestCode() {
        rewriteRun(
                spec -> spec.dataTable(TestQualityIssues.Row.class, rows -> {
                    // Every row must name the fully qualified class, including the row for the
                    // static field.
                    assertThat(rows).allMatch(r -> "com.example.OrderServiceTest".equals(r.getClassName()));
                    // The static seen list gives the row whose method name is null.
                    // fetchesOrdersFromTheRemoteService yields six rows: the sleep, the
                    // RestTemplate call, the localhost URL, a magic number, and both a
                    // missing-assertion row and a java-assert row, so a plain assert statement
                    // does not count as an assertion. The empty catch in
                    // pricesOrdersPlacedOnNewYear gives both a swallowed-exception row and an
                    // ignored-error row, beside its missing assertion and date. t1 is reported as
                    // disabled without reason and as poorly named. testForgottenAnnotation is
                    // reported for lacking @Test, and the three any() matchers together give one
                    // broad-matcher row.
                    assertThat(rows).extracting(r -> r.getMethodName() + ": " + r.getIssueType()).containsExactlyInAnyOrder(
                            "null: shared mutable state", "fetchesOrdersFromTheRemoteService: static wait",
                            "fetchesOrdersFromTheRemoteService: unmocked http",
                            "fetchesOrdersFromTheRemoteService: missing assertion",
                            "fetchesOrdersFromTheRemoteService: java assert in test",
                            "pricesOrdersPlacedOnNewYear: missing assertion", "pricesOrdersPlacedOnNewYear: swallowed exception",
                            "fetchesOrdersFromTheRemoteService: hardcoded port/path",
                            "pricesOrdersPlacedOnNewYear: hardcoded date", "testForgottenAnnotation: missing annotation",
                            "t1: skipped without reason", "stubsTheLookupBroadly: broad matcher",
                            "fetchesOrdersFromTheRemoteService: magic number", "pricesOrdersPlacedOnNewYear: ignored error",
                            "t1: poor test name");
                }),
                srcTestJava(java(
                        """
                        package com.example;

                        import java.time.LocalDate;
                        import java.util.ArrayList;
                        import java.util.List;
                        import org.junit.jupiter.api.Disabled;
                        import org.junit.jupiter.api.Test;
                        import org.springframework.web.client.RestTemplate;
                        import static org.mockito.ArgumentMatchers.any;
                        import static org.mockito.Mockito.mock;
                        import static org.mockito.Mockito.when;

                        class OrderServiceTest {
                            interface Lookup { String find(String a, String b, String c); }

                            static List<String> seen = new ArrayList<>();

                            @Test
                            void fetchesOrdersFromTheRemoteService() throws Exception {
                                Thread.sleep(3600);
                                String body = new RestTemplate().getForObject("http://localhost:8080/orders", String.class);
                                assert body != null;
                            }

                            @Test
                            void pricesOrdersPlacedOnNewYear() {
                                try {
                                    LocalDate.of(2024, 1, 1);
                                } catch (RuntimeException e) {
                                }
                            }

                            @Test
                            void stubsTheLookupBroadly() {
                                Lookup lookup = mock(Lookup.class);
                                when(lookup.find(any(), any(), any())).thenReturn("x");
                                org.junit.jupiter.api.Assertions.assertEquals("x", lookup.find("a", "b", "c"));
                            }

                            public void testForgottenAnnotation() {
                            }

                            @Disabled
                            @Test
                            void t1() {
                            }
                        }
                        """
                ))
        );
    }

    @Test
    void productionCodeAndIntegrationTestsAreNotReported() {
        // The main-source Poller has a static mutable list and a sleep but gives no rows, so only
        // test code is checked. OrderClientIT yields exactly one row, a missing assertion, so its
        // real HTTP call is not reported as unmocked.
        rewriteRun(
                spec -> spec.dataTable(TestQualityIssues.Row.class, rows ->
                        // Only the missing assertion is reported on the integration test: the unmocked call is meant there.
                        assertThat(rows).extracting(TestQualityIssues.Row::getIssueType).containsExactly("missing assertion")),
                srcMainJava(java(
                        """
                        package com.example;

                        class Poller {
                            static java.util.List<String> cache = new java.util.ArrayList<>();

                            void poll() throws Exception {
                                Thread.sleep(100);
                            }
                        }
                        """
                )),
                srcTestJava(java(
                        """
                        package com.example;

                        import org.junit.jupiter.api.Test;
                        import org.springframework.web.client.RestTemplate;

                        class OrderClientIT {
                            @Test
                            void callsTheRealOrderService() {
                                new RestTemplate().getForObject("https://orders.example.com/orders", String.class);
                            }
                        }
                        """
                ))
        );
    }

    @Test
    void testMethodsAreFoundThroughMetaAnnotationsAndNames() {
        // FastTest carries @Test, so a method annotated with it counts as a test, and testTheTotal
        // counts through its test prefix alone. prepare has neither and is not reported, though it
        // also has no assertion.
        rewriteRun(
                spec -> spec.recipe(new FindSilentTestFailures())
                        .dataTable(TestQualityIssues.Row.class, rows -> assertThat(rows)
                                .extracting(TestQualityIssues.Row::getMethodName)
                                .containsExactlyInAnyOrder("checksTheTotal", "testTheTotal")),
                srcTestJava(
                        java(
                                """
                                package com.example;

                                import java.lang.annotation.Retention;
                                import java.lang.annotation.RetentionPolicy;
                                import org.junit.jupiter.api.Test;

                                @Retention(RetentionPolicy.RUNTIME)
                                @Test
                                public @interface FastTest {
                                }
                                """
                        ),
                        java(
                                """
                                package com.example;

                                class TotalTest {
                                    @FastTest
                                    void checksTheTotal() {
                                        Integer.sum(1, 2);
                                    }

                                    void testTheTotal() {
                                        Integer.sum(1, 2);
                                    }

                                    void prepare() {
                                        Integer.sum(1, 2);
                                    }
                                }
                                """
                        )
                )
        );
    }
}
