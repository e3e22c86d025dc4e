/*
 * Checks that the .NET unmocked-external-calls recipe reports network and file-system types that
 * test methods use directly.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetUnmockedExternalCallsTest {

    @Test
    void findsExternalResourcesUsedDirectlyInTests() {
        // Fetches gives one row per resource in source order, the HttpClient construction first
        // and then File.ReadAllText, and each evidence names the fully qualified type or method.
        // Pure touches no resource and Setup has no @Fact, so neither one is reported.
        assertThat(rows(new FindDotnetUnmockedExternalCalls(), TestQualityIssues.class, cs("tests/ClientTests.cs", """
                package Shop.Tests;
                import System.Net.Http.HttpClient;
                import System.IO.File;
                class ClientTests {
                    @Fact void Fetches() { new HttpClient(); File.ReadAllText("orders.json"); }
                    @Fact void Pure() { int sum = 1 + 1; }
                    void Setup() { new HttpClient(); }
                }
                """,
                "package System.Net.Http; public class HttpClient {}",
                "package System.IO; public class File { public static String ReadAllText(String path) { return null; } }"))
        ).extracting(r -> r.getMethodName() + ": " + r.getIssueType() + ", " + r.getEvidence())
                .containsExactly(
                        "Fetches: unmocked http, test instantiates System.Net.Http.HttpClient directly — mock or move to integration test",
                        "Fetches: unmocked filesystem, test calls System.IO.File.ReadAllText — mock or move to integration test");
    }
}
