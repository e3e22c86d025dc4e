/*
 * Checks that the .NET overly-broad-mocks recipe reports the any-argument matchers of Moq and
 * NSubstitute inside test methods.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetOverlyBroadMocksTest {

    @Test
    void findsAnyArgumentMatchersOfEachMockingLibrary() {
        // It.Is is not flagged, and Helper's It.IsAny is passed over because Helper has no @Fact.
        // Each row's evidence names the library and the generic form of the matcher.
        assertThat(rows(new FindDotnetOverlyBroadMocks(), TestQualityIssues.class, cs("tests/OrderTests.cs", """
                package Shop.Tests;
                import Moq.It;
                import NSubstitute.Arg;
                class OrderTests {
                    @Fact void Stubs() { It.IsAny(); Arg.Any(); It.Is(); }
                    void Helper() { It.IsAny(); }
                }
                """,
                "package Moq; public class It { public static Object IsAny() { return null; } public static Object Is() { return null; } }",
                "package NSubstitute; public class Arg { public static Object Any() { return null; } }"))
        ).extracting(r -> r.getMethodName() + ": " + r.getIssueType() + ", " + r.getEvidence())
                .containsExactly(
                        "Stubs: broad matcher, Moq It.IsAny<T>() — consider matching specific arguments",
                        "Stubs: broad matcher, NSubstitute Arg.Any<T>() — consider matching specific arguments");
    }
}
