/*
 * Runs the .NET fragile-test-data recipe over the same test source at a test path and at a main
 * path, and checks that only the copy under tests/ is reported.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetFragileTestDataTest {

    private static final String ORDER_TESTS = """
            package Shop.Tests;
            import System.DateTime;
            import System.Diagnostics.Stopwatch;
            import Xunit.Assert;
            import static FluentAssertions.AssertionExtensions.Should;
            class OrderTests {
                @Fact void Ships() {
                    DateTime due = new DateTime(2024, 1, 31);
                    DateTime parsed = DateTime.Parse("2024-02-01");
                    DateTime epoch = new DateTime(638000000000000000L);
                    Stopwatch sw = Stopwatch.StartNew();
                    Assert.True(sw.ElapsedMilliseconds < 100);
                    Should(DateTime.Now).BeAfter(due);
                    Assert.Equal(due, parsed);
                    String url = "http://localhost:8080/api";
                    String name = "order";
                }
            }
            """;

    /**
     * Declares each imported type with just the members the test uses, so that calls such as
     * DateTime.Parse and Stopwatch.StartNew resolve to types in the System namespaces; both copies
     * of the source get the same stubs.
     */
    private static final String[] STUBS = {
            "package System; public class DateTime { public DateTime(int y, int m, int d) {} public DateTime(long ticks) {} " +
            "public static DateTime Now; public static DateTime Parse(String s) { return null; } }",
            "package System.Diagnostics; public class Stopwatch { public long ElapsedMilliseconds; public static Stopwatch StartNew() { return null; } }",
            "package Xunit; public class Assert { public static void True(boolean b) {} public static void Equal(Object a, Object b) {} }",
            "package FluentAssertions; public class AssertionExtensions { public static FluentAssertions.Primitives.DateTimeAssertions Should(Object o) { return null; } }",
            "package FluentAssertions.Primitives; public class DateTimeAssertions { public void BeAfter(Object o) {} }"};

    @Test
    void findsDatesTimingAssertionsAndPortsInTestSourcesOnly() {
        // The path is part of each expected string, and src/Shop/Order.cs holds identical code yet
        // produces no row. Only two hardcoded-date rows and two timing-assertion rows are expected
        // from the DateTime and assertion lines. The plain string order gives no port/path row.
        assertThat(rows(new FindDotnetFragileTestData(), TestQualityIssues.class,
                cs("tests/OrderTests.cs", ORDER_TESTS, STUBS), cs("src/Shop/Order.cs", ORDER_TESTS, STUBS))
        ).extracting(r -> r.getSourcePath() + " " + r.getClassName() + "." + r.getMethodName() + ": " + r.getIssueType())
                .containsExactly(
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships: hardcoded date",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships: hardcoded date",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships: timing assertion",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships: timing assertion",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships: hardcoded port/path");
    }
}
