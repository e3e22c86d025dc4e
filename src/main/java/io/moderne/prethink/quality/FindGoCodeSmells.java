package io.moderne.prethink.quality;

import io.moderne.prethink.table.CodeSmells;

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
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects a subset of classic code smells in Go source and emits one row per
 * smell instance into {@link CodeSmells}.
 *
 * <p>The scanning phase fills an {@link Accumulator} with per-type and
 * per-method metrics; the report phase emits all rows once, on the first
 * visited tree. Data Class is intentionally excluded for Go.
 * <ul>
 *   <li>{@code GOD_STRUCT}: receiver type with at least
 *       {@value #GOD_STRUCT_METHOD_THRESHOLD} methods and a WMC (sum of the
 *       per-method cyclomatic complexity, see
 *       {@link #computeCyclomaticComplexity}) of at least
 *       {@value #GOD_STRUCT_WMC_THRESHOLD}. Methods without a resolvable
 *       receiver type are skipped.</li>
 *   <li>{@code FEATURE_ENVY}: method reads/calls more foreign than own
 *       members ({@code foreign >= }{@value #FEATURE_ENVY_FOREIGN_MIN}
 *       <em>and</em> {@code foreign > 2 * own}).</li>
 *   <li>{@code LARGE_INTERFACE}: interface declares more than
 *       {@value #LARGE_INTERFACE_METHOD_THRESHOLD} methods.</li>
 *   <li>{@code LONG_FUNCTION}: function whose printed source is more than
 *       {@value #LONG_FUNCTION_LINE_THRESHOLD} lines.</li>
 * </ul></p>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoCodeSmells extends ScanningRecipe<FindGoCodeSmells.Accumulator> {

    /**
     * Lombok leaves transient fields out of the generated equals and hashCode.
     */
    transient CodeSmells codeSmells = new CodeSmells(this);

    String displayName = "Find Go code smells";

    String description = "Detect God Struct, Feature Envy, Large Interface, and Long Function code smells in Go. Data Class is intentionally excluded (idiomatic in Go).";

    // Thresholds.
    private static final int GOD_STRUCT_WMC_THRESHOLD     = 47;
    /**
     * The method count and WMC floors are inclusive (>=). The interface and line thresholds are
     * exclusive (>), so an interface with exactly 5 methods or a 50-line function is not reported.
     */
    private static final int GOD_STRUCT_METHOD_THRESHOLD  = 10;
    private static final int FEATURE_ENVY_FOREIGN_MIN     = 5;
    private static final int LARGE_INTERFACE_METHOD_THRESHOLD = 5;
    private static final int LONG_FUNCTION_LINE_THRESHOLD = 50;

    // ---- Accumulator ----------------------------------------------------

    /**
     * Accumulator shared across the scan and report phases.
     */
    @Value
    public static class Accumulator {
        /** type fqn -> source file path of the first declaration or method seen for that type. */
        Map<String, String> typeSources;
        /** type fqn -> sum of cyclomatic complexity across all methods of the type. */
        Map<String, Integer> typeWmc;
        /** type fqn -> total method count (for the GOD_STRUCT method floor). */
        Map<String, Integer> typeMethodCounts;
        /** interface fqn -> true if it is declared as an interface type. */
        Map<String, Boolean> typeIsInterface;
        /** interface fqn -> method count of the interface body. */
        Map<String, Integer> typeInterfaceMethodCount;

        /** Per-method access counts filled during the scan walk. */
        Map<JavaType.Method, Integer> methodForeignAccess;
        Map<JavaType.Method, Integer> methodOwnAccess;
        /** Map back from method type to its receiver type (for emission). */
        Map<JavaType.Method, String> methodOwnerType;
        /** Map back from method type to its source path (for emission). */
        Map<JavaType.Method, String> methodSourcePath;
        /** Map back from method type to its simple name (for emission). */
        Map<JavaType.Method, String> methodName;

        @NonFinal
        boolean emitted;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Argument order must follow the Accumulator field declaration order, because the Lombok
        // constructor takes fields in that order.
        return new Accumulator(
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>(), false
        );
    }

    // ---- Scan ----------------------------------------------------------

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            private @Nullable String currentReceiverFqn;
            private JavaType.@Nullable Method currentMethod;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Only Go compilation units are scanned; other source files produce no metrics.
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                if (tree instanceof Go.TypeDecl) {
                    Go.TypeDecl typeDecl = (Go.TypeDecl) tree;
                    JavaType.FullyQualified fq = TypeUtils.asFullyQualified(typeDecl.getName().getType());
                    if (fq != null) {
                        String fqn = fq.getFullyQualifiedName();
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        // The first file seen wins. If a type's declaration and its methods live
                        // in different files, the reported path depends on visit order.
                        acc.getTypeSources().putIfAbsent(fqn, sourcePath);
                        if (typeDecl.getDefinition() instanceof Go.InterfaceType) {
                            Go.InterfaceType it = (Go.InterfaceType) typeDecl.getDefinition();
                            acc.getTypeIsInterface().put(fqn, true);
                            // Each statement of the interface body counts as one method.
                            int interfaceMethods = it.getBody().getStatements().size();
                            acc.getTypeInterfaceMethodCount().put(fqn, interfaceMethods);
                        }
                    }
                }
                return tree;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods without a resolved type or without a body are skipped entirely: no
                // LONG_FUNCTION row, no GOD_STRUCT counts, no FEATURE_ENVY tracking.
                if (method.getMethodType() == null || method.getBody() == null) {
                    return method;
                }
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // LONG_FUNCTION: count the lines of the function's printed source.
                int lineCount = countLines(method.printTrimmed(getCursor()));
                if (lineCount > LONG_FUNCTION_LINE_THRESHOLD) {
                    // When the declaring type does not resolve, the row is still emitted, with an
                    // empty class name.
                    String className = "";
                    JavaType.FullyQualified decl = TypeUtils.asFullyQualified(method.getMethodType().getDeclaringType());
                    if (decl != null) {
                        className = decl.getFullyQualifiedName();
                    }
                    codeSmells.insertRow(ctx, new CodeSmells.Row(
                            sourcePath,
                            className,
                            method.getSimpleName(),
                            "LONG_FUNCTION",
                            lineCount > 150 ? "CRITICAL" :
                                    lineCount > 100 ? "HIGH" : "MEDIUM",
                            String.format("lines=%d (threshold %d)", lineCount, LONG_FUNCTION_LINE_THRESHOLD)
                    ));
                }

                // GOD_STRUCT bookkeeping: include the method in its receiver
                // type's count. Methods without a resolvable receiver type
                // are skipped.
                JavaType.FullyQualified receiver = TypeUtils.asFullyQualified(method.getMethodType().getDeclaringType());
                // Returning here also skips the body walk, so these methods get no FEATURE_ENVY
                // counts either.
                if (receiver == null) {
                    return method;
                }
                String fqn = receiver.getFullyQualifiedName();
                acc.getTypeSources().putIfAbsent(fqn, sourcePath);
                acc.getTypeMethodCounts().merge(fqn, 1, Integer::sum);
                // GOD_STRUCT: sum per-method cyclomatic complexity; compared
                // to GOD_STRUCT_WMC_THRESHOLD in the report visitor.
                int cc = computeCyclomaticComplexity(method);
                acc.getTypeWmc().merge(fqn, cc, Integer::sum);

                // FEATURE_ENVY bookkeeping: remember the method's owner, path
                // and name, and track the current method for the visit*
                // methods below.
                acc.getMethodOwnerType().put(method.getMethodType(), fqn);
                acc.getMethodSourcePath().put(method.getMethodType(), sourcePath);
                acc.getMethodName().put(method.getMethodType(), method.getSimpleName());

                // Save the enclosing receiver and method so that nesting does not leave a stale
                // context behind.
                String previousReceiver = currentReceiverFqn;
                JavaType.Method previousMethod = currentMethod;
                currentReceiverFqn = fqn;
                currentMethod = method.getMethodType();
                try {
                    // Accesses inside a nested method declaration are counted for the innermost
                    // method. The finally block restores the outer method's context even if the
                    // visit throws.
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    currentReceiverFqn = previousReceiver;
                    currentMethod = previousMethod;
                }
            }

            // FEATURE_ENVY: record one access per visited field reference
            // inside the current method. A selector's name is recorded here and
            // not visited again, so c.name counts once.
            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fa, ExecutionContext ctx) {
                recordAccess(fa.getName().getFieldType());
                visit(fa.getTarget(), ctx);
                return fa;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier id, ExecutionContext ctx) {
                recordAccess(id.getFieldType());
                return id;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                if (currentMethod != null && inv.getMethodType() != null) {
                    JavaType.FullyQualified calleeOwner =
                            TypeUtils.asFullyQualified(inv.getMethodType().getDeclaringType());
                    if (calleeOwner != null) {
                        // currentReceiverFqn is set together with currentMethod, so it is non-null
                        // here.
                        if (calleeOwner.getFullyQualifiedName().equals(currentReceiverFqn)) {
                            acc.getMethodOwnAccess().merge(currentMethod, 1, Integer::sum);
                        } else {
                            acc.getMethodForeignAccess().merge(currentMethod, 1, Integer::sum);
                        }
                    }
                }
                return super.visitMethodInvocation(inv, ctx);
            }

            private void recordAccess(JavaType.@Nullable Variable fieldType) {
                // References outside any method declaration, such as package-level code, are
                // ignored.
                if (currentMethod == null || fieldType == null) {
                    return;
                }
                JavaType.FullyQualified owner = TypeUtils.asFullyQualified(fieldType.getOwner());
                if (owner == null) {
                    return;
                }
                if (owner.getFullyQualifiedName().equals(currentReceiverFqn)) {
                    acc.getMethodOwnAccess().merge(currentMethod, 1, Integer::sum);
                } else {
                    acc.getMethodForeignAccess().merge(currentMethod, 1, Integer::sum);
                }
            }
        };
    }

    // ---- Report ----------------------------------------------------------

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                // preVisit runs for every node and a visitor is made for each file, so the flag is
                // the accumulator's: emission happens once per run, on the first Go tree reached.
                // All rows come from the accumulator, not from the tree being visited.
                if (!acc.isEmitted()) {
                    acc.emitted = true;
                    emitAllRows(ctx);
                }
                return tree;
            }

            private void emitAllRows(ExecutionContext ctx) {
                // GOD_STRUCT: iterate receiver types
                for (Map.Entry<String, Integer> entry : acc.getTypeMethodCounts().entrySet()) {
                    String fqn = entry.getKey();
                    int methodCount = entry.getValue();
                    int wmc = acc.getTypeWmc().getOrDefault(fqn, 0);
                    // Both floors must be met. For example, 10 methods with WMC 46 produce no row.
                    if (methodCount >= GOD_STRUCT_METHOD_THRESHOLD) {
                        if (wmc >= GOD_STRUCT_WMC_THRESHOLD) {
                            // Bands: 47-99 MEDIUM, 100-200 HIGH, above 200 CRITICAL. Exactly 200
                            // is still HIGH.
                            String severity = wmc > 200 ? "CRITICAL" :
                                              wmc >= 100 ? "HIGH" : "MEDIUM";
                            codeSmells.insertRow(ctx, new CodeSmells.Row(
                                    acc.getTypeSources().get(fqn),
                                    fqn,
                                    null,
                                    "GOD_STRUCT",
                                    severity,
                                    String.format("methods=%d, WMC=%d", methodCount, wmc)
                            ));
                        }
                    }
                }

                // LARGE_INTERFACE: iterate interface types
                for (Map.Entry<String, Integer> entry : acc.getTypeInterfaceMethodCount().entrySet()) {
                    String fqn = entry.getKey();
                    int methods = entry.getValue();
                    if (methods > LARGE_INTERFACE_METHOD_THRESHOLD) {
                        // Bands: 6-10 LOW, 11-15 MEDIUM, 16 and up HIGH.
                        String severity = methods > 15 ? "HIGH" :
                                          methods > 10 ? "MEDIUM" : "LOW";
                        codeSmells.insertRow(ctx, new CodeSmells.Row(
                                acc.getTypeSources().get(fqn),
                                fqn,
                                null,
                                "LARGE_INTERFACE",
                                severity,
                                String.format("methods=%d (threshold %d)", methods, LARGE_INTERFACE_METHOD_THRESHOLD)
                        ));
                    }
                }

                // FEATURE_ENVY: emit rows using the per-method accumulators
                // populated during the scan walk.
                Set<JavaType.Method> methodsWithForeignAccess = new HashSet<>(acc.getMethodForeignAccess().keySet());
                for (JavaType.Method method : methodsWithForeignAccess) {
                    int foreign = acc.getMethodForeignAccess().getOrDefault(method, 0);
                    int own = acc.getMethodOwnAccess().getOrDefault(method, 0);
                    // Both conditions must hold. For example, foreign=7 and own=3 is reported
                    // because 7 > 6, but own=4 is not because 7 > 8 fails.
                    if (foreign >= FEATURE_ENVY_FOREIGN_MIN && foreign > 2 * own) {
                        // Bands: 5-9 LOW, 10-14 MEDIUM, 15-30 HIGH, 31 and up CRITICAL.
                        String severity = foreign > 30 ? "CRITICAL" :
                                          foreign >= 15 ? "HIGH" :
                                          foreign >= 10 ? "MEDIUM" : "LOW";
                        codeSmells.insertRow(ctx, new CodeSmells.Row(
                                acc.getMethodSourcePath().get(method),
                                acc.getMethodOwnerType().get(method),
                                acc.getMethodName().get(method),
                                "FEATURE_ENVY",
                                severity,
                                String.format("foreign=%d, own=%d", foreign, own)
                        ));
                    }
                }
            }
        };
    }

    // ---- helpers --------------------------------------------------------

    private static int computeCyclomaticComplexity(J.MethodDeclaration method) {
        if (method.getBody() == null) return 1;
        // A one-element array serves as a mutable counter the anonymous visitor can update. The
        // base value 1 is a function with no branches.
        int[] cc = {1};
        new JavaIsoVisitor<int[]>() {
            @Override
            public J preVisit(J tree, int[] c) {
                // A select clause with a communication counts as one path. A clause with a null
                // comm, the default clause, adds nothing.
                if (tree instanceof Go.CommClause && ((Go.CommClause) tree).getComm() != null) {
                    c[0]++;
                }
                return tree;
            }

            @Override
            public J.If visitIf(J.If iff, int[] c) {
                c[0]++;
                return super.visitIf(iff, c);
            }

            @Override
            public J.ForLoop visitForLoop(J.ForLoop fl, int[] c) {
                c[0]++;
                return super.visitForLoop(fl, c);
            }

            @Override
            public J.ForEachLoop visitForEachLoop(J.ForEachLoop fel, int[] c) {
                c[0]++;
                return super.visitForEachLoop(fel, c);
            }

            @Override
            public J.Case visitCase(J.Case cz, int[] c) {
                // A `default` case adds nothing; only `case EXPR:` counts.
                boolean isDefault = cz.getExpressions().stream().anyMatch(e ->
                        e instanceof J.Identifier && "default".equals(((J.Identifier) e).getSimpleName()));
                if (!isDefault) {
                    c[0]++;
                }
                return super.visitCase(cz, c);
            }

            @Override
            public J.Binary visitBinary(J.Binary b, int[] c) {
                // Each && and || adds one path. For example, `if a && b || c` gives 1 + 1 (if) + 2
                // = 4.
                if (b.getOperator() == J.Binary.Type.And || b.getOperator() == J.Binary.Type.Or) {
                    c[0]++;
                }
                return super.visitBinary(b, c);
            }
        }.visit(method.getBody(), cc);
        return cc[0];
    }

    private static int countLines(String text) {
        // A non-empty text has newline count + 1 lines. For example, "a\nb" gives 2, and a
        // trailing newline adds one more.
        if (text.isEmpty()) return 0;
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') lines++;
        }
        return lines;
    }
}
