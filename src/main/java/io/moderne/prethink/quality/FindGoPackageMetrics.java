package io.moderne.prethink.quality;

import io.moderne.prethink.table.PackageQualityMetrics;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
    transient PackageQualityMetrics packageQualityMetrics = new PackageQualityMetrics(this);

    String displayName = "Find Go package quality metrics";

    String description = "Per-package architectural metrics for Go: afferent/efferent coupling, instability, " +
            "abstractness (interface ratio), distance from main sequence, and cycle detection.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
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
                            Path modDir = Paths.get(marker.getPath()).getParent();
                            // A module file at the repository root has no parent directory, so it
                            // is keyed by the empty string.
                            String key = (modDir == null) ? "" : modDir.toString();
                            acc.getModuleRoots().put(key, marker.getModulePath());
                        });
            }

            private void collectPackageFromGoFile(Go.CompilationUnit cu) {
                String pkgId = resolvePackageId(cu);
                acc.getPackages().add(pkgId);
                // putIfAbsent lets several files of one package add to shared entries instead of
                // resetting them.
                acc.getEfferentDeps().putIfAbsent(pkgId, new HashSet<>());
                acc.getInterfaceCount().putIfAbsent(pkgId, 0);
                acc.getTotalTypeCount().putIfAbsent(pkgId, 0);

                // Count interfaces in this file
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J preVisit(J t, ExecutionContext ctx) {
                        if (t instanceof Go.TypeDecl) {
                            // Every type declaration counts toward the total, interfaces included,
                            // so abstractness stays between 0 and 1.
                            acc.getTotalTypeCount().merge(pkgId, 1, Integer::sum);
                            if (((Go.TypeDecl) t).getDefinition() instanceof Go.InterfaceType) {
                                acc.getInterfaceCount().merge(pkgId, 1, Integer::sum);
                            }
                        }
                        return t;
                    }
                }.visit(cu, new InMemoryExecutionContext());

                // Collect import paths to build dependency graph
                for (org.openrewrite.java.tree.J.Import imp : cu.getImports()) {
                    String importPath = extractImportPath(imp, cu);
                    // Dropping self-imports means the graph has no self-loops, so any cycle spans
                    // at least two packages.
                    if (importPath != null && !importPath.equals(pkgId)) {
                        acc.getEfferentDeps().get(pkgId).add(importPath);
                    }
                }
            }

            private String resolvePackageId(Go.CompilationUnit cu) {
                Path sourcePath = cu.getSourcePath();
                Path fileDir = sourcePath.getParent();
                String fileDirStr = (fileDir == null) ? "" : fileDir.toString();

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
                    // With no enclosing module, the package id falls back to the file's directory,
                    // or "." at the root.
                    return fileDirStr.isEmpty() ? "." : fileDirStr;
                }

                if (fileDirStr.equals(bestModuleKey)) {
                    return bestModulePath;
                }

                // The +1 skips the separator after the module directory. With root "svc" mapped to
                // "m/svc", directory "svc/internal/db" becomes "m/svc/internal/db", which is the
                // form Go import paths use.
                String suffix = bestModuleKey.isEmpty() ? fileDirStr : fileDirStr.substring(bestModuleKey.length() + 1);
                return bestModulePath + "/" + suffix.replace('\\', '/');
            }

            private @Nullable String extractImportPath(org.openrewrite.java.tree.J.Import imp, Go.CompilationUnit cu) {
                // Printing looks up the enclosing source file on the cursor, and this visitor's
                // cursor is the root one.
                String text = imp.printTrimmed(new Cursor(getCursor(), cu)).trim();
                // Import text looks like: "import "net/http"" or just the path string
                if (text.startsWith("import")) {
                    text = text.substring("import".length()).trim();
                }
                // Takes the text between the first and last quote. Imports with no quoted path
                // yield null and are skipped.
                int quoteStart = text.indexOf('"');
                int quoteEnd = text.lastIndexOf('"');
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
                // Rows are emitted once, on the first source file visited, from the complete
                // accumulator. emitted is @NonFinal so it can be flipped here.
                if (!acc.isEmitted() && tree instanceof SourceFile) {
                    acc.emitted = true;
                    emitAllRows(ctx);
                    return tree;
                }
                return tree;
            }

            private void emitAllRows(ExecutionContext ctx) {
                Set<String> packages = acc.getPackages();
                if (packages.isEmpty()) {
                    return;
                }

                // Build filtered efferent graph (only in-repo deps count)
                Map<String, Set<String>> filteredEfferent = new HashMap<>();
                // Only imports that resolve to a package scanned in this repository count, so
                // standard-library and third-party imports drop out.
                for (String pkg : packages) {
                    Set<String> candidateDeps = acc.getEfferentDeps().getOrDefault(pkg, Collections.emptySet());
                    Set<String> inRepo = new HashSet<>();
                    for (String dep : candidateDeps) {
                        if (packages.contains(dep)) {
                            inRepo.add(dep);
                        }
                    }
                    filteredEfferent.put(pkg, inRepo);
                }

                // Compute Ca (afferent coupling)
                Map<String, Integer> afferent = new HashMap<>();
                // Seeding zero gives packages that nobody imports an explicit Ca of 0.
                for (String pkg : packages) {
                    afferent.put(pkg, 0);
                }
                for (Map.Entry<String, Set<String>> e : filteredEfferent.entrySet()) {
                    for (String dep : e.getValue()) {
                        afferent.merge(dep, 1, Integer::sum);
                    }
                }

                // Tarjan SCC for cycle detection
                Map<String, List<String>> cycles = findCycles(packages, filteredEfferent);

                for (String pkg : packages) {
                    int ce = filteredEfferent.getOrDefault(pkg, Collections.emptySet()).size();
                    int ca = afferent.getOrDefault(pkg, 0);
                    // I = Ce/(Ce+Ca). For example, Ce=3 and Ca=1 give 0.75. An isolated package
                    // gets 0 instead of dividing by zero.
                    double instability = (ce + ca) == 0 ? 0.0 : (double) ce / (ce + ca);

                    int interfaceCount = acc.getInterfaceCount().getOrDefault(pkg, 0);
                    int totalCount = acc.getTotalTypeCount().getOrDefault(pkg, 0);
                    double abstractness = totalCount == 0 ? 0.0 : (double) interfaceCount / totalCount;
                    // Distance from the line A+I=1. With A=0.25 and I=0.75 the distance is 0. With
                    // A=0 and I=0 it is 1.
                    double distance = Math.abs(abstractness + instability - 1.0);

                    List<String> cycleMembers = cycles.get(pkg);
                    boolean inCycle = cycleMembers != null;
                    String cycleMembersStr = inCycle
                            ? cycleMembers.stream().sorted().collect(Collectors.joining(","))
                            : null;

                    packageQualityMetrics.insertRow(ctx, new PackageQualityMetrics.Row(
                            pkg, ca, ce, instability, abstractness, distance, inCycle, cycleMembersStr));
                }
            }
        };
    }

    /**
     * Tarjan's strongly connected components algorithm.
     * Returns a map from each package in a non-trivial SCC (size > 1) to the full SCC member list.
     */
    private static Map<String, List<String>> findCycles(Set<String> packages, Map<String, Set<String>> adjacency) {
        Map<String, Integer> index = new HashMap<>();
        Map<String, Integer> lowlink = new HashMap<>();
        Map<String, Boolean> onStack = new HashMap<>();
        Deque<String> stack = new ArrayDeque<>();
        // A one-element array lets recursive calls share and advance the same index counter.
        int[] counter = {0};
        List<List<String>> sccs = new ArrayList<>();

        for (String pkg : packages) {
            if (!index.containsKey(pkg)) {
                tarjanDfs(pkg, adjacency, index, lowlink, onStack, stack, counter, sccs);
            }
        }

        Map<String, List<String>> result = new HashMap<>();
        for (List<String> scc : sccs) {
            // Single-node components are not cycles, because self-imports were excluded earlier.
            if (scc.size() > 1) {
                for (String member : scc) {
                    result.put(member, scc);
                }
            }
        }
        return result;
    }

    private static void tarjanDfs(
            String node,
            Map<String, Set<String>> adjacency,
            Map<String, Integer> index,
            Map<String, Integer> lowlink,
            Map<String, Boolean> onStack,
            Deque<String> stack,
            int[] counter,
            List<List<String>> sccs) {

        index.put(node, counter[0]);
        lowlink.put(node, counter[0]);
        counter[0]++;
        stack.push(node);
        onStack.put(node, true);

        for (String neighbor : adjacency.getOrDefault(node, Collections.emptySet())) {
            if (!index.containsKey(neighbor)) {
                tarjanDfs(neighbor, adjacency, index, lowlink, onStack, stack, counter, sccs);
                // A tree edge inherits the child's lowlink. A back edge to a node still on the
                // stack uses that node's index. Edges into already-finished components change
                // nothing.
                lowlink.put(node, Math.min(lowlink.get(node), lowlink.get(neighbor)));
            } else if (Boolean.TRUE.equals(onStack.get(neighbor))) {
                lowlink.put(node, Math.min(lowlink.get(node), index.get(neighbor)));
            }
        }

        // A node whose lowlink equals its own index is a component root. Everything above it on
        // the stack, down to and including it, forms that component.
        if (lowlink.get(node).equals(index.get(node))) {
            List<String> scc = new ArrayList<>();
            String w;
            do {
                w = stack.pop();
                onStack.put(w, false);
                scc.add(w);
            } while (!w.equals(node));
            sccs.add(scc);
        }
    }

    @Value
    public static class Accumulator {
        /**
         * The fields are positional in the constructor, so their order must match the arguments in
         * getInitialValue.
         */
        Map<String, String> moduleRoots;
        Set<String> packages;
        Map<String, Set<String>> efferentDeps;
        Map<String, Integer> interfaceCount;
        Map<String, Integer> totalTypeCount;

        @NonFinal
        boolean emitted;
    }
}
