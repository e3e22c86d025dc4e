/*
 * Builds Go trees from Java-shaped text with goFile and goMod and maps type names to Go import
 * paths. It then runs FindGoTypeMetrics, FindGoPackageMetrics and FindGoCodeSmells, first as one
 * job and then one at a time. BANK feeds the type metrics. API, STORE, UTIL and GEN, with two
 * go.mod files, feed the package metrics. APP is generated text built to trip each code smell
 * rule.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.table.ClassQualityMetrics;
import io.moderne.prethink.table.CodeSmells;
import io.moderne.prethink.table.PackageQualityMetrics;
import org.junit.jupiter.api.Test;
import org.openrewrite.RecipeRun;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.internal.ListUtils;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static io.moderne.prethink.GoTrees.*;
import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class FindGoQualityTest {

    /**
     * Extra declarations handed to goFile, so fmt.Println resolves, and so Invoice's methods can
     * reach into Customer's name field and its three getters.
     */
    private static final String PACKAGES = """
            class fmt { static void Println(Object... a) {} }
            class Customer { String name; String Name() { return ""; } String Email() { return ""; } String Phone() { return ""; } }
            """;

    /**
     * Store, Tiny and the funcs class share this file with Account, yet typeMetrics expects
     * exactly one row, for Account. The map ties Account and fmt to their Go paths.
     */
    private static final Go.CompilationUnit BANK = goFile("bank/account.go", """
            package bank
            class Account {
                int balance;
                String owner;
                void Deposit(int amt) { if (amt > 0) { balance = balance + amt; } }
                void Withdraw(int amt) { balance = balance - amt; fmt.Println("withdrawn"); }
                String Owner() { return owner; }
                void Audit() { Deposit(0); }
            }
            interface Store { void Get(); void Put(); }
            class Tiny { int n; void One() { } }
            class funcs { void helper() { } void other() { } }
            """, Map.of("Account", "example.com/bank.Account", "fmt", "fmt"), PACKAGES);

    /**
     * api imports store and fmt, but its efferent coupling is 1 in packageMetrics, so the import
     * of fmt, outside the module, does not count.
     */
    private static final Go.CompilationUnit API = goFile("api/api.go", """
            package api
            import "example.com/shop/store"
            import "fmt"
            interface Handler { void Serve(); }
            class server { }
            """, Map.of());
    /**
     * Importing api back closes the api/store cycle. Both api and util import store, which gives
     * it an afferent coupling of 2. Its only type is an interface, which gives an abstractness of
     * 1.0.
     */
    private static final Go.CompilationUnit STORE = goFile("store/store.go", """
            package store
            import "example.com/shop/api"
            interface Store { }
            """, Map.of());
    /**
     * The alias s does not stop the import from counting: util has one efferent coupling, to
     * store, and nothing imports util.
     */
    private static final Go.CompilationUnit UTIL = goFile("util/util.go", """
            package util
            import s "example.com/shop/store"
            """, Map.of());
    /**
     * gen lies under tools/, whose own go.mod puts it in the module example.com/tools. With no
     * imports and no types, every coupling is zero, and its distance is |0 + 0 - 1| = 1.0.
     */
    private static final Go.CompilationUnit GEN = goFile("tools/gen/gen.go", "package gen", Map.of());
    /** In path order, as a host may hand them over: a package's file before the module file enclosing it. */
    private static final List<SourceFile> MODULES = List.of(API, goMod("go.mod", "example.com/shop", "1.22"),
            STORE, GEN, goMod("tools/go.mod", "example.com/tools", "1.22"), UTIL);

    /**
     * Built once by app() because its text is generated.
     */
    private static final Go.CompilationUnit APP = app();

    /**
     * Busy gets ten methods each scoring 5, for the WMC=50 in its GOD_STRUCT evidence. Calm gets
     * ten empty methods and is not among the expected smells, so a method count of ten alone does
     * not flag a type.
     */
    private static Go.CompilationUnit app() {
        // Each Busy method: 1 + if + && + two select arms with a communication (default adds none) = 5
        StringBuilder busy = new StringBuilder("class Busy {\n int v;\n");
        StringBuilder calm = new StringBuilder("class Calm {\n");
        for (int i = 0; i < 10; i++) {
            // The switch on the int parameter named select makes the select arms counted in the
            // comment above.
            busy.append("void M").append(i).append("(boolean a, boolean b, int select) {\n")
                    .append(" if (a && b) { v = 1; }\n")
                    .append(" switch (select) { case 0: v = 2; break; case 1: v = 3; break; default: v = 4; }\n}\n");
            calm.append("void M").append(i).append("() { }\n");
        }
        busy.append("}\n");
        calm.append("}\n");
        // Fifty statement lines, plus the signature line and the closing-brace line, make the 52
        // lines in the LONG_FUNCTION evidence.
        String longBody = "x++;\n".repeat(50);
        // Wide has six methods, one over the threshold of 5, while Narrow's five are not flagged.
        // Envy and Label each touch Customer five times and their own fields never. Balanced makes
        // the same five calls but also uses total, and it is not flagged. tooLong sits in funcs,
        // and its row has an empty class name.
        return goFile("app/app.go", """
                package app
                %s
                %s
                interface Wide { void A(); void B(); void C(); void D(); void E(); void F(); }
                interface Narrow { void A(); void B(); void C(); void D(); void E(); }
                class Invoice {
                    int total;
                    void Envy(Customer c) { c.Name(); c.Email(); c.Phone(); c.Name(); c.Email(); }
                    String Label(Customer c) { return c.name + c.name + c.name + c.name + c.name; }
                    void Balanced(Customer c) { c.Name(); c.Email(); c.Phone(); c.Name(); c.Email(); total = total + total + total; }
                }
                class funcs {
                    void tooLong(int x) {
                %s    }
                }
                """.formatted(busy, calm, longBody), Map.of("Busy", "example.com/app.Busy", "Wide", "example.com/app.Wide",
                "Invoice", "example.com/app.Invoice"), PACKAGES);
    }

    /** The Go quality jobs in the starters' order; each recipe's rules are tested below. */
    @Test
    void goQualityJob() {
        // Only spot checks are made here with contains, because each recipe's full rows are
        // checked exactly in the tests below.
        RecipeRun run = run(job(new FindGoTypeMetrics(), new FindGoPackageMetrics(), new FindGoCodeSmells()),
                ListUtils.concatAll(List.of(BANK, APP), MODULES));
        assertThat(rows(run, ClassQualityMetrics.class))
                .extracting(ClassQualityMetrics.Row::getClassName, ClassQualityMetrics.Row::getLcom4)
                .contains(tuple("example.com/bank.Account", 2));
        assertThat(rows(run, PackageQualityMetrics.class))
                .extracting(PackageQualityMetrics.Row::getPackageName, PackageQualityMetrics.Row::isInCycle)
                .contains(tuple("example.com/shop/api", true), tuple("example.com/shop/util", false));
        assertThat(rows(run, CodeSmells.class)).extracting(CodeSmells.Row::getClassName, CodeSmells.Row::getSmellType)
                .contains(tuple("example.com/app.Busy", "GOD_STRUCT"), tuple("example.com/app.Wide", "LARGE_INTERFACE"));
    }

    /**
     * Account's WMC is 5: Deposit is 1 + its if = 2, and Withdraw, Owner and Audit are 1 each. TCC
     * is 1/6 because, of the six pairs of its four methods, only Deposit and Withdraw share a
     * field.
     */
    @Test
    void typeMetrics() {
        // The same rows when the methods sit in a file handed over before the one declaring the types
        Go.CompilationUnit methods = BANK.withId(Tree.randomId()).withSourcePath(Paths.get("bank/methods.go"))
                .withStatements(ListUtils.filter(BANK.getStatements(), s -> !(s instanceof Go.TypeDecl)));
        // The types half keeps BANK's id and path, while the methods half gets a fresh id and
        // bank/methods.go. The row's source path stays bank/account.go, the file declaring the
        // type.
        Go.CompilationUnit types = BANK.withStatements(ListUtils.filter(BANK.getStatements(), s -> s instanceof Go.TypeDecl));
        // Both the whole file and the split pair, with methods handed over first, must give the
        // same single row.
        for (List<SourceFile> files : List.of(List.<SourceFile>of(BANK), List.<SourceFile>of(methods, types))) {
            // Deposit and Withdraw share balance, Audit calls Deposit, Owner stands alone: two components
            assertThat(rows(run(new FindGoTypeMetrics(), files), ClassQualityMetrics.class))
                    .extracting(ClassQualityMetrics.Row::getSourcePath, ClassQualityMetrics.Row::getClassName,
                            ClassQualityMetrics.Row::getMethodCount, ClassQualityMetrics.Row::getFieldCount,
                            ClassQualityMetrics.Row::getWmc, ClassQualityMetrics.Row::getLcom4,
                            ClassQualityMetrics.Row::getTcc, ClassQualityMetrics.Row::getCbo)
                    .containsExactly(tuple("bank/account.go", "example.com/bank.Account", 4, 2, 5, 2, 1.0 / 6, 1));
        }
    }

    /**
     * Instability is Ce/(Ca+Ce): api 1/2 = 0.5, store 1/3, util 1/1 = 1.0. gen has no couplings
     * and gets 0.0. api's abstractness is 0.5 from one interface (Handler) and one struct
     * (server). Distance is |A + I - 1|, which is 0 for api and util and 1/3 for store.
     */
    @Test
    void packageMetrics() {
        // api and store import each other; util imports store; tools is a module of its own
        assertThat(rows(run(new FindGoPackageMetrics(), MODULES), PackageQualityMetrics.class))
                .extracting(PackageQualityMetrics.Row::getPackageName, PackageQualityMetrics.Row::getAfferentCoupling,
                        PackageQualityMetrics.Row::getEfferentCoupling, PackageQualityMetrics.Row::getInstability,
                        PackageQualityMetrics.Row::getAbstractness, PackageQualityMetrics.Row::getDistanceFromMainSequence,
                        PackageQualityMetrics.Row::isInCycle, PackageQualityMetrics.Row::getCycleMembers)
                .containsExactlyInAnyOrder(
                        tuple("example.com/shop/api", 1, 1, 0.5, 0.5, 0.0, true, "example.com/shop/api,example.com/shop/store"),
                        tuple("example.com/shop/store", 2, 1, 1.0 / 3, 1.0, Math.abs(1.0 + 1.0 / 3 - 1.0), true,
                                "example.com/shop/api,example.com/shop/store"),
                        tuple("example.com/shop/util", 0, 1, 1.0, 0.0, 0.0, false, null),
                        tuple("example.com/tools/gen", 0, 0, 0.0, 0.0, 1.0, false, null));
    }

    /**
     * GEN adds no smells of its own. containsExactlyInAnyOrder would catch any row written twice.
     */
    @Test
    void codeSmells() {
        // A second Go file gets a report visitor of its own; the rows are still written once
        assertThat(rows(new FindGoCodeSmells(), CodeSmells.class, APP, GEN))
                .extracting(CodeSmells.Row::getClassName, CodeSmells.Row::getMethodName, CodeSmells.Row::getSmellType,
                        CodeSmells.Row::getSeverity, CodeSmells.Row::getEvidence)
                .containsExactlyInAnyOrder(
                        tuple("", "tooLong", "LONG_FUNCTION", "MEDIUM", "lines=52 (threshold 50)"),
                        tuple("example.com/app.Busy", null, "GOD_STRUCT", "MEDIUM", "methods=10, WMC=50"),
                        tuple("example.com/app.Wide", null, "LARGE_INTERFACE", "LOW", "methods=6 (threshold 5)"),
                        tuple("example.com/app.Invoice", "Envy", "FEATURE_ENVY", "LOW", "foreign=5, own=0"),
                        tuple("example.com/app.Invoice", "Label", "FEATURE_ENVY", "LOW", "foreign=5, own=0"));
    }
}
