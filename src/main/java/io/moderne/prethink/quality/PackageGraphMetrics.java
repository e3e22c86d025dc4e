package io.moderne.prethink.quality;

import io.moderne.prethink.table.PackageQualityMetrics;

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

/**
 * Package metrics from a dependency graph, shared by the Java and Go package recipes: each
 * collects its packages, their dependencies and type counts its own way, and both get their rows
 * from here.
 */
final class PackageGraphMetrics {

    private PackageGraphMetrics() {
    }

    /**
     * One row per package. Dependencies on packages outside {@code packages} are dropped, so
     * standard-library and third-party packages count toward no coupling. Abstractness is the
     * package's abstract types over all its types.
     */
    static List<PackageQualityMetrics.Row> rows(Set<String> packages,
                                                Map<String, Set<String>> efferentDeps,
                                                Map<String, Integer> abstractTypeCount,
                                                Map<String, Integer> totalTypeCount) {
        List<PackageQualityMetrics.Row> rows = new ArrayList<>();
        if (packages.isEmpty()) {
            return rows;
        }

        // Build filtered efferent graph (only in-repo deps count)
        Map<String, Set<String>> filteredEfferent = new HashMap<>();
        for (String pkg : packages) {
            Set<String> candidateDeps = efferentDeps.getOrDefault(pkg, Collections.emptySet());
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

            int abstractCount = abstractTypeCount.getOrDefault(pkg, 0);
            int totalCount = totalTypeCount.getOrDefault(pkg, 0);
            double abstractness = totalCount == 0 ? 0.0 : (double) abstractCount / totalCount;
            // Distance from the line A+I=1. With A=0.25 and I=0.75 the distance is 0. With
            // A=0 and I=0 it is 1.
            double distance = Math.abs(abstractness + instability - 1.0);

            List<String> cycleMembers = cycles.get(pkg);
            boolean inCycle = cycleMembers != null;
            String cycleMembersStr = inCycle
                    ? cycleMembers.stream().sorted().collect(Collectors.joining(","))
                    : null;

            rows.add(new PackageQualityMetrics.Row(
                    pkg, ca, ce, instability, abstractness, distance, inCycle, cycleMembersStr));
        }
        return rows;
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
            // Single-node components are not cycles, because both callers leave self-dependencies
            // out of the graph.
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
}
