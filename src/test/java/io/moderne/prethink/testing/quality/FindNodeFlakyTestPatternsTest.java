/*
 * Checks that FindNodeFlakyTestPatterns reports module-scope let and var declarations, setInterval
 * calls and built-in prototype mutation in a spec file, and nothing in a plain source file.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.openrewrite.javascript.Assertions.javascript;
import static org.openrewrite.javascript.Assertions.typescript;

class FindNodeFlakyTestPatternsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FindNodeFlakyTestPatterns());
    }

    @Test
    void moduleScopeMutablesWaitsAndBuiltInPrototypes() {
        // Each evidence string is cut at " in test file", so every row must contain that phrase or
        // substring fails on index -1. The const, the describe-scoped let, the Widget prototype
        // write and the Object.prototype read must all pass unreported. poller.js is not a test
        // file, so its module-scope let and setTimeout give no rows.
        rewriteRun(
          spec -> spec.dataTable(TestQualityIssues.Row.class, rows -> assertThat(rows)
            .extracting(TestQualityIssues.Row::getEvidence)
            .map(e -> e.substring(0, e.indexOf(" in test file")))
            .containsExactlyInAnyOrder("Module-scope 'let count'", "Module-scope 'var cache'",
              "setInterval() call", "Array.prototype mutation")),
          typescript(
            """
              let count = 0;
              var cache = {};
              const limit = 3;
              class Widget {}
              describe('poller', () => {
                let local = 0;
                it('polls', () => {
                  const id = setInterval(() => local++, 10);
                  (Array.prototype as any).last = function () { return this[this.length - 1]; };
                  (Widget.prototype as any).extra = 1;
                  const own = Object.prototype.hasOwnProperty.call(local, 'x');
                });
              });
              """,
            spec -> spec.path("src/poller.spec.ts")
          ),
          javascript("let shared = 0; setTimeout(() => shared++, 10);", spec -> spec.path("src/poller.js"))
        );
    }
}
