/*
 * Tests three Go recipes, FindGoErrorPatterns, FindGoCodingConventions and ExtractGoDependencies,
 * on small Go trees and a go.mod text built with GoTrees helpers, reading each recipe's rows with
 * CSharpTrees.rows. PACKAGES is passed to goFile with sources that call into errors, fmt and
 * builtin. The ERRORS, GO_MOD, API and DB constants are public static, so other tests can run on
 * the same files.
 */
package io.moderne.prethink;

import org.junit.jupiter.api.Test;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.prethink.table.CodingConventions;
import org.openrewrite.prethink.table.DependencyUsage;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;
import org.openrewrite.text.PlainText;

import java.util.Map;

import static io.moderne.prethink.GoTrees.*;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/** Public for its files: FindGoArchitectureTest runs the whole Go architecture and conventions job on them too. */
public class GoConventionsTest {

    /**
     * Declares error, errors, fmt and builtin with only the members the sources below call.
     */
    private static final String PACKAGES = """
            class error {}
            class errors {
                static boolean Is(error err, error target) { return false; }
                static boolean As(error err, Object target) { return false; }
                static error Join(error... errs) { return null; }
                static error New(String text) { return null; }
            }
            class fmt { static error Errorf(String format, Object... a) { return null; } }
            class builtin { Object recover() { return null; } void panic(Object v) {} }
            """;

    /**
     * load makes each call checked in errorPatterns once, in a fixed order; close returns nothing.
     */
    public static final Go.CompilationUnit ERRORS = goFile("store/store.go", """
            package store
            class funcs extends builtin {
                error load(error err, error target) {
                    if (errors.Is(err, target)) { return null; }
                    errors.As(err, target);
                    errors.Join(err, target);
                    fmt.Errorf("load: %w", err);
                    fmt.Errorf("load: %v", err);
                    recover();
                    panic(err);
                    return errors.New("not found");
                }
                void close() { }
            }
            """, Map.of(), PACKAGES);

    /**
     * A go.mod for module example.com/shop with four requirements: no file imports
     * github.com/unused, and github.com/acme is a path prefix of github.com/acme/kit.
     */
    public static final PlainText GO_MOD = goMod("go.mod", "example.com/shop", "1.22",
            "github.com/gin-gonic/gin v1.9.1", "github.com/acme v0.1.0", "github.com/acme/kit v1.2.0",
            "github.com/unused v1.0.0");
    /**
     * Imports a gin package, a kit package, an acme package under an alias, a package whose path
     * only shares the text github.com/acme, and the standard fmt.
     */
    public static final Go.CompilationUnit API = goFile("api/api.go", """
            package api
            import "github.com/gin-gonic/gin"
            import "github.com/acme/kit/log"
            import kitx "github.com/acme/x"
            import "github.com/acmetools/y"
            import "fmt"
            """, Map.of());
    /**
     * Imports two kit packages, one of them log, which api.go imports too.
     */
    public static final Go.CompilationUnit DB = goFile("db/db.go", """
            package db
            import "github.com/acme/kit/sql"
            import "github.com/acme/kit/log"
            """, Map.of());

    @Test
    void errorPatterns() {
        // Expected in order: load's error return, errors.Is, errors.As, errors.Join, the %w Errorf
        // call, recover, panic and errors.New. The %v Errorf call gives no row, and close, which
        // returns nothing, gives none either.
        assertThat(rows(new FindGoErrorPatterns(), ErrorHandlingPatterns.class, ERRORS))
                .allSatisfy(r -> assertThat(r.getSourcePath()).isEqualTo("store/store.go"))
                .extracting(ErrorHandlingPatterns.Row::getPatternType)
                .containsExactly("error-return", "errors-is", "errors-as", "errors-join", "error-wrap",
                        "panic-recover", "panic", "sentinel-error");
    }

    @Test
    void codingConventions() {
        // One example for each non-test convention: the package name, an exported type, an -er
        // interface, an unexported type, and an Err-prefixed variable next to errOther.
        Go.CompilationUnit store = goFile("store/store.go", """
                package store
                interface Store { String Get(String key); }
                interface Reader { }
                class cache { String v; }
                class funcs { static error ErrNotFound; static error errOther; }
                """, Map.of(), PACKAGES);
        // store is reported as the package example rather than Store_test, and TestGet rather than
        // TestPut.
        Go.CompilationUnit test = goFile("store/store_test.go", """
                package Store_test
                class funcs { void TestGet() { } void TestPut() { } }
                """, Map.of());
        // Every row is project-wide, and each convention appears once with one example, in the
        // listed order.
        assertThat(rows(new FindGoCodingConventions(), CodingConventions.class, store, test))
                .allSatisfy(r -> assertThat(r.getScope()).isEqualTo("project-wide"))
                .extracting(CodingConventions.Row::getPattern, CodingConventions.Row::getExample)
                .containsExactly(
                        tuple("package names are lowercase single-word", "store"),
                        tuple("exported types use CapitalCase", "Store"),
                        tuple("interface type names use the -er suffix", "Reader"),
                        tuple("unexported types use camelCase", "cache"),
                        tuple("sentinel error variables use the ErrXxx prefix", "ErrNotFound"),
                        tuple("test functions use the TestXxx prefix", "TestGet"));
    }

    /**
     * gin is counted once; kit is counted twice, with log and sql joined as its common classes;
     * github.com/acme is counted once for the aliased x import; github.com/unused,
     * github.com/acmetools/y and fmt give no row.
     */
    @Test
    void goDependencies() {
        // api/api.go is handed over before go.mod, as a host that sorts the paths does
        assertThat(rows(new ExtractGoDependencies(), DependencyUsage.class, API, GO_MOD, DB))
                .extracting(DependencyUsage.Row::getGav, DependencyUsage.Row::getGroupId,
                        DependencyUsage.Row::getCommonClasses, DependencyUsage.Row::getUsageCount)
                .containsExactlyInAnyOrder(
                        tuple("github.com/gin-gonic/gin@v1.9.1", "github.com/gin-gonic/gin", "github.com/gin-gonic/gin", 1),
                        tuple("github.com/acme/kit@v1.2.0", "github.com/acme/kit",
                                "github.com/acme/kit/log, github.com/acme/kit/sql", 2),
                        tuple("github.com/acme@v0.1.0", "github.com/acme", "github.com/acme/x", 1));
    }
}
