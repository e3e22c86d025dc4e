/*
 * Scans method calls, constructor calls and string literals in files of the test source set, and
 * adds a row to the TestQualityIssues table for each hardcoded date, timing call passed straight
 * to an assertion, or hardcoded host or path string. A single anonymous visitor does the work:
 * visitMethodInvocation runs the date and timing checks, visitNewClass handles a Date built from a
 * string, and visitLiteral applies the port/path rule. Every finding goes through insertRow, which
 * reads the file, class and method from the visitor's cursor, so it must run while that cursor is
 * inside the tree being visited. No tree is changed; each visit returns the node it got back from
 * super.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects hardcoded dates, timing-dependent assertions, and hardcoded ports/paths
 * in test code that may cause flaky failures.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindFragileTestData extends Recipe {

    /**
     * The "(..)" argument pattern accepts any argument list, so LocalDate.of(2024, 3, 1) and
     * LocalDate.of(2024, Month.MARCH, 1) both match.
     */
    private static final MethodMatcher LOCAL_DATE_OF =
            new MethodMatcher("java.time.LocalDate of(..)");
    private static final MethodMatcher LOCAL_DATE_TIME_OF =
            new MethodMatcher("java.time.LocalDateTime of(..)");
    /**
     * The "*" method name matches every method declared on these types, not only the ones that
     * build a date, which is why detectHardcodedDate also checks isPythonClockCall.
     */
    private static final MethodMatcher PYTHON_DATETIME_DATE =
            new MethodMatcher("datetime.date *(..)");
    private static final MethodMatcher PYTHON_DATETIME_DATETIME =
            new MethodMatcher("datetime.datetime *(..)");
    /**
     * These four matchers are used only by isTimingCall, and they count only when the call is
     * itself an argument of an assert method.
     */
    private static final MethodMatcher SYSTEM_CURRENT_TIME_MILLIS =
            new MethodMatcher("java.lang.System currentTimeMillis()");
    private static final MethodMatcher SYSTEM_NANO_TIME =
            new MethodMatcher("java.lang.System nanoTime()");
    private static final MethodMatcher INSTANT_NOW =
            new MethodMatcher("java.time.Instant now()");
    private static final MethodMatcher DURATION_BETWEEN =
            new MethodMatcher("java.time.Duration between(..)");

    /**
     * Marked transient, so it stays out of Java serialization and out of the equals and hashCode
     * that Lombok generates.
     */
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    final String displayName = "Find fragile test data";

    @Getter
    final String description = "Detect hardcoded dates, timing-dependent assertions, and hardcoded ports/paths in test code that may cause flaky or environment-dependent test failures.";

    /**
     * The literal rule of "hardcoded port/path", shared with the .NET and Node siblings. "localhost"
     * needs a trailing colon to match, while the IP forms match anywhere in the string. The paths
     * match only as a prefix.
     */
    static boolean isHardcodedPortOrPath(String s) {
        return s.contains("localhost:") || s.contains("127.0.0.1") || s.contains("0.0.0.0") ||
                s.startsWith("/usr/") || s.startsWith("/tmp/") || s.startsWith("C:\\") ||
                s.startsWith("D:\\");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // With this precondition, files outside the test source set are never visited and produce
        // no rows.
        TreeVisitor<?, ExecutionContext> precondition = new HasSourceSet("test").getVisitor();
        return Preconditions.check(precondition, new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // super runs first, so calls nested in the arguments are visited and reported
                // before this one; a single invocation can yield both a date row and a timing row.
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                // Detect hardcoded dates
                detectHardcodedDate(mi, ctx);

                // Detect timing-dependent assertions
                detectTimingAssertion(mi, ctx);

                return mi;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                J.NewClass nc = super.visitNewClass(newClass, ctx);

                // Detect new Date("string-with-year")
                JavaType type = nc.getType();
                // Only a string literal in the first argument is checked: new Date(2024, 1, 1) and
                // new Date(someVar) produce no row, while new Date("2024-03-01") does, through
                // containsYear.
                if (TypeUtils.isOfClassType(type, "java.util.Date") && !nc.getArguments().isEmpty()) {
                    Expression firstArg = nc.getArguments().get(0);
                    if (firstArg instanceof J.Literal) {
                        Object value = ((J.Literal) firstArg).getValue();
                        if (value instanceof String && containsYear((String) value)) {
                            insertRow(ctx, "hardcoded date", "medium",
                                    "Hardcoded date new Date(\"" + value + "\") in test. This test will not reflect " +
                                    "current date behavior and may break with time-sensitive logic. Use LocalDate.now() " +
                                    "or Clock injection.");
                        }
                    }
                }

                return nc;
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                J.Literal lit = super.visitLiteral(literal, ctx);

                Object value = lit.getValue();
                if (value instanceof String) {
                    String s = (String) value;
                    // Every string literal in a test file is checked, whatever call or field it
                    // belongs to.
                    if (isHardcodedPortOrPath(s)) {
                        insertRow(ctx, "hardcoded port/path", "low",
                                "Hardcoded port/path '" + s + "' in test. Use dynamic port allocation or temp " +
                                "directories to avoid conflicts.");
                    }
                }

                return lit;
            }

            private void detectHardcodedDate(J.MethodInvocation method, ExecutionContext ctx) {
                // The branches exclude each other, so one invocation adds at most one hardcoded
                // date row.
                if (LOCAL_DATE_OF.matches(method)) {
                    insertRow(ctx, "hardcoded date", "medium",
                            "Hardcoded date LocalDate.of(...) in test. This test will not reflect current date behavior " +
                            "and may break with time-sensitive logic. Use LocalDate.now() or Clock injection.");
                } else if (LOCAL_DATE_TIME_OF.matches(method)) {
                    insertRow(ctx, "hardcoded date", "medium",
                            "Hardcoded date LocalDateTime.of(...) in test. This test will not reflect current date behavior " +
                            "and may break with time-sensitive logic. Use LocalDate.now() or Clock injection.");
                } else if ((PYTHON_DATETIME_DATE.matches(method) || PYTHON_DATETIME_DATETIME.matches(method)) &&
                           !isPythonClockCall(method)) {
                    // A call such as datetime.date.today() matches the matcher but is dropped by
                    // isPythonClockCall, while the other methods of these two types are reported.
                    insertRow(ctx, "hardcoded date", "medium",
                            "Hardcoded date datetime(...) in test. This test will not reflect current date behavior. " +
                            "Use datetime.now() or dependency injection for the clock.");
                }
            }

            // The matchers take any method of the date types, and these read the clock the
            // message recommends rather than hardcoding a date.
            private boolean isPythonClockCall(J.MethodInvocation method) {
                String name = method.getSimpleName();
                return "now".equals(name) || "today".equals(name) || "utcnow".equals(name);
            }

            private void detectTimingAssertion(J.MethodInvocation method, ExecutionContext ctx) {
                String methodName = method.getSimpleName();
                // Only the simple name is tested, so assertEquals, assertTrue and assertThat from
                // any library qualify.
                if (!methodName.startsWith("assert")) {
                    return;
                }

                for (Expression arg : method.getArguments()) {
                    // Only direct arguments count: assertTrue(System.currentTimeMillis() - start <
                    // 500) passes a binary expression, not an invocation, so no row is added,
                    // while assertNotNull(Instant.now()) adds one.
                    if (arg instanceof J.MethodInvocation && isTimingCall((J.MethodInvocation) arg)) {
                        insertRow(ctx, "timing assertion", "medium",
                                "Timing-dependent assertion in test. Assertions on elapsed time are inherently " +
                                "flaky due to system load variation. Use Awaitility or increase tolerance margins.");
                        // Returning on the first hit keeps it to one row per assertion, even when
                        // several arguments are timing calls.
                        return;
                    }
                }
            }

            private boolean isTimingCall(J.MethodInvocation method) {
                return SYSTEM_CURRENT_TIME_MILLIS.matches(method) ||
                        SYSTEM_NANO_TIME.matches(method) ||
                        INSTANT_NOW.matches(method) ||
                        DURATION_BETWEEN.matches(method);
            }

            private void insertRow(ExecutionContext ctx, String issueType, String severity, String evidence) {
                // firstEnclosingOrThrow requires the cursor to sit inside a source file, which
                // holds for every visit method above.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                // The class name falls back to an empty string when no typed class encloses the
                // node, whereas methodName below stays null outside a method, for example for a
                // literal in a field initializer.
                String className = "";
                if (classDecl != null && classDecl.getType() != null) {
                    className = classDecl.getType().getFullyQualifiedName();
                }
                J.MethodDeclaration methodDecl = getCursor().firstEnclosing(J.MethodDeclaration.class);
                String methodName = methodDecl != null ? methodDecl.getSimpleName() : null;
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath, className, methodName, issueType, severity,
                        TestDetection.sourceLanguage(getCursor()), evidence));
            }
        });
    }

    // Only the years 2020 through 2029 count, matched as plain substrings: "2024-03-01"
    // matches, "1999-12-31" does not, and "id-12025" matches because it contains "2025".
    // FindNodeFragileTestData shares this rule.
    static boolean containsYear(String s) {
        // An empty string returns false; at most ten contains() scans run, and the first year
        // found ends the loop.
        for (int year = 2020; year <= 2029; year++) {
            if (s.contains(String.valueOf(year))) {
                return true;
            }
        }
        return false;
    }
}
