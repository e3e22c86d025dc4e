/*
 * Reports which external library classes each dependency contributes to the code, as rows in the
 * DependencyUsage data table. During scanning, the used types of every compilation unit carrying a
 * JavaSourceSet marker are matched against the marker's map of dependency coordinates to types,
 * and matches are counted per coordinate and class name in the shared Accumulator. After scanning,
 * generate walks the counts, writes one row per coordinate listing its most used classes, and
 * creates no source files.
 */
package io.moderne.prethink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.internal.TypesInUse;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DependencyUsage;

/**
 * Extracts usage metadata for dependencies by analyzing which types from
 * external libraries are actually used in the codebase.
 */
@Value
public class ExtractDependencyUsage extends ScanningRecipe<ExtractDependencyUsage.Accumulator> {

    /**
     * Accumulator collects gav -> class name -> usage count across all visited files.
     */
    public static class Accumulator {
        /**
         * Keyed by the dependency coordinate string, then by the class name from getClassName;
         * filled during scanning and only read in generate.
         */
        Map<String, Map<String, Integer>> gavToClassCounts = new HashMap<>();
    }

    transient DependencyUsage dependencyUsage = new DependencyUsage(this);

    @Getter
    String displayName = "Extract dependency usage patterns";

    @Getter
    String description = "Analyze the codebase to extract dependency usage patterns by examining " +
                        "which types from external libraries are actually used in the code.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Each run starts from a fresh, empty accumulator.
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                Optional<JavaSourceSet> sourceSetOpt = cu.getMarkers().findFirst(JavaSourceSet.class);
                if (!sourceSetOpt.isPresent()) {
                    // Without the marker there is no coordinate map, so the unit adds nothing and
                    // is returned unchanged.
                    return cu;
                }

                Map<String, List<JavaType.FullyQualified>> gavToTypes = sourceSetOpt.get().getGavToTypes();

                // Build reverse lookup: fully qualified type name -> gav
                Map<String, String> typeToGav = new HashMap<>();
                // The lookup is rebuilt for each unit from its own source set; if a type is listed
                // under two coordinates, the one iterated last wins.
                for (Map.Entry<String, List<JavaType.FullyQualified>> entry : gavToTypes.entrySet()) {
                    String gav = entry.getKey();
                    for (JavaType.FullyQualified type : entry.getValue()) {
                        typeToGav.put(type.getFullyQualifiedName(), gav);
                    }
                }

                // Find all types actually used in this file
                TypesInUse.FindTypesInUse findTypesInUse = new TypesInUse.FindTypesInUse();
                // Each type in the collected set adds one to its class's count for this file.
                findTypesInUse.visit(cu, 0);

                for (JavaType type : findTypesInUse.getTypes()) {
                    JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                    // Primitives and other types that are not fully qualified are skipped.
                    if (fq == null) {
                        continue;
                    }

                    String fqn = fq.getFullyQualifiedName();
                    // Skip java.* and sun.* types
                    if (fqn.startsWith("java.") || fqn.startsWith("sun.")) {
                        continue;
                    }

                    // Types with no coordinate entry are not counted.
                    String gav = typeToGav.get(fqn);
                    if (gav != null) {
                        // Counts are keyed by class name, so two types with the same class name
                        // under one coordinate share a single count.
                        acc.gavToClassCounts
                                .computeIfAbsent(gav, k -> new HashMap<>())
                                .merge(fq.getClassName(), 1, Integer::sum);
                    }
                }

                return cu;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(Accumulator acc, ExecutionContext ctx) {
        List<String> sortedGavs = new ArrayList<>(acc.gavToClassCounts.keySet());
        // Sorting the coordinates gives the rows a stable order regardless of HashMap iteration.
        Collections.sort(sortedGavs);

        // Orders by count, highest first, then by name: {Foo=3, Bar=3, Baz=5} becomes Baz, Bar,
        // Foo.
        Comparator<Map.Entry<String, Integer>> byCountDescThenName = Comparator
                .<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                .reversed()
                .thenComparing(Map.Entry::getKey);

        for (String gav : sortedGavs) {
            Map<String, Integer> classCounts = acc.gavToClassCounts.get(gav);
            // At most eight class names are kept, joined with commas.
            String commonClasses = classCounts.entrySet().stream()
                    .sorted(byCountDescThenName)
                    .limit(8)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.joining(", "));

            // An empty class list is stored as null rather than as an empty string.
            dependencyUsage.insertRow(ctx, new DependencyUsage.Row(
                    gav,
                    extractGroupId(gav),
                    null,
                    commonClasses.isEmpty() ? null : commonClasses,
                    1,
                    null
            ));
        }

        // The recipe only fills the data table, so it adds no files.
        return Collections.emptyList();
    }

    private static String extractGroupId(String gav) {
        // Takes the text before the first colon, so "org.example:lib:ver" gives "org.example".
        int colonIndex = gav.indexOf(':');
        if (colonIndex > 0) {
            return gav.substring(0, colonIndex);
        }
        // With no colon, or one at index 0, the whole string is returned.
        return gav;
    }

}
