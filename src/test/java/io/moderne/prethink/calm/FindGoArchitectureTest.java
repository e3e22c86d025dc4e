/*
 * Runs the Go architecture recipes over small Go compilation units built with the GoTrees helpers
 * and checks each data table they fill. GO_NAMES maps the simple names used in the sources to Go
 * import paths and package-qualified types. PACKAGES declares stub classes for those names, so
 * calls such as r.GET or sql.Open carry types the recipes can match. SERVER and CLIENT are shared
 * fixtures: the job test reads endpoints, databases, clients and messaging from them, and the
 * coverage test passes SERVER to show that a non-test file yields nothing. The GoConventionsTest
 * fixtures supply the module file and the convention sources.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.ExtractGoDependencies;
import io.moderne.prethink.FindGoCodingConventions;
import io.moderne.prethink.FindGoErrorPatterns;
import io.moderne.prethink.table.TestMapping;
import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.prethink.table.*;
import org.openrewrite.text.PlainText;

import java.util.List;
import java.util.Map;

import static io.moderne.prethink.GoConventionsTest.API;
import static io.moderne.prethink.GoConventionsTest.DB;
import static io.moderne.prethink.GoConventionsTest.ERRORS;
import static io.moderne.prethink.GoConventionsTest.GO_MOD;
import static io.moderne.prethink.GoTrees.*;
import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class FindGoArchitectureTest {

    /**
     * Each key is a simple name written in the fixtures, and each value is the Go path or
     * qualified type it resolves to. For example, Engine resolves to the Gin engine type, which is
     * why the GET, POST and PUT calls below count as Gin routes.
     */
    private static final Map<String, String> GO_NAMES = Map.of(
            "http", "net/http", "Engine", "github.com/gin-gonic/gin.Engine", "sql", "database/sql",
            "DB", "gorm.io/gorm.DB", "Model", "gorm.io/gorm.Model", "Writer", "github.com/segmentio/kafka-go.Writer",
            "Conn", "github.com/nats-io/nats.go.Conn", "Order", "example.com/shop.Order");

    /**
     * Stub declarations for the mapped names; only their method signatures matter. Engine.POST
     * takes a Consumer so the fixture can pass a lambda. pb has both a service-named registration
     * and a bare RegisterServer, to test which registrations count.
     */
    private static final String PACKAGES = """
            class http {
                static Object Get(String url) { return null; }
                static Object Post(String url, String contentType, Object body) { return null; }
                static void HandleFunc(String pattern, Object handler) {}
            }
            class Engine {
                void GET(String path, Object h) {}
                void POST(String path, java.util.function.Consumer<Object> h) {}
                void PUT(String path, Object h) {}
            }
            class pb { static void RegisterOrderServiceServer(Object s, Object impl) {} static void RegisterServer(Object s, Object impl) {} }
            class sql { static Object Open(String driver, String dsn) { return null; } }
            class DB { DB Find(Object dest) { return this; } }
            class Model {}
            class Writer { void WriteMessages(Object ctx, Object msg) {} }
            class Conn { void Subscribe(String subject, Object h) {} void Flush() {} }
            """;

    /**
     * Covers each recognised pattern once: a net/http handler, three Gin routes (one with a
     * lambda, one with a non-literal path), two gRPC registrations, a database/sql Open, a GORM
     * Find, a Kafka write, and a NATS Subscribe and Flush. Order has a field of the GORM Model
     * type while User does not.
     */
    private static final Go.CompilationUnit SERVER = goFile("cmd/server.go", """
            package main
            class Order { Model model; String name; }
            class User { String name; }
            class funcs {
                void main() {
                    Object health = null, srv = null, s = null;
                    String path = "/x";
                    http.HandleFunc("/health", health);
                    Engine r = new Engine();
                    r.GET("/orders", health);
                    r.POST("/orders", c -> {});
                    r.PUT(path, health);
                    pb.RegisterOrderServiceServer(s, srv);
                    pb.RegisterServer(s, srv);
                    sql.Open("postgres", path);
                    new DB().Find(null);
                    new Writer().WriteMessages(null, null);
                    Conn nc = new Conn();
                    nc.Subscribe("orders.created", health);
                    nc.Flush();
                }
            }
            """, GO_NAMES, PACKAGES);

    /**
     * Two outbound net/http calls: Get passes a literal URL, so a host can be read, while Post
     * passes the url parameter, so no host can be read.
     */
    private static final Go.CompilationUnit CLIENT = goFile("cmd/client.go", """
            package main
            class funcs {
                void fetch(String url) {
                    http.Get("https://api.example.com/v1/items");
                    http.Post(url, "application/json", null);
                }
            }
            """, GO_NAMES, PACKAGES);

    @Test
    void projectMetadata() {
        // A go.mod path with empty text, so it has no module line to read.
        PlainText unmarked = PlainText.builder().sourcePath(java.nio.file.Paths.get("tools/go.mod")).text("").build();
        // Only the root go.mod yields a row. go.sum is built the same way but is not a go.mod
        // file, and the empty tools/go.mod names no module. The name repeats the module path, the
        // description prefixes that path with Go module, and the version is the one passed to
        // goMod.
        assertThat(rows(new FindGoProjectMetadata(), ProjectMetadata.class,
                goMod("go.mod", "example.com/shop", "1.22"), goMod("go.sum", "example.com/other", "1.21"), unmarked))
                .extracting(ProjectMetadata.Row::getSourcePath, ProjectMetadata.Row::getArtifactId,
                        ProjectMetadata.Row::getName, ProjectMetadata.Row::getDescription, ProjectMetadata.Row::getVersion)
                .containsExactly(tuple("go.mod", "example.com/shop", "example.com/shop", "Go module: example.com/shop", "1.22"));
    }

    /**
     * The Go architecture and convention jobs in the starters' order. Endpoints,
     * gRPC, databases, HTTP clients and messaging read only the server and client files, so their
     * rows are checked here; the conventions' rules are tested in GoConventionsTest.
     */
    @Test
    void goArchitectureJob() {
        // One run applies all nine recipes to the six sources, so every table below is read from
        // the same RecipeRun. The GoConventionsTest fixtures feed the error, convention and
        // dependency recipes.
        RecipeRun run = run(job(new FindGoProjectMetadata(), new FindGoServiceEndpoints(), new FindGoGrpcServices(),
                new FindGoDatabaseConnections(), new FindGoHttpClients(), new FindGoMessagingConnections(),
                new FindGoErrorPatterns(), new FindGoCodingConventions(), new ExtractGoDependencies()),
                List.of(GO_MOD, SERVER, CLIENT, ERRORS, API, DB));
        // Only GO_MOD gives project metadata. In the endpoint rows, each id joins the file, the
        // call and the literal path, with ? when the path is a variable, as in r.PUT(path, ...).
        // The handler name comes from the argument, or is anonymous for the lambda, and HandleFunc
        // maps to method ANY. The gRPC row takes OrderService from RegisterOrderServiceServer and
        // reports it as POST /OrderService with handler srv. The database rows follow, in order:
        // the Order type, the sql.Open call and the GORM Find.
        assertThat(rows(run, ProjectMetadata.class)).extracting(ProjectMetadata.Row::getArtifactId)
                .containsExactly("example.com/shop");
        // RegisterServer names no service; net/http's client calls in client.go are no endpoints
        assertThat(rows(run, ServiceEndpoints.class))
                .extracting(ServiceEndpoints.Row::getEntityId, ServiceEndpoints.Row::getHttpMethod,
                        ServiceEndpoints.Row::getPath, ServiceEndpoints.Row::getMethodName, ServiceEndpoints.Row::getFramework)
                .containsExactly(
                        tuple("cmd/server.go#HandleFunc#/health", "ANY", "/health", "health", "net/http"),
                        tuple("cmd/server.go#GET#/orders", "GET", "/orders", "health", "Gin"),
                        tuple("cmd/server.go#POST#/orders", "POST", "/orders", "anonymous", "Gin"),
                        tuple("cmd/server.go#PUT#?", "PUT", "?", "health", "Gin"),
                        tuple("grpc:cmd/server.go#OrderService", "POST", "/OrderService", "srv", "gRPC"));
        // Order embeds gorm.Model, User does not
        assertThat(rows(run, DatabaseConnections.class))
                .extracting(DatabaseConnections.Row::getEntityId, DatabaseConnections.Row::getEntityClass,
                        DatabaseConnections.Row::getFramework)
                .containsExactly(
                        tuple("database:Order", "Order", "GORM"),
                        tuple("database:cmd/server.go#Open", null, "database/sql"),
                        tuple("database:cmd/server.go#Find", null, "GORM"));
        // An external call uses the literal URL's host as its target and keeps the whole URL as
        // its base URL. Post, whose URL is a parameter, falls back to unknown with no base URL.
        // For messaging, WriteMessages on the Kafka writer is a producer with no readable topic,
        // and Subscribe with a literal subject is a NATS consumer.
        assertThat(rows(run, ExternalServiceCalls.class))
                .extracting(ExternalServiceCalls.Row::getEntityId, ExternalServiceCalls.Row::getTargetService,
                        ExternalServiceCalls.Row::getClientType, ExternalServiceCalls.Row::getBaseUrl)
                .containsExactly(
                        tuple("external:cmd/client.go#Get:api.example.com", "api.example.com", "net/http",
                                "https://api.example.com/v1/items"),
                        tuple("external:cmd/client.go#Post:unknown", "unknown", "net/http", null));
        // Flush is neither producing nor consuming
        assertThat(rows(run, MessagingConnections.class))
                .extracting(MessagingConnections.Row::getEntityId, MessagingConnections.Row::getDestination,
                        MessagingConnections.Row::getRole, MessagingConnections.Row::getBroker)
                .containsExactly(
                        tuple("messaging:cmd/server.go#WriteMessages:producer", "unknown", "producer", "Kafka"),
                        tuple("messaging:cmd/server.go#Subscribe:consumer", "orders.created", "consumer", "NATS"));
        // The last three tables are checked with contains only; their full rules are tested in
        // GoConventionsTest.
        assertThat(rows(run, ErrorHandlingPatterns.class)).extracting(ErrorHandlingPatterns.Row::getPatternType)
                .contains("errors-is", "error-wrap");
        assertThat(rows(run, CodingConventions.class)).extracting(CodingConventions.Row::getPattern)
                .contains("package names are lowercase single-word", "exported types use CapitalCase");
        // The kit dependency at v1.2.0 must report a usage count of 2 across the six sources.
        assertThat(rows(run, DependencyUsage.class)).extracting(DependencyUsage.Row::getGav, DependencyUsage.Row::getUsageCount)
                .contains(tuple("github.com/acme/kit@v1.2.0", 2));
    }

    @Test
    void testCoverage() {
        // TestCreate and BenchmarkCreate count. Testing, whose Test prefix is followed by a
        // lowercase letter, does not count, and neither does helper; this follows Go's naming rule
        // for test functions.
        Go.CompilationUnit tests = goFile("internal/service/user_test.go", """
                package service
                class funcs {
                    void TestCreate() { }
                    void BenchmarkCreate() { }
                    void Testing() { }
                    void helper() { }
                }
                """, Map.of());
        // A _test.go file at the repository root with no package clause. Its expected class is
        // '.', whereas the other file's class is its package name, service.
        Go.CompilationUnit rootTest = goFile("main_test.go", "class funcs { void FuzzParse() { } }", Map.of());
        // SERVER is passed to show that a file not ending in _test.go yields no rows, even though
        // it declares functions.
        assertThat(rows(new FindGoTestCoverage(), TestMapping.class, tests, rootTest, SERVER))
                .extracting(TestMapping.Row::getTestSourcePath, TestMapping.Row::getTestClass, TestMapping.Row::getTestMethod)
                .containsExactly(
                        tuple("internal/service/user_test.go", "service", "TestCreate"),
                        tuple("internal/service/user_test.go", "service", "BenchmarkCreate"),
                        tuple("main_test.go", ".", "FuzzParse"));
    }
}
