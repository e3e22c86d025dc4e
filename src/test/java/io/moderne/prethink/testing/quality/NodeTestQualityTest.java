/*
 * Maps and judges a small Jest test. It runs the Node coverage recipe and five Node quality
 * recipes as one job on a project holding a source file and its test. The mapping rows and the
 * quality rows are compared without regard to order.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.NodeProjects;
import io.moderne.prethink.calm.FindNodeTestCoverage;
import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.RecipeRun;

import java.nio.file.Path;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Test coverage and test quality on a Jest test parsed by rewrite-javascript, with the recipes in
 * the starters' order.
 */
class NodeTestQualityTest {

    @Test
    void mapsAndJudgesJestTests(@TempDir Path dir) {
        // orders.ts is the production code and orders.test.ts its test; both are parsed into a
        // project in the temporary directory.
        RecipeRun run = run(job(new FindNodeTestCoverage(), new FindNodeFlakyTestPatterns(), new FindNodeUnmockedExternalCalls(),
          new FindNodeFragileTestData(), new FindNodeGhostTests(), new FindNodeTestCodeSmells()),
          NodeProjects.parse(dir,
            "src/orders.ts", "export const total = (xs: number[]) => xs.reduce((a, b) => a + b, 0);\n",
            "src/orders.test.ts", """
              import axios from 'axios';
              import { total } from './orders';
              let calls = 0;
              describe('Orders', () => {
                describe('total', () => {
                  it('adds', () => { expect(total([1, 2])).toBe(3); });
                });
                it('waits', async () => {
                  await new Promise(r => setTimeout(r, 100));
                  await axios.get('http://localhost:3000/orders');
                  try { total([]); } catch (e) {}
                  expect(total([3600])).toBe(3600);
                });
                it.skip('later', () => {});
              });
              """));

        // Nested describe titles are joined with " > " to form the test class, and the method is
        // that path plus the it title. The skipped 'later' test gets no mapping row.
        assertThat(rows(run, TestMapping.class)).extracting(TestMapping.Row::getTestSourcePath,
            TestMapping.Row::getTestClass, TestMapping.Row::getTestMethod)
          .containsExactlyInAnyOrder(
            tuple("src/orders.test.ts", "Orders > total", "Orders > total > adds"),
            tuple("src/orders.test.ts", "Orders", "Orders > waits"));
        // The module-scope let gives the shared-state row, the setTimeout gives the static wait,
        // and the axios call gives both the unmocked-http and port/path rows. The empty catch
        // gives the ignored error. The skipped empty test yields only the skip row, not a missing
        // assertion.
        assertThat(rows(run, TestQualityIssues.class)).extracting(TestQualityIssues.Row::getIssueType)
          .containsExactlyInAnyOrder("shared mutable state", "static wait", "unmocked http", "hardcoded port/path",
            "ignored error", "magic number", "magic number", "skipped without reason");
        // All rows are on the test file, and a TypeScript file is still reported with language
        // javascript.
        assertThat(rows(run, TestQualityIssues.class)).allSatisfy(r -> {
            assertThat(r.getSourcePath()).isEqualTo("src/orders.test.ts");
            assertThat(r.getLanguage()).isEqualTo("javascript");
        });
    }
}
