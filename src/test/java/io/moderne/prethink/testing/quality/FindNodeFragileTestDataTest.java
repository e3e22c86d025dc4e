/*
 * Runs FindNodeFragileTestData on one spec file with three tests, a clean test file and a non-test
 * file. It compares the source path, issue type and full evidence of each row. Only the spec file
 * is expected to yield rows: string, numeric and parsed dates, elapsed-time assertions, and an
 * absolute URL and an absolute path.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.javascript.Assertions.javascript;
import static org.openrewrite.javascript.Assertions.typescript;

class FindNodeFragileTestDataTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The recipe under test runs alone, so every row in the table belongs to it.
        spec.recipe(new FindNodeFragileTestData());
    }

    /**
     * Rows are matched in any order, so this checks the set of findings but not the order the
     * recipe emits them in.
     */
    @Test
    void findsDatesTimingAndPortsButNotCleanTests() {
        // Of the five date expressions only three are reported: new Date() with no arguments and
        // the second string-dated Date are expected to pass. The two timing rows come from the
        // expect and assert.ok calls that subtract from Date.now() and performance.now() inline.
        // The elapsed variable built the same way and asserted on afterwards gives no row. The
        // relative ./fixtures path is not flagged. clean.test.js has no findings, and server.js is
        // not a test file, so its date and localhost URL add nothing.
        rewriteRun(
          spec -> spec.dataTable(TestQualityIssues.Row.class, rows -> assertThat(rows)
            .extracting(TestQualityIssues.Row::getSourcePath, TestQualityIssues.Row::getIssueType, TestQualityIssues.Row::getEvidence)
            .containsExactlyInAnyOrder(
              tuple("src/order.spec.ts", "hardcoded date", "Hardcoded date new Date('2024-01-15') in test. This test will not reflect current date behavior and may break with time-sensitive logic. Use jest.useFakeTimers().setSystemTime() or a date relative to Date.now()."),
              tuple("src/order.spec.ts", "hardcoded date", "Hardcoded date new Date(2025, 0, 1) in test. This test will not reflect current date behavior and may break with time-sensitive logic. Use jest.useFakeTimers().setSystemTime() or a date relative to Date.now()."),
              tuple("src/order.spec.ts", "hardcoded date", "Hardcoded date Date.parse('2023-03-01T10:00:00Z') in test. This test will not reflect current date behavior and may break with time-sensitive logic. Use jest.useFakeTimers().setSystemTime() or a date relative to Date.now()."),
              tuple("src/order.spec.ts", "timing assertion", "Timing-dependent assertion on Date.now()/performance.now() in test. Assertions on elapsed time are inherently flaky due to system load variation. Use fake timers (jest.useFakeTimers()) or increase tolerance margins."),
              tuple("src/order.spec.ts", "timing assertion", "Timing-dependent assertion on Date.now()/performance.now() in test. Assertions on elapsed time are inherently flaky due to system load variation. Use fake timers (jest.useFakeTimers()) or increase tolerance margins."),
              tuple("src/order.spec.ts", "hardcoded port/path", "Hardcoded port/path 'http://localhost:3000/orders' in test. Use dynamic port allocation (listen(0)) or temp directories (os.tmpdir()) to avoid conflicts."),
              tuple("src/order.spec.ts", "hardcoded port/path", "Hardcoded port/path '/tmp/orders.json' in test. Use dynamic port allocation (listen(0)) or temp directories (os.tmpdir()) to avoid conflicts."))),
          typescript(
            """
              import assert from 'assert';
              describe('orders', () => {
                it('dates', () => {
                  const created = new Date('2024-01-15');
                  const year = new Date(2025, 0, 1);
                  const parsed = Date.parse('2023-03-01T10:00:00Z');
                  const now = new Date();
                  const old = new Date('1999-12-31');
                });
                it('timing', async () => {
                  const start = Date.now();
                  const t0 = performance.now();
                  expect(Date.now() - start).toBeLessThan(100);
                  assert.ok(performance.now() - t0 < 50);
                  const elapsed = Date.now() - start;
                  expect(elapsed).toBeGreaterThan(0);
                });
                it('io', () => {
                  fetch('http://localhost:3000/orders');
                  readFile('/tmp/orders.json');
                  readFile('./fixtures/orders.json');
                });
              });
              """,
            spec -> spec.path("src/order.spec.ts")
          ),
          javascript(
            """
              it('adds', () => { expect(1 + 1).toBe(2); });
              """,
            spec -> spec.path("src/clean.test.js")
          ),
          javascript("const d = new Date('2024-01-15'); fetch('http://localhost:3000');", spec -> spec.path("src/server.js"))
        );
    }
}
