/*
 * Checks that the .NET test-coverage recipe reads a C# source given to the cs helper and writes
 * one TestMapping row per method that carries a test-framework attribute.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetTestCoverageTest {

    @Test
    void mapsTestMethodsOfEachFramework() {
        // The attributes come from xUnit, NUnit and MSTest. Counts has two TestCase attributes but
        // must give a single row, and Helper, which has no attribute, gives none. Rows keep
        // declaration order, as containsExactly requires.
        assertThat(rows(new FindDotnetTestCoverage(), TestMapping.class, cs("tests/OrderTests.cs", """
                package Shop.Tests;
                class OrderTests {
                    @Fact void Adds() { }
                    @TestCase(1) @TestCase(2) void Counts(int n) { }
                    @TestMethod void Ships() { }
                    void Helper() { }
                }
                """))
        ).extracting(r -> r.getTestSourcePath() + " " + r.getTestClass() + "." + r.getTestMethod())
                .containsExactly(
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Adds",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Counts",
                        "tests/OrderTests.cs Shop.Tests.OrderTests.Ships");
    }
}
