/*
 * Checks the Python architecture recipes on hand-built trees. pyproject builds a Toml.Document
 * from a path, name, version and description. py builds a Py.CompilationUnit from Java-like source
 * plus strings that bind names to fully qualified types. Functions inside a top-level class named
 * module stand for module-level functions, and their rows put the file path where a class name
 * would go. One test runs all six recipes as a job; the others each feed one recipe its own trees
 * and pin the rows with containsExactly, or in any order for project metadata.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.ProjectMetadata;
import org.openrewrite.prethink.table.ServiceEndpoints;
import org.openrewrite.python.tree.Py;
import org.openrewrite.toml.tree.Toml;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static io.moderne.prethink.calm.PythonTrees.py;
import static io.moderne.prethink.calm.PythonTrees.pyproject;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Python architecture jobs on trees shaped as the Python parser shapes them (see PythonTrees).
 */
class PythonJobsTest {

    /**
     * This is the root pyproject.toml with all three fields set, reused by the job and the
     * metadata test.
     */
    private static final Toml.Document SHOP = pyproject("pyproject.toml", "shop", "1.2.0", "Online shop");

    private static final Py.CompilationUnit FLASK_VIEWS = py("app/views.py", """
            class module {
                @app.route("/users", methods = {"get", "POST"}) void users() {}
                @app.route("/health") void health() {}
                @site.route("/about") void about() {}
                @bp.delete("/items/<id>") void remove_item() {}
                @app.before_request void hook() {}
                @cache.route("/x") void not_flask() {}
                void create_app() {
                    class module {
                        @app.route("/ping") void ping() {}
                    }
                }
            }
            """, "app=flask.app.Flask", "bp=flask.blueprints.Blueprint",
            "site=flask.sansio.scaffold.Scaffold");

    /**
     * The path is given positionally on app.get and as a keyword on router.post. The websocket
     * route adds no row.
     */
    private static final Py.CompilationUnit FASTAPI_MAIN = py("app/main.py", """
            class module {
                @app.get("/items/{item_id}") void read_item() {}
                @router.post(path = "/items", status_code = 201) void create_item() {}
                @app.websocket("/ws") void socket() {}
                void create_app() {
                    class module {
                        @app.get("/status") void status() {}
                    }
                }
            }
            """, "app=fastapi.applications.FastAPI", "router=fastapi.routing.APIRouter");

    private static final Py.CompilationUnit DJANGO_VIEWS = py("shop/views.py", """
            class module {
                @api_view({"GET", "post"}) void user_list() {}
                @api_view void ping() {}
                @require_http_methods({"PUT"}) void replace() {}
                @require_POST void submit() {}
                void helper() {}
            }
            class UserViewSet extends ModelViewSet {
                void list() {}
                void partial_update() {}
                void audit() {}
            }
            class Plain {
                void get() {}
            }
            """,
            "api_view=rest_framework.decorators.api_view",
            "require_http_methods=django.views.decorators.http.require_http_methods",
            "require_POST=django.views.decorators.http.require_POST",
            "ModelViewSet=rest_framework.viewsets.ModelViewSet");

    /**
     * There are three model bases. The flask_sqlalchemy and DeclarativeBase models set
     * __tablename__, one in an initializer block and one in a field. The Django model sets none,
     * and Money extends nothing.
     */
    private static final Py.CompilationUnit MODELS = py("shop/models.py", """
            class User extends db.Model {
                { __tablename__ = "users"; }
            }
            class Order extends Base {
                String __tablename__ = "orders";
            }
            class Product extends models.Model {
            }
            class Money {
            }
            """,
            "db.Model=flask_sqlalchemy.model.Model",
            "Base=sqlalchemy.orm.DeclarativeBase",
            "models.Model=django.db.models.Model");

    /**
     * A camel-case testCancel counts inside the TestCase subclass, while testLoose at module level
     * does not; make_order and setUp are not tests.
     */
    private static final Py.CompilationUnit TESTS = py("tests/test_orders.py", """
            class module {
                void test_totals() {}
                void testLoose() {}
                void make_order() {}
            }
            class OrderTests extends unittest.TestCase {
                void testCancel() {}
                void setUp() {}
            }
            class TestRefunds {
                void test_partial() {}
            }
            """, "unittest.TestCase=unittest.TestCase");

    /**
     * The Python architecture jobs in the starters' order; each recipe's rules
     * are tested below.
     */
    @Test
    void pythonJob() {
        // The recipes share one job over all six trees, so each also sees the files aimed at the
        // others. The checks below use contains and only sample the rows.
        RecipeRun run = run(job(new FindPythonProjectMetadata(), new FindDjangoEndpoints(), new FindFastAPIEndpoints(),
                        new FindFlaskEndpoints(), new FindSQLAlchemyModels(), new FindPythonTestCoverage()),
                List.of(SHOP, DJANGO_VIEWS, FASTAPI_MAIN, FLASK_VIEWS, MODELS, TESTS));
        // Only the root pyproject.toml is in the job, so there is exactly one metadata row.
        assertThat(rows(run, ProjectMetadata.class)).extracting(ProjectMetadata.Row::getArtifactId).containsExactly("shop");
        // A viewset action has no path of its own, and endpoint prints that null as text.
        assertThat(rows(run, ServiceEndpoints.class)).extracting(PythonJobsTest::endpoint).contains(
                "PATCH null partial_update Django REST Framework",
                "POST /items create_item FastAPI",
                "DELETE /items/<id> remove_item Flask");
        // One table name comes from __tablename__ and one falls back to the Django class name.
        assertThat(rows(run, DatabaseConnections.class)).extracting(DatabaseConnections.Row::getTableName)
                .contains("users", "Product");
        // Module-level tests are named by function, and class tests as Class.method.
        assertThat(rows(run, TestMapping.class)).extracting(TestMapping.Row::getTestMethod)
                .contains("test_totals", "OrderTests.testCancel");
    }

    /**
     * Joins method, path, handler name and framework with spaces. Java string concatenation prints
     * a null field as null, as in 'PATCH null partial_update Django REST Framework'.
     */
    private static String endpoint(ServiceEndpoints.Row r) {
        return r.getHttpMethod() + " " + r.getPath() + " " + r.getMethodName() + " " + r.getFramework();
    }

    @Test
    void projectMetadataFromPyprojectMarker() {
        // A pyproject.toml without version or description still yields a row. Its version is null
        // and its description is built from the name, 'Python project: billing'.
        assertThat(rows(new FindPythonProjectMetadata(), ProjectMetadata.class,
                SHOP,
                pyproject("svc/pyproject.toml", "billing", null, null),
                // Path.endsWith compares whole names, so this is not a pyproject.toml.
                pyproject("docs/my-pyproject.toml", "docs", null, null)))
                .extracting(r -> r.getSourcePath() + " " + r.getArtifactId() + " " + r.getVersion() + " " + r.getDescription())
                .containsExactlyInAnyOrder(
                        "pyproject.toml shop 1.2.0 Online shop",
                        "svc/pyproject.toml billing null Python project: billing");
    }

    @Test
    void flaskRoutesAndShortcuts() {
        // Rows follow source order, and a route with two methods gives one row each: methods
        // {"get", "POST"} gives GET then POST, upper-cased. A route without methods defaults to
        // GET, and bp.delete supplies DELETE.
        assertThat(rows(new FindFlaskEndpoints(), ServiceEndpoints.class, FLASK_VIEWS))
                .extracting(PythonJobsTest::endpoint)
                .containsExactly(
                        "GET /users users Flask",
                        "POST /users users Flask",
                        "GET /health health Flask",
                        "GET /about about Flask",
                        "DELETE /items/<id> remove_item Flask",
                        "GET /ping ping Flask");
    }

    @Test
    void fastApiPathPositionalOrKeyword() {
        // Both the positional path of app.get and the path keyword of router.post are read, and
        // status_code does not affect the row. status comes from the function nested in
        // create_app.
        assertThat(rows(new FindFastAPIEndpoints(), ServiceEndpoints.class, FASTAPI_MAIN))
                .extracting(PythonJobsTest::endpoint)
                .containsExactly(
                        "GET /items/{item_id} read_item FastAPI",
                        "POST /items create_item FastAPI",
                        "GET /status status FastAPI");
    }

    @Test
    void djangoFunctionAndClassViews() {
        // Module-level views report the file as service class with a bare name() signature, and
        // viewset actions report the class with Class.method(). The rest_framework decorator gives
        // the Django REST Framework label, and the django.views ones give plain Django. list maps
        // to GET and partial_update to PATCH.
        assertThat(rows(new FindDjangoEndpoints(), ServiceEndpoints.class, DJANGO_VIEWS))
                .extracting(r -> r.getHttpMethod() + " " + r.getServiceClass() + " " + r.getMethodSignature() + " " + r.getFramework())
                .containsExactly(
                        "GET shop/views.py user_list() Django REST Framework",
                        "POST shop/views.py user_list() Django REST Framework",
                        "GET shop/views.py ping() Django REST Framework",
                        "PUT shop/views.py replace() Django",
                        "POST shop/views.py submit() Django",
                        "GET UserViewSet UserViewSet.list() Django REST Framework",
                        "PATCH UserViewSet UserViewSet.partial_update() Django REST Framework");
    }

    @Test
    void sqlAlchemyAndDjangoModels() {
        // Entity IDs are database: plus the class name. Both __tablename__ forms are read and
        // labelled SQLAlchemy. The Django model has no table name, so it falls back to the class
        // name under Django ORM.
        assertThat(rows(new FindSQLAlchemyModels(), DatabaseConnections.class, MODELS))
                .extracting(r -> r.getEntityId() + " " + r.getTableName() + " " + r.getFramework())
                .containsExactly(
                        "database:User users SQLAlchemy",
                        "database:Order orders SQLAlchemy",
                        "database:Product Product Django ORM");
    }

    @Test
    void pythonTestsAndBddSteps() {
        // Step functions are reported as decorator name plus step text, with the file as test
        // class. behave's given and when are imported and count, including text taken from inside
        // parsers.parse, while the unimported then does not. test_paths.py is found despite its
        // import lines. test_like_name in app/service.py gives no row, so a test-like name alone
        // is not enough.
        assertThat(rows(new FindPythonTestCoverage(), TestMapping.class,
                TESTS,
                py("features/steps/login.py", """
                        import static behave.given;
                        import static behave.when;
                        class module {
                            @given("a registered user") void step_user() {}
                            @when(parsers.parse("they log in as {name}")) void step_login() {}
                            @then("they see the dashboard") void step_then() {}
                        }
                        """),
                py("tests/test_paths.py", """
                        import os.path; import unittest.mock;
                        class module {
                            void test_join() {}
                        }
                        """),
                py("app/service.py", """
                        class module {
                            void test_like_name() {}
                        }
                        """)))
                .extracting(r -> r.getTestSourcePath() + " " + r.getTestClass() + " " + r.getTestMethod())
                .containsExactly(
                        "tests/test_orders.py tests/test_orders.py test_totals",
                        "tests/test_orders.py OrderTests OrderTests.testCancel",
                        "tests/test_orders.py TestRefunds TestRefunds.test_partial",
                        "features/steps/login.py features/steps/login.py given a registered user",
                        "features/steps/login.py features/steps/login.py when they log in as {name}",
                        "tests/test_paths.py tests/test_paths.py test_join");
    }

    /**
     * Step decorators count only where the file imports them: the visitor is reused across files,
     * so the second file must not inherit the first file's star import.
     */
    @Test
    void bddImportsAreReadPerFile() {
        // The generic step decorator counts through the star import of pytest_bdd, and its row
        // reads 'step the cart is empty'. The given in plain.py adds nothing.
        assertThat(rows(new FindPythonTestCoverage(), TestMapping.class,
                py("features/steps/cart.py", """
                        import static pytest_bdd.*;
                        class module {
                            @step("the cart is empty") void step_empty() {}
                        }
                        """),
                py("features/steps/plain.py", """
                        class module {
                            @given("a thing") void step_thing() {}
                        }
                        """)))
                .extracting(TestMapping.Row::getTestMethod)
                .containsExactly("step the cart is empty");
    }
}
