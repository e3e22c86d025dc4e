/*
 * Checks what the .NET test-code-smell recipe reports about test method names, Debug.Assert calls
 * and catches of System.Exception.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetTestCodeSmellsTest {

    @Test
    void findsPoorNamesDebugAssertAndCatchingException() {
        // Test1 gives two rows, its name first and then its Debug.Assert call. The catch of
        // System.Exception in Adds_item_ReturnsTotal is reported as a broad matcher.
        // Debug.WriteLine, the sentence-style name, and Check, which has no @Fact, yield nothing.
        assertThat(rows(new FindDotnetTestCodeSmells(), TestQualityIssues.class, cs("tests/OrderTests.cs", """
                package Shop.Tests;
                import System.Diagnostics.Debug;
                import System.Exception;
                class OrderTests {
                    @Fact void Test1() { Debug.Assert(true); }
                    @Fact void Adds_item_ReturnsTotal() { try { Debug.WriteLine(""); } catch (Exception e) { } }
                    @Fact void Total_is_zero_when_empty() { }
                    void Check() { Debug.Assert(true); }
                }
                """,
                "package System.Diagnostics; public class Debug { public static void Assert(boolean c) {} public static void WriteLine(String s) {} }",
                "package System; public class Exception extends RuntimeException {}"))
        ).extracting(r -> r.getMethodName() + ": " + r.getIssueType())
                .containsExactly(
                        "Test1: poor test name",
                        "Test1: deprecated test api",
                        "Adds_item_ReturnsTotal: broad matcher");
    }
}
