/*
 * Reports calls in test sources that reach HTTP clients, JDBC, sockets, or Python HTTP and
 * database libraries, and leaves the code unchanged. Each matching call becomes one row in the
 * TestQualityIssues data table. getVisitor first admits only test-source-set files that reference
 * at least one listed client type or Python call, then walks them with a visitor. Classes judged
 * to be integration tests are skipped whole. Every other method invocation is routed by language
 * to the Java or Python check, which compares it against the static matchers and fills in
 * category, severity, language, and message.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Detect direct HTTP, database, and network calls in unit tests that are not mocked.
 * Calls from tests annotated with integration test indicators are excluded.
 */
@NoArgsConstructor
@Value
@EqualsAndHashCode(callSuper = false)
public class FindUnmockedExternalCalls extends Recipe {

    /**
     * A pattern of "*(..)" matches any method name with any arguments on the named type, so every
     * call on an HttpClient counts, not only send.
     */
    private static final MethodMatcher JAVA_HTTP_CLIENT = new MethodMatcher(
        "java.net.http.HttpClient *(..)");
    private static final MethodMatcher SPRING_REST_TEMPLATE = new MethodMatcher(
        "org.springframework.web.client.RestTemplate *(..)");
    private static final MethodMatcher SPRING_WEB_CLIENT = new MethodMatcher(
        "org.springframework.web.reactive.function.client.WebClient *(..)");
    private static final MethodMatcher OKHTTP_CLIENT = new MethodMatcher(
        "okhttp3.OkHttpClient *(..)");
    /**
     * Only openConnection is matched on URL, so other URL calls produce no row even though
     * java.net.URL also admits the file in the precondition.
     */
    private static final MethodMatcher JAVA_NET_URL_OPEN_CONNECTION = new MethodMatcher(
        "java.net.URL openConnection(..)");
    private static final MethodMatcher JAVA_HTTP_URL_CONNECTION = new MethodMatcher(
        "java.net.HttpURLConnection *(..)");
    private static final MethodMatcher DRIVER_MANAGER_GET_CONNECTION = new MethodMatcher(
        "java.sql.DriverManager getConnection(..)");
    private static final MethodMatcher DATA_SOURCE_GET_CONNECTION = new MethodMatcher(
        "javax.sql.DataSource getConnection(..)");
    private static final MethodMatcher JDBC_TEMPLATE = new MethodMatcher(
        "org.springframework.jdbc.core.JdbcTemplate *(..)");
    private static final MethodMatcher JAVA_SOCKET = new MethodMatcher(
        "java.net.Socket *(..)");
    private static final MethodMatcher JAVA_SERVER_SOCKET = new MethodMatcher(
        "java.net.ServerSocket *(..)");
    /**
     * The Python matchers use the module name where a Java pattern has the declaring type; because
     * no Java type exists for these, the precondition checks them with UsesMethod rather than
     * UsesType.
     */
    private static final MethodMatcher PYTHON_REQUESTS = new MethodMatcher(
        "requests *(..)");
    private static final MethodMatcher PYTHON_HTTPX = new MethodMatcher(
        "httpx *(..)");
    private static final MethodMatcher PYTHON_URLLIB = new MethodMatcher(
        "urllib.request *(..)");
    private static final MethodMatcher PYTHON_SQLITE3_CONNECT = new MethodMatcher(
        "sqlite3 connect(..)");
    private static final MethodMatcher PYTHON_PSYCOPG2_CONNECT = new MethodMatcher(
        "psycopg2 connect(..)");
    private static final MethodMatcher PYTHON_PYMONGO_CLIENT = new MethodMatcher(
        "pymongo MongoClient(..)");

    /**
     * Data table that receives every row. Lombok leaves transient fields out of the generated
     * equals and hashCode, so two instances of this recipe compare equal regardless of this field.
     */
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find unmocked external calls in tests";
    String description = "Detect direct HTTP, database, and network calls in unit tests " +
                         "that are not mocked. These cause flaky and slow tests. " +
                         "Integration tests (annotated with @SpringBootTest, " +
                         "@Testcontainers, etc.) are excluded.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The gate runs once per source file before the visitor. A file outside the test source
        // set, or one that uses none of the listed types or calls, is returned untouched. A
        // matcher added below without a matching entry here is never reached for files that use
        // only that type.
        return Preconditions.check(
            Preconditions.and(
                new HasSourceSet("test").getVisitor(),
                Preconditions.or(
                    new UsesType<>("java.net.http.HttpClient", false),
                    new UsesType<>("org.springframework.web.client.RestTemplate", false),
                    new UsesType<>("org.springframework.web.reactive.function.client.WebClient", false),
                    new UsesType<>("okhttp3.OkHttpClient", false),
                    new UsesType<>("java.net.URL", false),
                    new UsesType<>("java.net.HttpURLConnection", false),
                    new UsesType<>("java.sql.DriverManager", false),
                    new UsesType<>("javax.sql.DataSource", false),
                    new UsesType<>("org.springframework.jdbc.core.JdbcTemplate", false),
                    new UsesType<>("java.net.Socket", false),
                    new UsesType<>("java.net.ServerSocket", false),
                    new UsesMethod<>(PYTHON_REQUESTS),
                    new UsesMethod<>(PYTHON_HTTPX),
                    new UsesMethod<>(PYTHON_URLLIB),
                    new UsesMethod<>(PYTHON_SQLITE3_CONNECT),
                    new UsesMethod<>(PYTHON_PSYCOPG2_CONNECT),
                    new UsesMethod<>(PYTHON_PYMONGO_CLIENT)
                )
            ),
            new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                    // Returning without calling super stops the walk at this class, so no
                    // invocation inside an integration test, including its nested classes, is ever
                    // checked. Non-integration nested classes are judged again at their own
                    // declaration.
                    if (TestDetection.isIntegrationTest(getCursor())) {
                        return classDecl;
                    }
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                    // The cursor always has a SourceFile ancestor during a normal visit;
                    // firstEnclosingOrThrow would throw if it did not.
                    String sourcePath = getCursor()
                            .firstEnclosingOrThrow(SourceFile.class)
                            .getSourcePath().toString();

                    if (TestDetection.isPython(getCursor())) {
                        checkPythonCalls(method, ctx, sourcePath);
                    } else {
                        checkJavaCalls(method, ctx, sourcePath);
                    }
                    // Calling super after the check also visits invocations nested in arguments
                    // and chained selects, so each matching call in a chain gets its own row.
                    return super.visitMethodInvocation(method, ctx);
                }

                private void checkJavaCalls(J.MethodInvocation method, ExecutionContext ctx, String sourcePath) {
                    String methodName = method.getSimpleName();
                    String className = getEnclosingClassName();

                    // The else-if order means a Java invocation yields at most one row. It is
                    // tested as HTTP first, then database, then socket.
                    if (JAVA_HTTP_CLIENT.matches(method) ||
                        SPRING_REST_TEMPLATE.matches(method) ||
                        SPRING_WEB_CLIENT.matches(method) ||
                        OKHTTP_CLIENT.matches(method) ||
                        JAVA_HTTP_URL_CONNECTION.matches(method) ||
                        JAVA_NET_URL_OPEN_CONNECTION.matches(method)) {
                        JavaType.Method methodType = method.getMethodType();
                        // Falls back to "unknown" when type attribution is missing. getClassName
                        // drops the package, so client.send(request, handler) on
                        // java.net.http.HttpClient reads "Direct HttpClient.send() call in unit
                        // test.".
                        String typeName = methodType != null && methodType.getDeclaringType() != null ?
                                methodType.getDeclaringType().getClassName() : "unknown";
                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath,
                                className,
                                getEnclosingMethodName(),
                                "unmocked http",
                                "high",
                                "java",
                                "Direct " + typeName + "." + methodName + "() call in unit test. " +
                                "Why it matters: real HTTP calls make tests slow and flaky. " +
                                "Fix: use a mock or test double."
                        ));
                    } else if (DRIVER_MANAGER_GET_CONNECTION.matches(method) ||
                               DATA_SOURCE_GET_CONNECTION.matches(method) ||
                               JDBC_TEMPLATE.matches(method)) {
                        JavaType.Method methodType = method.getMethodType();
                        String typeName = methodType != null && methodType.getDeclaringType() != null ?
                                methodType.getDeclaringType().getClassName() : "unknown";
                        // Database calls share the "high" severity used for HTTP, but carry
                        // category "unmocked db" and an in-memory-database suggestion.
                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath,
                                className,
                                getEnclosingMethodName(),
                                "unmocked db",
                                "high",
                                "java",
                                "Direct " + typeName + "." + methodName + "() call in unit test. " +
                                "Why it matters: real database calls make tests depend on external state. " +
                                "Fix: use an in-memory database or mock."
                        ));
                    } else if (JAVA_SOCKET.matches(method) ||
                               JAVA_SERVER_SOCKET.matches(method)) {
                        JavaType.Method methodType = method.getMethodType();
                        String typeName = methodType != null && methodType.getDeclaringType() != null ?
                                methodType.getDeclaringType().getClassName() : "unknown";
                        // Socket calls are the only category ranked "medium".
                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath,
                                className,
                                getEnclosingMethodName(),
                                "unmocked network",
                                "medium",
                                "java",
                                "Direct " + typeName + "." + methodName + "() call in unit test. " +
                                "Why it matters: real socket calls introduce network dependencies. " +
                                "Fix: mock the network layer."
                        ));
                    }
                }

                private void checkPythonCalls(J.MethodInvocation method, ExecutionContext ctx, String sourcePath) {
                    String methodName = method.getSimpleName();
                    String className = getEnclosingClassName();

                    // The library label written into the message comes from these literals, not
                    // from type attribution; requests.get therefore reads "Direct requests.get()
                    // call in test.".
                    if (PYTHON_REQUESTS.matches(method)) {
                        emitPythonHttp(ctx, sourcePath, className, "requests", methodName);
                    } else if (PYTHON_HTTPX.matches(method)) {
                        emitPythonHttp(ctx, sourcePath, className, "httpx", methodName);
                    } else if (PYTHON_URLLIB.matches(method)) {
                        emitPythonHttp(ctx, sourcePath, className, "urllib", methodName);
                    }

                    // This chain is separate from the HTTP chain above, so an invocation matched
                    // by one HTTP matcher and one database matcher would produce two rows.
                    if (PYTHON_SQLITE3_CONNECT.matches(method)) {
                        emitPythonDb(ctx, sourcePath, className, "sqlite3", methodName);
                    } else if (PYTHON_PSYCOPG2_CONNECT.matches(method)) {
                        emitPythonDb(ctx, sourcePath, className, "psycopg2", methodName);
                    } else if (PYTHON_PYMONGO_CLIENT.matches(method)) {
                        emitPythonDb(ctx, sourcePath, className, "pymongo", methodName);
                    }
                }

                // Shared row builder for the three Python HTTP libraries. Only the library label
                // and method name vary, and language is fixed to "python".
                private void emitPythonHttp(ExecutionContext ctx, String sourcePath, String className,
                                            String lib, String methodName) {
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            className,
                            getEnclosingMethodName(),
                            "unmocked http",
                            "high",
                            "python",
                            "Direct " + lib + "." + methodName + "() call in test. " +
                            "Why it matters: real HTTP calls make tests slow and flaky. " +
                            "Fix: use responses, httpretty, or unittest.mock."
                    ));
                }

                // Same shape as emitPythonHttp, but with category "unmocked db" and a
                // connection-mocking suggestion.
                private void emitPythonDb(ExecutionContext ctx, String sourcePath, String className, String lib,
                                          String methodName) {
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            className,
                            getEnclosingMethodName(),
                            "unmocked db",
                            "high",
                            "python",
                            "Direct " + lib + "." + methodName + "() call in test. " +
                            "Why it matters: real database calls make tests depend on external state. " +
                            "Fix: mock the database connection."
                    ));
                }

                private String getEnclosingClassName() {
                    // Takes the nearest enclosing class, so a call inside a nested class is
                    // attributed to that nested class.
                    J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                    if (classDecl != null && classDecl.getType() != null) {
                        return classDecl.getType().getFullyQualifiedName();
                    }
                    // "Unknown" covers calls with no enclosing class, such as module-level Python
                    // code, and classes whose type is unattributed.
                    return "Unknown";
                }

                private @Nullable String getEnclosingMethodName() {
                    J.MethodDeclaration methodDecl = getCursor().firstEnclosing(J.MethodDeclaration.class);
                    // Null when the call sits outside any method declaration, such as a field
                    // initializer; the row's method column is then null.
                    return methodDecl != null ? methodDecl.getSimpleName() : null;
                }
            }
        );
    }
}
