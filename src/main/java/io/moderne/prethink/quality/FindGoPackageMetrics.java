/*
 * Scans Go sources and module marker files to build a per-package import graph with type and
 * interface counts, then emits one quality-metrics row per package. The scanner records module
 * roots from resolution markers on plain-text files. For each Go compilation unit it records the
 * file's directory, counts its type and interface declarations, and parses its import paths.
 * Directories stay raw during scanning; on the first source file it visits, the visitor maps each
 * directory to a module-qualified id, merges directories that share an id, and passes the graph to
 * PackageGraphMetrics.rows, using the accumulator's emitted flag to do this once.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.table.PackageQualityMetrics;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.marker.GoResolutionResult;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.text.PlainText;

/**
 * Per-package architectural metrics for Go modules.
 * Builds a dependency graph and computes coupling, instability, abstractness and distance
 * metrics plus Tarjan SCC cycle detection.
 */
@SuppressWarnings("NullableProblems")
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoPackageMetrics extends ScanningRecipe<FindGoPackageMetrics.Accumulator> {
    /**
     * The data table every row is inserted into; being transient, Lombok leaves it out of equals
     * and hashCode.
     */
    transient PackageQualityMetrics packageQualityMetrics = new PackageQualityMetrics(this);

    String displayName = "Find Go package quality metrics";

    String description = "Per-package architectural metrics for Go: afferent/efferent coupling, instability, " +
            "abstractness (interface ratio), distance from main sequence, and cycle detection.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Argument order follows the Accumulator fields: module roots, package directories,
        // dependencies, interface counts, type counts, and the emitted flag.
        return new Accumulator(
                new HashMap<>(),
                new HashSet<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                false);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Only plain-text files carrying a GoResolutionResult marker add module roots;
                // every tree is returned unchanged.
                if (tree instanceof PlainText) {
                    collectModuleRoot((PlainText) tree);
                } else if (tree instanceof Go.CompilationUnit) {
                    collectPackageFromGoFile((Go.CompilationUnit) tree);
                }
                return tree;
            }

            private void collectModuleRoot(PlainText doc) {
                doc.getMarkers()
                        .findFirst(GoResolutionResult.class)
                        .ifPresent(marker -> {
                            // The module's key is the directory holding the marker's path, e.g. a
                            // path of a/b/x gives key a/b; a path with no parent gives the empty
                            // key, which later matches every directory.
                            Path modDir = Paths.get(marker.getPath()).getParent();
                            String key = (modDir == null) ? "" : modDir.toString();
                            // A second marker in the same directory overwrites the first.
                            acc.getModuleRoots().put(key, marker.getModulePath());
                        });
            }

            private void collectPackageFromGoFile(Go.CompilationUnit cu) {
                // A package is keyed by its directory here: a module file may come later in the
                // scan, so the package id is resolved when the rows are emitted.
                Path fileDir = cu.getSourcePath().getParent();
                String pkgDir = (fileDir == null) ? "" : fileDir.toString();
                acc.getPackages().add(pkgDir);
                // Seeding empty deps and zero counts lets emitAllRows read them with get and merge
                // them, which would fail on a null value, even for packages with no types or
                // imports.
                acc.getEfferentDeps().putIfAbsent(pkgDir, new HashSet<>());
                acc.getInterfaceCount().putIfAbsent(pkgDir, 0);
                acc.getTotalTypeCount().putIfAbsent(pkgDir, 0);

                // Count interfaces in this file
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J preVisit(J t, ExecutionContext ctx) {
                        if (t instanceof Go.TypeDecl) {
                            // Every type declaration counts toward the total and interfaces are
                            // counted again separately, so a directory's interface count never
                            // exceeds its type count.
                            acc.getTotalTypeCount().merge(pkgDir, 1, Integer::sum);
                            if (((Go.TypeDecl) t).getDefinition() instanceof Go.InterfaceType) {
                                acc.getInterfaceCount().merge(pkgDir, 1, Integer::sum);
                            }
                        }
                        return t;
                    }
                }.visit(cu, new InMemoryExecutionContext());

                // Collect import paths to build dependency graph
                for (J.Import imp : cu.getImports()) {
                    // Imports whose text holds no quoted path are dropped, and the set drops
                    // repeats across files of one directory.
                    String importPath = extractImportPath(imp, cu);
                    if (importPath != null) {
                        acc.getEfferentDeps().get(pkgDir).add(importPath);
                    }
                }
            }

            private @Nullable String extractImportPath(J.Import imp, Go.CompilationUnit cu) {
                // Printing looks up the enclosing source file on the cursor, and this visitor's
                // cursor is the root one.
                String text = imp.printTrimmed(new Cursor(getCursor(), cu)).trim();
                // Import text looks like: "import "net/http"" or just the path string
                if (text.startsWith("import")) {
                    text = text.substring("import".length()).trim();
                }
                int quoteStart = text.indexOf('"');
                int quoteEnd = text.lastIndexOf('"');
                // Taking the text between the first and last quote skips an alias, e.g. import h
                // "net/http" yields net/http.
                if (quoteStart >= 0 && quoteEnd > quoteStart) {
                    return text.substring(quoteStart + 1, quoteEnd);
                }
                return null;
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Rows are emitted on the first source file only; later visits just return the
                // tree, and no tree is changed.
                if (!acc.isEmitted() && tree instanceof SourceFile) {
                    acc.emitted = true;
                    emitAllRows(ctx);
                    return tree;
                }
                return tree;
            }

            private void emitAllRows(ExecutionContext ctx) {
                // Every module file has been scanned by now, so each package directory gets its id.
                Map<String, Set<String>> efferentDeps = new HashMap<>();
                Map<String, Integer> interfaceCount = new HashMap<>();
                Map<String, Integer> totalTypeCount = new HashMap<>();
                for (String pkgDir : acc.getPackages()) {
                    // If several directories resolve to one id, their dependencies are unioned and
                    // their counts summed.
                    String pkgId = resolvePackageId(pkgDir);
                    Set<String> deps = efferentDeps.computeIfAbsent(pkgId, k -> new HashSet<>());
                    deps.addAll(acc.getEfferentDeps().get(pkgDir));
                    // Removed after merging so a package importing itself never counts as its own
                    // dependency.
                    deps.remove(pkgId);
                    interfaceCount.merge(pkgId, acc.getInterfaceCount().get(pkgDir), Integer::sum);
                    totalTypeCount.merge(pkgId, acc.getTotalTypeCount().get(pkgDir), Integer::sum);
                }
                // Interfaces are Go's abstract types.
                for (PackageQualityMetrics.Row row : PackageGraphMetrics.rows(efferentDeps.keySet(),
                        efferentDeps, interfaceCount, totalTypeCount)) {
                    packageQualityMetrics.insertRow(ctx, row);
                }
            }

            // Maps a directory to module path plus relative path, e.g. with roots "" to m/root and
            // "svc" to m/svc, directory svc/api gives m/svc/api, svc gives m/svc, and lib gives
            // m/root/lib.
            private String resolvePackageId(String fileDirStr) {
                String bestModulePath = null;
                String bestModuleKey = null;
                int bestKeyLen = -1;
                for (Map.Entry<String, String> entry : acc.getModuleRoots().entrySet()) {
                    String modKey = entry.getKey();
                    // Longest-prefix match picks the innermost module for nested modules.
                    // Appending "/" keeps root "a/b" from matching directory "a/bc". The empty key
                    // of a module at the repository root holds every directory.
                    if (modKey.isEmpty() || fileDirStr.equals(modKey) || fileDirStr.startsWith(modKey + "/")) {
                        if (modKey.length() > bestKeyLen) {
                            bestKeyLen = modKey.length();
                            bestModulePath = entry.getValue();
                            bestModuleKey = modKey;
                        }
                    }
                }

                if (bestModulePath == null) {
                    // With no module root, the raw directory is the id, and the repository root
                    // becomes ".".
                    return fileDirStr.isEmpty() ? "." : fileDirStr;
                }

                if (fileDirStr.equals(bestModuleKey)) {
                    return bestModulePath;
                }

                // The substring drops the key and its separator; backslashes become slashes so ids
                // use import-path style.
                String suffix = bestModuleKey.isEmpty() ? fileDirStr : fileDirStr.substring(bestModuleKey.length() + 1);
                return bestModulePath + "/" + suffix.replace('\\', '/');
            }
        };
    }

    @Value
    public static class Accumulator {
        /**
         * Keyed by module directory, holding the module path.
         */
        Map<String, String> moduleRoots;
        Set<String> packages;
        /**
         * Keyed by raw directory during scanning, but the values are import paths, which compare
         * with the module-qualified ids produced at emission.
         */
        Map<String, Set<String>> efferentDeps;
        Map<String, Integer> interfaceCount;
        Map<String, Integer> totalTypeCount;

        @NonFinal
        boolean emitted;
    }
}
