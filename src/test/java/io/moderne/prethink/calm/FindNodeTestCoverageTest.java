/*
 * Runs the Node test-coverage recipe over TypeScript and JavaScript sources through RewriteTest
 * and checks the TestMapping rows it collects.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;
import org.junit.jupiter.api.Test;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.openrewrite.javascript.Assertions.javascript;
import static org.openrewrite.javascript.Assertions.typescript;

class FindNodeTestCoverageTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FindNodeTestCoverage());
    }

    @Test
    void nestedDescribesNameTheTestsAndOnlyTestFilesCount() {
        // Names are built from the describe blocks enclosing each call, joined with ' > '. The
        // class is the chain of describes, and the method adds the test's title to that chain. A
        // test outside any describe uses the file path as its class and its bare title as its
        // method. Once the inner describe closes, the chain falls back to Cart. it.only and the
        // template-literal title give no rows. Only the .spec file and the file in a test folder
        // count, so src/cart.js gives none.
        rewriteRun(
          spec -> spec.dataTable(TestMapping.Row.class, rows -> assertThat(rows)
            .extracting(TestMapping.Row::getTestSourcePath, TestMapping.Row::getTestClass, TestMapping.Row::getTestMethod)
            .containsExactlyInAnyOrder(
              tuple("src/cart.spec.ts", "src/cart.spec.ts", "top level"),
              tuple("src/cart.spec.ts", "Cart > add", "Cart > add > works"),
              tuple("src/cart.spec.ts", "Cart", "Cart > after the inner describe"),
              tuple("api/test/cart.js", "api/test/cart.js", "in a test folder"))),
          typescript(
            """
              test('top level', () => {});
              describe('Cart', () => {
                describe('add', () => {
                  it('works', () => {});
                });
                it('after the inner describe', () => {});
                it.only('focused', () => {});
                it(`template ${1}`, () => {});
              });
              """,
            spec -> spec.path("src/cart.spec.ts")
          ),
          javascript("it('in a test folder', () => {});", spec -> spec.path("api/test/cart.js")),
          javascript("it('not a test file', () => {});", spec -> spec.path("src/cart.js"))
        );
    }
}
