/*
 * Checks which .NET test methods the silent-failure recipe reports for lacking an assertion or for
 * catching an exception and doing nothing with it.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetSilentTestFailuresTest {

    @Test
    void findsTestsWithoutAssertionsAndSwallowedExceptions() {
        // Swallows asserts inside its try, so it is reported only for the empty catch. Computes
        // has code but no assertion and is reported. Pending has an empty body and Helper has no
        // @Fact, so neither gets a row.
        assertThat(rows(new FindDotnetSilentTestFailures(), TestQualityIssues.class, cs("tests/CartTests.cs", """
                package Shop.Tests;
                import Xunit.Assert;
                class CartTests {
                    @Fact void Adds() { Assert.Equal(1, 1); }
                    @Fact void Computes() { int total = 1; }
                    @Fact void Swallows() { try { Assert.Equal(1, 2); } catch (RuntimeException e) { } }
                    @Fact void Pending() { }
                    void Helper() { int unused = 2; }
                }
                """, "package Xunit; public class Assert { public static void Equal(Object a, Object b) {} }"))
        ).extracting(r -> r.getClassName() + "." + r.getMethodName() + ": " + r.getIssueType() + ", " + r.getLanguage())
                .containsExactly(
                        "Shop.Tests.CartTests.Computes: missing assertion, csharp",
                        "Shop.Tests.CartTests.Swallows: swallowed exception, csharp");
    }
}
