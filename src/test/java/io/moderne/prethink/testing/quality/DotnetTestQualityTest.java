/*
 * Runs the .NET coverage recipe and seven test-quality recipes as one job over a single xUnit test
 * class, then checks the mapping rows and the combined issue rows. The .cs source is written in
 * Java syntax with C#-style namespaces. The extra strings declare the types it imports, so calls
 * such as Thread.Sleep and Assert.Equal resolve to typed methods. Each rule is covered in its own
 * test class; this one checks only that the recipes run together in this order.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.FindDotnetTestCoverage;
import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * .NET test coverage and test quality on one xUnit test class, the recipes in the
 * starters' order; each recipe's rules are tested in its own test.
 */
class DotnetTestQualityTest {

    @Test
    void mapsTestsAndFindsTheirQualityIssues() {
        // Issue rows are expected grouped by recipe in the order the job lists them, not by
        // method: flaky patterns, unmocked calls, silent failures, fragile data, ghost tests,
        // broad mocks, then code smells.
        RecipeRun run = run(job(new FindDotnetTestCoverage(), new FindDotnetFlakyTestPatterns(),
                        new FindDotnetUnmockedExternalCalls(), new FindDotnetSilentTestFailures(), new FindDotnetFragileTestData(),
                        new FindDotnetGhostTests(), new FindDotnetOverlyBroadMocks(), new FindDotnetTestCodeSmells()),
                List.of(cs("tests/Shop.Tests/OrderTests.cs", """
                        package Shop.Tests;
                        import System.Threading.Thread;
                        import System.Net.Http.HttpClient;
                        import Moq.It;
                        import Xunit.Assert;
                        import java.util.List;
                        class OrderTests {
                            static List<Object> cache;
                            @Fact void Test1() { Thread.Sleep(10); }
                            @Fact void Fetches_orders() { new HttpClient(); It.IsAny(); Assert.Equal(1, 1); }
                            @Fact void Calls_the_local_api() { Assert.Equal("http://localhost:8080", "x"); }
                            @Fact(Skip = "") void Skipped_without_reason() { }
                        }
                        """,
                        "package System.Threading; public class Thread { public static void Sleep(int ms) {} }",
                        "package System.Net.Http; public class HttpClient {}",
                        "package Moq; public class It { public static Object IsAny() { return null; } }",
                        "package Xunit; public class Assert { public static void Equal(Object a, Object b) {} }")));
        // Every @Fact method maps, in declaration order, and that includes the skipped one.
        assertThat(rows(run, TestMapping.class)).extracting(TestMapping.Row::getTestMethod)
                .containsExactly("Test1", "Fetches_orders", "Calls_the_local_api", "Skipped_without_reason");
        // The shared-state row belongs to the class and has a null method name, which string
        // concatenation prints as null. Skipped_without_reason has no assertion either, yet only
        // the ghost-test recipe reports it. Test1 gets a poor-name row and the underscore names do
        // not.
        assertThat(rows(run, TestQualityIssues.class)).extracting(r -> r.getMethodName() + ": " + r.getIssueType())
                .containsExactly("null: shared mutable state", "Test1: static wait", "Fetches_orders: unmocked http",
                        "Test1: missing assertion", "Calls_the_local_api: hardcoded port/path",
                        "Skipped_without_reason: skipped without reason", "Fetches_orders: broad matcher", "Test1: poor test name");
    }
}
