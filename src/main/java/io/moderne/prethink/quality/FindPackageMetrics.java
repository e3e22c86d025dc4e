package io.moderne.prethink.quality;

import io.moderne.prethink.table.PackageQualityMetrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Per-package architectural metrics for Java, the counterpart of FindGoPackageMetrics.
 * A package depends on another when one of its files uses a type declared there; the graph,
 * coupling, abstractness and Tarjan cycle detection come from {@link PackageGraphMetrics}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindPackageMetrics extends ScanningRecipe<FindPackageMetrics.Accumulator> {
    transient PackageQualityMetrics packageQualityMetrics = new PackageQualityMetrics(this);

    String displayName = "Find package quality metrics";

    String description = "Per-package architectural metrics for Java: afferent/efferent coupling, instability, " +
            "abstractness (interfaces and abstract classes over all types), distance from main sequence, and cycle detection.";

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator(new HashSet<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), false);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // JS, Python, C# and Go units are Java source files too, but without Java packages.
                return sourceFile instanceof J.CompilationUnit;
            }

            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // The default package has no name to report, and no named package can use its
                // types, so its files are left out.
                if (cu.getPackageDeclaration() == null) {
                    return cu;
                }
                String pkg = cu.getPackageDeclaration().getPackageName();
                acc.getPackages().add(pkg);
                // Several files of one package add to shared entries instead of resetting them.
                Set<String> deps = acc.getEfferentDeps().computeIfAbsent(pkg, k -> new HashSet<>());
                acc.getAbstractTypeCount().putIfAbsent(pkg, 0);
                acc.getTotalTypeCount().putIfAbsent(pkg, 0);

                // Types used through imports, fully qualified names or same-file references
                // alike; only packages of this repository are kept later.
                for (JavaType type : cu.getTypesInUse().getTypesInUse()) {
                    JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                    // Leaving the own package out keeps self-loops out of the graph, so any cycle
                    // spans at least two packages.
                    if (fq != null && !fq.getPackageName().equals(pkg)) {
                        deps.add(fq.getPackageName());
                    }
                }
                return super.visitCompilationUnit(cu, ctx);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.CompilationUnit cu = getCursor().firstEnclosingOrThrow(J.CompilationUnit.class);
                if (cu.getPackageDeclaration() != null) {
                    // Nested types count as types of the package too.
                    String pkg = cu.getPackageDeclaration().getPackageName();
                    acc.getTotalTypeCount().merge(pkg, 1, Integer::sum);
                    if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Interface ||
                        classDecl.hasModifier(J.Modifier.Type.Abstract)) {
                        acc.getAbstractTypeCount().merge(pkg, 1, Integer::sum);
                    }
                }
                return super.visitClassDeclaration(classDecl, ctx);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // Rows are emitted once, on the first source file visited, from the complete
                // accumulator.
                if (!acc.isEmitted() && tree instanceof SourceFile) {
                    acc.emitted = true;
                    for (PackageQualityMetrics.Row row : PackageGraphMetrics.rows(acc.getPackages(),
                            acc.getEfferentDeps(), acc.getAbstractTypeCount(), acc.getTotalTypeCount())) {
                        packageQualityMetrics.insertRow(ctx, row);
                    }
                }
                return tree;
            }
        };
    }

    @Value
    public static class Accumulator {
        Set<String> packages;
        Map<String, Set<String>> efferentDeps;
        Map<String, Integer> abstractTypeCount;
        Map<String, Integer> totalTypeCount;

        @NonFinal
        boolean emitted;
    }
}
