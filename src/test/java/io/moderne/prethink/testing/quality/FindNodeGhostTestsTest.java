package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.javascript.Assertions.javascript;
import static org.openrewrite.javascript.Assertions.typescript;

class FindNodeGhostTestsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FindNodeGhostTests());
    }

    @Test
    void findsUnexplainedSkipsAndEmptyTestsButNotCleanOnes() {
        // A comment on the line above a skip, or trailing on the same line, counts as a reason.
        // xit is still reported, even though the line before it ends in a comment. The
        // expression-bodied arrow and the named function reference are not treated as empty.
        // xdescribe yields one row for the suite and none for its inner test. helpers.js is not a
        // test file, so its empty skipped test is ignored.
        rewriteRun(
          spec -> spec.dataTable(TestQualityIssues.Row.class, rows -> assertThat(rows)
            .extracting(TestQualityIssues.Row::getSourcePath, TestQualityIssues.Row::getMethodName, TestQualityIssues.Row::getIssueType)
            .containsExactlyInAnyOrder(
              tuple("src/ghost.test.ts", "bare skip", "skipped without reason"),
              tuple("src/ghost.test.ts", "after a commented one", "skipped without reason"),
              tuple("src/ghost.test.ts", "x form", "skipped without reason"),
              tuple("src/ghost.test.ts", "whole suite", "skipped without reason"),
              tuple("src/ghost.test.ts", "later", "missing assertion"),
              tuple("src/ghost.test.ts", "no callback", "missing assertion"),
              tuple("src/ghost.test.ts", "empty arrow", "missing assertion"),
              tuple("src/ghost.test.ts", "empty function", "missing assertion"))),
          typescript(
            """
              describe('ghosts', () => {
                it.skip('bare skip', () => { expect(1).toBe(1); });
                // flaky on CI until the clock is injected
                test.skip('explained above', () => { expect(1).toBe(1); });
                it.skip('explained after', () => { expect(1).toBe(1); }); // waits for #42
                xit('after a commented one', () => { expect(1).toBe(1); });
                xtest('x form', () => { expect(1).toBe(1); })
                it.todo('later');
                it('no callback');
                it('empty arrow', () => {});
                test('empty function', async function () {
                });
                it('runs', () => expect(1).toBe(1));
                it('named helper', runCase);
              });
              xdescribe('whole suite', () => {
                it('inner', () => { expect(2).toBe(2); });
              });
              """,
            spec -> spec.path("src/ghost.test.ts")
          ),
          javascript(
            """
              describe('clean', () => {
                it('adds', () => { expect(1 + 1).toBe(2); });
              });
              """,
            spec -> spec.path("src/clean.test.js")
          ),
          javascript("it.skip('x', () => {});", spec -> spec.path("src/helpers.js"))
        );
    }
}
