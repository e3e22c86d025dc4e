package io.moderne.prethink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.marker.GoResolutionResult;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.tree.J;
import org.openrewrite.prethink.table.DependencyUsage;
import org.openrewrite.text.PlainText;

/**
 * Whole-repository Go dependency analyzer.
 * <p>
 * For every {@link GoResolutionResult} marker found on a plain-text source
 * (such as {@code go.mod}) we collect the declared requires. We then
 * walk every parsed Go compilation unit, extract its import declarations
 * via {@link J.Import} and tally how many files actually pull each module in.
 * A final {@link TreeVisitor} emits one {@link DependencyUsage} row per
 * imported module — recording the declared GAV plus the actual usage count.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ExtractGoDependencies extends ScanningRecipe<ExtractGoDependencies.Accumulator> {

    /**
     * Transient so the data table is not part of the recipe's value equality or serialized state.
     */
    transient DependencyUsage dependencyUsage = new DependencyUsage(this);

    String displayName = "Extract Go dependencies and usage";

    String description = "Scan go.mod and Go source imports to produce a DependencyUsage entry per actually-imported module, " +
               "including file-count and sample imports.";

    /**
     * Shared by the scan and visit phases. The emitted flag is the only mutable field, so rows are
     * written once per run.
     */
    @Value
    public static class Accumulator {
        Map<String, String> declaredModules; // module path -> version
        List<Set<String>> fileImportPaths; // import paths of each Go file
        Map<String, Set<String>> moduleImports; // module path -> import paths used
        Map<String, Integer> moduleFileCount; // module path -> files that import it
        @NonFinal
        boolean emitted;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator(new HashMap<>(), new ArrayList<>(), new HashMap<>(), new HashMap<>(), false);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof PlainText) {
                    PlainText pt = (PlainText) tree;
                    pt.getMarkers().findFirst(GoResolutionResult.class).ifPresent(goRes -> {
                        for (GoResolutionResult.Require req : goRes.getRequires()) {
                            // putIfAbsent means the first require seen for a module path fixes its
                            // version.
                            acc.getDeclaredModules().putIfAbsent(req.getModulePath(), req.getVersion());
                        }
                    });
                } else if (tree instanceof Go.CompilationUnit) {
                    Go.CompilationUnit cu = (Go.CompilationUnit) tree;
                    // A go.mod may come later in the scan, so the paths are matched against the
                    // requires in the edit phase, when every go.mod has been scanned.
                    scanImports(cu);
                }
                return tree;
            }

            private void scanImports(Go.CompilationUnit cu) {
                Set<String> importPaths = new HashSet<>();
                for (J.Import imp : cu.getImports()) {
                    String importPath = extractPath(imp, cu);
                    if (importPath == null) continue;
                    importPaths.add(importPath);
                }
                acc.getFileImportPaths().add(importPaths);
            }

            private @Nullable String extractPath(J.Import imp, Go.CompilationUnit cu) {
                // import foo "github.com/x/y" yields github.com/x/y. Any alias before the quotes
                // is dropped.
                // Printing looks up the enclosing source file on the cursor, and this visitor's
                // cursor is the root one.
                String printed = imp.printTrimmed(new Cursor(getCursor(), cu)).trim();
                // Print typically looks like: import "path" or import name "path".
                if (printed.startsWith("import")) {
                    printed = printed.substring("import".length()).trim();
                }
                int q1 = printed.indexOf('"');
                int q2 = printed.lastIndexOf('"');
                // Null when fewer than two quote characters are present.
                return (q1 < 0 || q2 <= q1) ? null : printed.substring(q1 + 1, q2);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // The first non-null tree triggers emission of every row. All later visits return
                // their tree untouched.
                if (acc.isEmitted() || tree == null) {
                    return tree;
                }
                acc.emitted = true;
                acc.getFileImportPaths().forEach(this::matchImports);

                // Only modules imported at least once produce a row. Declared but unused requires
                // are omitted.
                for (Map.Entry<String, Set<String>> e : acc.getModuleImports().entrySet()) {
                    String module = e.getKey();
                    String version = acc.getDeclaredModules().getOrDefault(module, "");
                    // Without a known version, the module path alone is used.
                    String gav = version.isEmpty() ? module : module + "@" + version;
                    int fileCount = acc.getModuleFileCount().getOrDefault(module, 0);
                    // The TreeSet keeps paths sorted, so the samples are the first 8 in
                    // alphabetical order.
                    String samples = e.getValue().stream().limit(8).collect(Collectors.joining(", "));
                    dependencyUsage.insertRow(ctx, new DependencyUsage.Row(
                            gav,
                            module,
                            null,
                        samples.isEmpty() ? null : samples,
                        fileCount,
                        null
                    ));
                }
                return tree;
            }

            private void matchImports(Set<String> importPaths) {
                // Per-file set, so a file importing "github.com/a/b/x" and "github.com/a/b/y" from
                // module "github.com/a/b" adds 1 to that module's count, not 2.
                Set<String> fileModules = new HashSet<>();
                for (String importPath : importPaths) {
                    String module = bestMatchingModule(importPath);
                    // Imports that match no declared require, such as standard library packages,
                    // are not tallied.
                    if (module == null) continue;
                    acc.getModuleImports().computeIfAbsent(module, k -> new TreeSet<>()).add(importPath);
                    fileModules.add(module);
                }
                for (String m : fileModules) {
                    acc.getModuleFileCount().merge(m, 1, Integer::sum);
                }
            }

            // Longest declared prefix on a path boundary wins. With "github.com/a" and
            // "github.com/a/b" declared, "github.com/a/b/c" maps to the latter. "github.com/ab"
            // matches neither, thanks to the "/" check.
            private @Nullable String bestMatchingModule(String importPath) {
                String best = null;
                int bestLen = -1;
                for (String declared : acc.getDeclaredModules().keySet()) {
                    if ((importPath.equals(declared) || importPath.startsWith(declared + "/")) &&
                        declared.length() > bestLen) {
                        best = declared;
                        bestLen = declared.length();
                    }
                }
                return best;
            }
        };
    }
}
