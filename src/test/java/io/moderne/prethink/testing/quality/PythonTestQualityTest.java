package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.python.tree.Py;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.PythonTrees.py;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Python branches of the test-quality jobs, on trees shaped as the Python parser shapes them
 * (see PythonTrees). Both jobs read only sources of the "test" source set, so the test file
 * carries that marker, as a build step would put it there.
 */
class PythonTestQualityTest {

    private static Py.CompilationUnit testFile(String source, String... names) {
        Py.CompilationUnit cu = py("tests/test_orders.py", source, names);
        return cu.withMarkers(cu.getMarkers().add(JavaSourceSet.build("test", Collections.emptyList())));
    }

    @Test
    void staticWaitsInPythonTests() {
        assertThat(rows(new FindFlakyTestPatterns(), TestQualityIssues.class, testFile("""
                class module {
                    void test_retries() { time.sleep(2); }
                }
                class TestQueue {
                    void test_drains() { asyncio.sleep(0.1); other.sleep(1); }
                }
                """, "time.sleep=time", "asyncio.sleep=asyncio")))
                .extracting(r -> r.getClassName() + " " + r.getMethodName() + " " + r.getIssueType() + " " + r.getLanguage())
                .containsExactly(
                        "tests/test_orders.py test_retries static wait python",
                        "TestQueue test_drains static wait python");
    }

    @Test
    void hardcodedDatesAndPortsInPythonTests() {
        // The clock calls are no hardcoded dates, and pytest runs test_due with no decorator, so
        // it is no ghost test
        assertThat(rows(job(new FindFragileTestData(), new FindGhostTests()), TestQualityIssues.class, testFile("""
                class TestOrders {
                    void test_due() {
                        datetime.date(2024, 1, 31);
                        client.get("http://localhost:8000/orders");
                        datetime.date.today();
                        datetime.datetime.now();
                    }
                }
                """, "datetime.date=datetime.date", "datetime.date.today=datetime.date",
                "datetime.datetime.now=datetime.datetime")))
                .extracting(r -> r.getClassName() + " " + r.getMethodName() + " " + r.getIssueType() + " " + r.getLanguage())
                .containsExactly(
                        "TestOrders test_due hardcoded date python",
                        "TestOrders test_due hardcoded port/path python");
    }
}
