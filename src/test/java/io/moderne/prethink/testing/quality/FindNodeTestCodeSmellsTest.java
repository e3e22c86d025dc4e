/*
 * Checks that FindNodeTestCodeSmells reports an empty catch block, and only the magic numbers it
 * has a description for, in a file under __tests__. It also checks that a source file outside the
 * tests gives nothing.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.javascript.Assertions.javascript;
import static org.openrewrite.javascript.Assertions.typescript;

class FindNodeTestCodeSmellsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FindNodeTestCodeSmells());
    }

    @Test
    void emptyCatchesAndListedMagicNumbersOnly() {
        // 1234 and the string '8080' give no row, and the catch that asserts on e is not empty.
        // src/db.js holds the same 86400 and an empty catch but is not a test file, so each
        // evidence string appears exactly once.
        rewriteRun(
          spec -> spec.dataTable(TestQualityIssues.Row.class, rows -> assertThat(rows)
            .extracting(TestQualityIssues.Row::getEvidence)
            .containsExactlyInAnyOrder(
              "Empty catch block in test file. Errors are silently ignored, which may mask test failures. Handle the exception or add a fail() call.",
              "Magic number 27017 in test (likely MongoDB port). Extract to a named constant for clarity.",
              "Magic number 86400 in test (likely seconds-in-a-day). Extract to a named constant for clarity.")),
          typescript(
            """
              it('connects', () => {
                const port = 27017;
                const ttl = 86400;
                const other = 1234;
                const named = '8080';
                try { connect(port); } catch (e) {}
                try { connect(port); } catch (e) { expect(e).toBeDefined(); }
              });
              """,
            spec -> spec.path("test/__tests__/db.ts")
          ),
          javascript("const ttl = 86400; try { f(); } catch (e) {}", spec -> spec.path("src/db.js"))
        );
    }
}
