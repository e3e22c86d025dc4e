/*
 * Runs the Go test-coverage recipe and seven Go test-quality recipes as one job. The job covers a
 * parsed Go test file and an identical copy at a non-test path, and the test checks the
 * TestMapping and TestQualityIssues rows. The Go source is written in Java syntax, with Java stub
 * classes for the imported packages, and GO_NAMES maps those stub names to Go import paths. The
 * quality rows are expected in full and in order. So a recipe's place in the job and the order of
 * its findings within the file both matter.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.FindGoTestCoverage;
import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;
import org.openrewrite.Tree;
import org.openrewrite.golang.tree.Go;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static io.moderne.prethink.GoTrees.goFile;
import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;

class FindGoTestQualityTest {

    /**
     * Maps each simple name used in CODE and PACKAGES to the Go package or type it stands for, and
     * the evidence strings show the mapped name: http.Get is reported as net/http.Get. repos maps
     * to an application package, so repos.Open yields no unmocked-call row while each of the two
     * os.Open calls does.
     */
    private static final Map<String, String> GO_NAMES = Map.of(
            "T", "testing.T", "http", "net/http", "time", "time", "rand", "math/rand",
            "os", "os", "mock", "github.com/stretchr/testify/mock", "B", "testing.B", "M", "testing.M",
            "repos", "example.com/app/repos");

    /**
     * Java stub declarations for the members CODE uses on each mapped name: Fatal, Error and Skip
     * on T, the N field of B, Run on M, the static package functions, and the two mock matchers.
     */
    private static final String PACKAGES = """
            class T { void Skip(Object... a) {} void Fatal(Object... a) {} void Error(Object... a) {} }
            class http { static Object Get(String url) { return null; } }
            class time { static void Sleep(long d) {} }
            class rand { static void Seed(long s) {} }
            class os { static Object Open(String p) { return null; } }
            class mock { static Object Anything; static Object AnythingOfType(String t) { return null; } }
            class B { int N; }
            class M { int Run() { return 0; } }
            class repos { static Object Open(String name) { return null; } }
            """;

    // A test file and the same code outside one: only *_test.go files count, and only Test/Benchmark/Fuzz funcs.
    private static final String CODE = """
            package app
            import "testing"
            class funcs {
                void TestFetch(T t) {
                    http.Get("http://example.com");
                    os.Open("/tmp/data.json");
                    repos.Open("orders");
                    time.Sleep(250);
                    rand.Seed(42);
                    Object __;
                    __ = os.Open("/home/ci/in.txt");
                    Object m = mock.Anything;
                    m = mock.AnythingOfType("string");
                    int a = 7, b = 8, c = 9, d = 11;
                    String when = "2024-01-15", port = ":8080";
                }
                void TestChecked(T t) {
                    int ok = 1;
                    if (ok != 1) { t.Fatal("want 1"); }
                    t.Skip("slow on CI");
                }
                void TestSkipped(T t) { t.Skip(); }
                void TestEmpty(T t) { }
                void BenchmarkFetch(B b) { for (int i = 0; i < b.N; i++) { helper(); } }
                void TestMain(M m) { m.Run(); }
                void helper() { time.Sleep(1); http.Get("http://example.com"); int x = 77; String p = "/usr/x"; }
            }
            """;

    /**
     * The test file itself: it sits at a _test.go path, so its Test, Benchmark and main functions
     * count as tests.
     */
    private static final Go.CompilationUnit TEST = goFile("app/fetch_test.go", CODE, GO_NAMES, PACKAGES);
    /**
     * The same tree under a fresh id and a non-test path. Every expected row names
     * app/fetch_test.go, so this copy must yield no mapping or quality rows.
     */
    private static final Go.CompilationUnit NOT_TEST = TEST.withId(Tree.randomId()).withSourcePath(Paths.get("app/fetch.go"));

    /**
     * The Go test jobs in the starters' order. The test-quality recipes have no
     * rules beyond what this file shows, so their rows are checked here in full; the test coverage's
     * rules are tested in FindGoArchitectureTest.
     */
    @Test
    void goTestJob() {
        // The recipes run in the starters' order, and the quality rows below are grouped in that
        // same recipe order: flaky, unmocked, silent failures, fragile data, ghosts, broad mocks,
        // then smells.
        RecipeRun run = run(job(new FindGoTestCoverage(), new FindGoFlakyTestPatterns(), new FindGoUnmockedExternalCalls(),
                new FindGoSilentTestFailures(), new FindGoFragileTestData(), new FindGoGhostTests(),
                new FindGoOverlyBroadMocks(), new FindGoTestCodeSmells()), List.of(TEST, NOT_TEST));
        // helper has no Test, Benchmark or Fuzz prefix, so it is left out, while TestMain is
        // mapped. The test class column holds the package name app, not the funcs stub class.
        assertThat(rows(run, TestMapping.class))
                .extracting(r -> r.getTestSourcePath() + " " + r.getTestClass() + " " + r.getTestMethod())
                .containsExactly("app/fetch_test.go app TestFetch", "app/fetch_test.go app TestChecked",
                        "app/fetch_test.go app TestSkipped", "app/fetch_test.go app TestEmpty",
                        "app/fetch_test.go app BenchmarkFetch", "app/fetch_test.go app TestMain");
        // Every row must come from the test file with language go. TestChecked yields nothing: its
        // t.Fatal counts as an assertion and its Skip gives a reason. helper's Sleep, Get, 77 and
        // path are not reported because helper is not a test function. TestEmpty gets only the
        // empty-body row, while TestSkipped gets both a no-assertions row and an unexplained-skip
        // row. The literals 8, 9 and 11 fall past the three-per-test cap.
        assertThat(rows(run, TestQualityIssues.class))
                .allSatisfy(r -> assertThat(r.getSourcePath() + " " + r.getLanguage()).isEqualTo("app/fetch_test.go go"))
                .extracting(r -> r.getMethodName() + ": " + r.getIssueType() + " (" + r.getSeverity() + ") " + r.getEvidence())
                .containsExactly(
                        "TestFetch: static wait (high) time.Sleep call in test",
                        "TestFetch: non-deterministic randomness (medium) rand.Seed call in test",
                        "TestFetch: unmocked external call (high) net/http.Get against a real host",
                        // twice os.Open, but not repos.Open
                        "TestFetch: unmocked external call (high) os.Open in test — use t.TempDir()",
                        "TestFetch: unmocked external call (high) os.Open in test — use t.TempDir()",
                        // TestChecked asserts, TestEmpty is left to the ghost tests, a benchmark and
                        // TestMain need no assertions
                        "TestFetch: discarded error (medium) assignment to _ in test — error may be ignored",
                        "TestFetch: no assertions (high) test body has no Error/Fatal/Errorf/Fatalf calls",
                        "TestSkipped: no assertions (high) test body has no Error/Fatal/Errorf/Fatalf calls",
                        "TestFetch: hardcoded absolute path (medium) /tmp/data.json",
                        "TestFetch: hardcoded absolute path (medium) /home/ci/in.txt",
                        "TestFetch: hardcoded date (medium) 2024-01-15",
                        "TestFetch: hardcoded port (low) :8080",
                        "TestSkipped: unexplained skip (medium) t.Skip() called without a reason",
                        "TestEmpty: empty test body (medium) test has no statements",
                        "TestFetch: overly broad mock (medium) mock.Anything used as argument matcher",
                        "TestFetch: overly broad mock (low) mock.AnythingOfType matches any value of the specified type",
                        // 250, 42, 7 and then the cap of three per test; 1 is no magic number
                        "TestFetch: magic number (low) numeric literal 250 without a named constant",
                        "TestFetch: magic number (low) numeric literal 42 without a named constant",
                        "TestFetch: magic number (low) numeric literal 7 without a named constant");
    }
}
