/*
 * Checks which static waits and which static fields the .NET flaky-pattern recipe reports, across
 * a test class, a plain class and a class marked @TestClass.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetFlakyTestPatternsTest {

    @Test
    void findsStaticWaitsInTestsAndMutableStaticFieldsOfTestClasses() {
        // Class-level rows have no method, so they print with .null after the class name; the
        // language column is csharp on every row.
        assertThat(rows(new FindDotnetFlakyTestPatterns(), TestQualityIssues.class, cs("tests/CartTests.cs", """
                package Shop.Tests;
                import System.Threading.Thread;
                import System.Threading.Tasks.Task;
                import java.util.List;
                class CartTests {
                    static List<Object> cache;
                    static final List<Object> seeded = null;
                    static int count;
                    List<Object> perTest;
                    @Fact void Waits() { List<Object> local = null; Thread.Sleep(100); Task.Delay(50); }
                    @Fact void Clean() { }
                    void Helper() { Thread.Sleep(1); }
                }
                class Registry { static List<Object> entries; }
                @TestClass class ReportTests { static List<Object> shared; }
                """,
                "package System.Threading; public class Thread { public static void Sleep(int ms) {} }",
                "package System.Threading.Tasks; public class Task { public static Task Delay(int ms) { return null; } }"))
        ).extracting(r -> r.getClassName() + "." + r.getMethodName() + ": " + r.getIssueType() + ", " + r.getLanguage())
                .containsExactly(
                        "Shop.Tests.CartTests.null: shared mutable state, csharp",
                        "Shop.Tests.CartTests.Waits: static wait, csharp",
                        "Shop.Tests.CartTests.Waits: static wait, csharp",
                        "Shop.Tests.ReportTests.null: shared mutable state, csharp");
    }
}
