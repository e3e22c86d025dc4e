/*
 * Checks that the .NET ghost-test recipe flags skips and ignores that give no reason, and MSTest
 * methods outside a class marked @TestClass.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetGhostTestsTest {

    @Test
    void findsSkipsWithoutReasonAndMSTestMethodsOutsideTestClasses() {
        // Blank and whitespace-only Skip values count as no reason. Named shows that an empty
        // DisplayName does not matter when Skip has text. @Ignore counts only when it has no
        // message, and that holds for its fully qualified form too. BaseTests is abstract, so
        // unlike Orphans its @TestMethod is not reported for missing @TestClass.
        assertThat(rows(new FindDotnetGhostTests(), TestQualityIssues.class, cs("tests/SkipTests.cs", """
                package Shop.Tests;
                class SkipTests {
                    @Fact(Skip = "") void Blank() { }
                    @Theory(Skip = "  ") void Spaces() { }
                    @Fact(Skip = "flaky on CI, see #12") void Documented() { }
                    @Fact(DisplayName = "", Skip = "tracked in #3") void Named() { }
                    @Test @Ignore void NoMessage() { }
                    @Test @Ignore("slow") void WithMessage() { }
                    @Fact void Runs() { }
                }
                class Orphans { @TestMethod void Orphan() { } }
                @TestClass class Proper {
                    @TestMethod void Runs() { }
                    @TestMethod @Microsoft.VisualStudio.TestTools.UnitTesting.Ignore void Skipped() { }
                }
                abstract class BaseTests { @TestMethod void Inherited() { } }
                """))
        ).extracting(r -> r.getClassName() + "." + r.getMethodName() + ": " + r.getIssueType())
                .containsExactly(
                        "Shop.Tests.SkipTests.Blank: skipped without reason",
                        "Shop.Tests.SkipTests.Spaces: skipped without reason",
                        "Shop.Tests.SkipTests.NoMessage: skipped without reason",
                        "Shop.Tests.Orphans.Orphan: missing annotation",
                        "Shop.Tests.Proper.Skipped: skipped without reason");
    }
}
