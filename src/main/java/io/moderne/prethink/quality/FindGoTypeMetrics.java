/*
 * Computes per-type quality metrics for Go code in two phases that share one Accumulator keyed by
 * fully qualified type name. The scan phase records struct fields from type declarations, and for
 * every method whose declaring type resolves, it records line counts, cyclomatic complexity,
 * Halstead volume, touched variables, same-type calls and calls into other types. A method may be
 * scanned before, or in a different file from, its type declaration, so both entry points create
 * any missing map entries. The edit phase writes all rows once, from the first accepted tree, and
 * leaves every tree unchanged.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.table.ClassQualityMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Value
public class FindGoTypeMetrics extends ScanningRecipe<FindGoTypeMetrics.Accumulator> {
    /**
     * Data table that emitAllRows fills with one row per reported type.
     */
    transient ClassQualityMetrics classQualityMetrics = new ClassQualityMetrics(this);

    String displayName = "Find Go type quality metrics";

    String description = "Compute per-struct code quality metrics for Go including WMC, LCOM4, TCC, CBO, and maintainability index. " +
               "Aggregates methods with the same receiver type across files.";

    /**
     * State shared across every scanned file. Each map is keyed by fully qualified type name, and
     * recordTypeDecl or visitMethodDeclaration creates the entries together, so the chained get()
     * calls in the scanner find values for any receiver it tracks.
     */
    @Value
    public static class Accumulator {
        // Type tracking
        Map<String, String> typeSources;                                           // FQN -> source path
        Map<String, Set<JavaType.Variable>> typeFields;                            // FQN -> struct field variables
        /**
         * The inner map's keys are the registered methods of a type. Their key set becomes the
         * node list for LCOM4 and TCC, so a method that touches nothing still takes part.
         */
        Map<String, Map<JavaType.Method, Set<JavaType.Variable>>> methodFieldAccess;  // FQN -> method -> accessed fields
        Map<String, Map<JavaType.Method, Set<JavaType.Method>>> methodMethodCalls;    // FQN -> method -> called methods (same type)
        Map<String, Set<String>> typeExternalRefs;                                 // FQN -> external type FQNs referenced
        /**
         * Printed lines of the type declaration plus every method body, summed across files.
         */
        Map<String, Integer> typeLineCounts;                                       // FQN -> LOC
        Map<String, Integer> typeMethodCounts;                                     // FQN -> number of methods
        Map<String, Integer> typeFieldCounts;                                      // FQN -> number of fields
        /**
         * Each method adds at least 1, because complexity starts at 1.
         */
        Map<String, Integer> typeWmc;                                              // FQN -> WMC (sum of method complexities)
        Map<String, Double> typeTotalHalsteadVolume;                               // FQN -> sum of Halstead volumes
        Map<String, Boolean> typeIsInterface;                                      // FQN -> is interface
        /**
         * Mutable so that the edit-phase visitor can flip it exactly once.
         */
        @NonFinal
        boolean emitted;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // The arguments follow the field declaration order of the all-args constructor: eleven
        // empty maps, then emitted = false.
        return new Accumulator(
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                new HashMap<>(),
                false
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(FindGoTypeMetrics.Accumulator acc) {
        // The current-method fields below belong to this visitor instance and are set only while a
        // method declaration's body is being traversed.
        return new JavaIsoVisitor<>() {
            /**
             * Track if we're currently inside a method of a struct type.
             * Set on method declarations, restored after visiting the method.
             */
            private @Nullable String currentReceiverFqn;
            // Paired with currentReceiverFqn. Both are non-null only inside a tracked method, and
            // the identifier, field-access and invocation handlers test for this.
            private JavaType.@Nullable Method currentMethod;

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Non-Go sources are never scanned, so only Go types reach the accumulator.
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                // preVisit runs on every node, so a type declaration at any depth is recorded, and
                // traversal then continues into its children as usual.
                if (tree instanceof Go.TypeDecl) {
                    recordTypeDecl((Go.TypeDecl) tree);
                }
                return tree;
            }

            private void recordTypeDecl(Go.TypeDecl typeDecl) {
                // A declaration whose name has no resolved fully qualified type is ignored
                // entirely.
                JavaType.@Nullable FullyQualified fq = TypeUtils.asFullyQualified(typeDecl.getName().getType());
                if (fq == null) {
                    return;
                }
                String fqn = fq.getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // The file holding the type declaration is kept, even when a file with one of its
                // methods was scanned first. Every map gets an entry here so that later get() calls
                // on this name find a value.
                acc.getTypeSources().put(fqn, sourcePath);
                acc.getTypeFields().putIfAbsent(fqn, new HashSet<>());
                acc.getMethodFieldAccess().putIfAbsent(fqn, new HashMap<>());
                acc.getMethodMethodCalls().putIfAbsent(fqn, new HashMap<>());
                acc.getTypeExternalRefs().putIfAbsent(fqn, new HashSet<>());

                // Count lines of the type declaration
                acc.getTypeLineCounts().merge(fqn, countLines(typeDecl.printTrimmed(getCursor())), Integer::sum);
                // putIfAbsent keeps counts that methods scanned earlier may already have added.
                acc.getTypeMethodCounts().putIfAbsent(fqn, 0);
                acc.getTypeFieldCounts().putIfAbsent(fqn, 0);
                acc.getTypeWmc().putIfAbsent(fqn, 0);
                acc.getTypeTotalHalsteadVolume().putIfAbsent(fqn, 0.0);
                acc.getTypeIsInterface().putIfAbsent(fqn, typeDecl.getDefinition() instanceof Go.InterfaceType);

                // Collect fields if this is a struct
                if (typeDecl.getDefinition() instanceof Go.StructType) {
                    // Only struct definitions contribute fields; other definitions leave the field
                    // set empty.
                    Go.StructType structType = (Go.StructType) typeDecl.getDefinition();
                    collectStructFields(fqn, structType);
                }
            }

            // Walks the struct body with a throwaway visitor. Each named variable with a resolved
            // variable type goes into the shared field set and bumps the count. The count is
            // merged, so it grows if declarations of the same name are visited more than once.
            private void collectStructFields(String fqn, Go.StructType structType) {
                Set<JavaType.Variable> fields = acc.getTypeFields().get(fqn);
                // A one-element array lets the anonymous visitor update the count from inside its
                // method.
                int[] fieldCount = {0};

                // Use a helper visitor to collect field declarations in the struct body
                new JavaIsoVisitor<Integer>() {
                    @Override
                    public J.VariableDeclarations.NamedVariable visitVariable(
                            J.VariableDeclarations.NamedVariable variable, Integer p) {
                        // Get the field type from the variable
                        JavaType.Variable vt = variable.getVariableType();
                        if (vt != null) {
                            fields.add(vt);
                            fieldCount[0]++;
                        }
                        return variable;
                    }
                }.visit(structType.getBody(), 0);

                acc.getTypeFieldCounts().merge(fqn, fieldCount[0], Integer::sum);
            }

            // Skips declarations that have no method type or no body. Functions whose declaring
            // type does not resolve to a fully qualified type are also skipped, so only methods
            // with a resolved receiver are measured.
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                JavaType.@Nullable Method methodType = method.getMethodType();
                if (methodType == null || method.getBody() == null) {
                    return method;
                }

                JavaType.@Nullable FullyQualified receiver = TypeUtils.asFullyQualified(methodType.getDeclaringType());
                if (receiver == null) {
                    return method;
                }

                String fqn = receiver.getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // putIfAbsent here, but put in recordTypeDecl, so the declaring file's path
                // replaces a method file's path whichever file is scanned first.
                acc.getTypeSources().putIfAbsent(fqn, sourcePath);
                acc.getTypeFields().putIfAbsent(fqn, new HashSet<>());
                acc.getMethodFieldAccess().putIfAbsent(fqn, new HashMap<>());
                acc.getMethodMethodCalls().putIfAbsent(fqn, new HashMap<>());
                acc.getTypeExternalRefs().putIfAbsent(fqn, new HashSet<>());
                acc.getTypeMethodCounts().putIfAbsent(fqn, 0);
                acc.getTypeFieldCounts().putIfAbsent(fqn, 0);
                acc.getTypeWmc().putIfAbsent(fqn, 0);
                acc.getTypeTotalHalsteadVolume().putIfAbsent(fqn, 0.0);
                // Defaults to false when a method is seen before its type declaration.
                acc.getTypeIsInterface().putIfAbsent(fqn, false);

                // Count this method
                acc.getTypeMethodCounts().merge(fqn, 1, Integer::sum);
                // Registering the method now, even with empty sets, makes it a node in LCOM4 and a
                // member of TCC pairs even if it touches no field.
                acc.getMethodFieldAccess().get(fqn).putIfAbsent(methodType, new HashSet<>());
                acc.getMethodMethodCalls().get(fqn).putIfAbsent(methodType, new HashSet<>());

                // Count lines for this method
                acc.getTypeLineCounts().merge(fqn, countLines(method.printTrimmed(getCursor())), Integer::sum);

                // Compute cyclomatic complexity
                int complexity = computeCyclomaticComplexity(method);
                // Adds this method's decision count. For example, a body with one if whose
                // condition is a && b adds 3.
                acc.getTypeWmc().merge(fqn, complexity, Integer::sum);

                // Compute Halstead volume
                double volume = computeHalsteadVolume(method);
                acc.getTypeTotalHalsteadVolume().merge(fqn, volume, Double::sum);

                // Save previous state before entering the method
                String previousFqn = currentReceiverFqn;
                // Saving and restoring the context keeps the outer method's context intact when a
                // nested method declaration finishes, instead of leaving it cleared or
                // overwritten.
                JavaType.Method previousMethod = currentMethod;

                currentReceiverFqn = fqn;
                currentMethod = methodType;

                // The finally block restores the context even when traversal throws.
                try {
                    // Use super.visit to traverse the tree normally
                    return super.visitMethodDeclaration(method, ctx);
                } finally {
                    // Restore previous state
                    currentReceiverFqn = previousFqn;
                    currentMethod = previousMethod;
                }
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier ident, ExecutionContext ctx) {
                // Every variable used is recorded: the struct may be declared in a file scanned
                // later, so emitAllRows keeps only the receiver struct's fields. Locals,
                // parameters and other types' fields drop out there.
                if (currentReceiverFqn != null && currentMethod != null) {
                    JavaType.@Nullable Variable fieldType = ident.getFieldType();
                    if (fieldType != null) {
                        // A set, so repeated uses of the same variable within one method are
                        // stored once.
                        acc.getMethodFieldAccess().get(currentReceiverFqn).get(currentMethod).add(fieldType);
                    }
                }
                return ident;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                if (currentReceiverFqn != null && currentMethod != null) {
                    // The field's type comes from the selected name. For example, in s.count the
                    // type is taken from count.
                    JavaType.Variable fieldType = fieldAccess.getName().getFieldType();
                    // As in visitIdentifier, emitAllRows keeps only the receiver struct's fields
                    if (fieldType != null) {
                        acc.getMethodFieldAccess().get(currentReceiverFqn).get(currentMethod).add(fieldType);
                    }
                }

                // Continue visiting (but the Identifier inside may also add the field - use set to dedupe)
                return super.visitFieldAccess(fieldAccess, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, ExecutionContext ctx) {
                // Calls are classified by the declaring type of the callee. A method on the
                // receiver's own type becomes a call edge for LCOM4. Any other resolved type's
                // name is added once to the external set, whose size is reported as CBO.
                if (currentReceiverFqn != null && currentMethod != null) {
                    JavaType.Method callee = invocation.getMethodType();
                    if (callee != null) {
                        JavaType.@Nullable FullyQualified calleeDecl = TypeUtils.asFullyQualified(callee.getDeclaringType());
                        if (calleeDecl != null) {
                            String calleeFqn = calleeDecl.getFullyQualifiedName();
                            if (calleeFqn.equals(currentReceiverFqn)) {
                                // Same-type method call
                                acc.getMethodMethodCalls().get(currentReceiverFqn).get(currentMethod).add(callee);
                            } else {
                                // External type reference
                                acc.getTypeExternalRefs().get(currentReceiverFqn).add(calleeFqn);
                            }
                        }
                    }
                    // Continue visiting for nested method calls and identifiers
                    return super.visitMethodInvocation(invocation, ctx);
                }
                // Calls outside tracked methods are not recorded, but their children are still
                // visited.
                return super.visitMethodInvocation(invocation, ctx);
            }
        };
    }

    /**
     * Edit phase: it only emits data-table rows, and every tree is returned unchanged.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(FindGoTypeMetrics.Accumulator acc) {
        return new JavaIsoVisitor<>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                // Every row comes from the accumulator, so they are written once, on the first tree
                // of the edit phase, not once per file: the flag is the accumulator's, as a visitor
                // is made for each file.
                if (!acc.isEmitted()) {
                    // The flag is set before the rows are written, so later trees skip emission.
                    acc.emitted = true;
                    emitAllRows(ctx);
                }
                return tree;
            }

            private void emitAllRows(ExecutionContext ctx) {
                // Every recorded type has a typeSources entry, so this loop sees every type from
                // either scan path.
                for (Map.Entry<String, String> entry : acc.getTypeSources().entrySet()) {
                    String fqn = entry.getKey();

                    // Skip interfaces
                    if (Boolean.TRUE.equals(acc.getTypeIsInterface().get(fqn))) {
                        // Interfaces are excluded, but only when typeIsInterface holds true for
                        // the name.
                        continue;
                    }

                    int methodCount = acc.getTypeMethodCounts().getOrDefault(fqn, 0);
                    // Skip types with fewer than two methods
                    if (methodCount < 2) {
                        // This also guarantees that methodCount is at least 2 for the divisions
                        // below.
                        continue;
                    }

                    String sourcePath = entry.getValue();
                    int lineCount = acc.getTypeLineCounts().getOrDefault(fqn, 0);
                    int fieldCount = acc.getTypeFieldCounts().getOrDefault(fqn, 0);
                    int wmc = acc.getTypeWmc().getOrDefault(fqn, 0);

                    // Get method data for LCOM4 and TCC
                    Map<JavaType.Method, Set<JavaType.Variable>> fieldAccess = acc.getMethodFieldAccess()
                            .getOrDefault(fqn, Collections.emptyMap());
                    Map<JavaType.Method, Set<JavaType.Method>> methodCalls = acc.getMethodMethodCalls()
                            .getOrDefault(fqn, Collections.emptyMap());
                    // Every struct field is known by now, whichever file declared it
                    Set<JavaType.Variable> fields = acc.getTypeFields().getOrDefault(fqn, Collections.emptySet());
                    // Narrows each method's recorded variables in place to the struct's fields.
                    // For example, a method that used {count, i} on a struct with fields {count,
                    // name} keeps {count}. This change is made to the accumulator itself.
                    fieldAccess.values().forEach(accessed -> accessed.retainAll(fields));

                    // Compute LCOM4 (connected components in method-field-call bipartite graph)
                    int lcom4 = computeLcom4(new ArrayList<>(fieldAccess.keySet()), fieldAccess, methodCalls);

                    // Compute TCC
                    double tcc = computeTcc(new ArrayList<>(fieldAccess.keySet()), fieldAccess);

                    // CBO - external type references
                    int cbo = acc.getTypeExternalRefs().getOrDefault(fqn, Collections.emptySet()).size();

                    // Compute maintainability index
                    double totalHalsteadVolume = acc.getTypeTotalHalsteadVolume().getOrDefault(fqn, 0.0);
                    // Per-method averages feed the index. For example, a total volume of 40 over 2
                    // methods gives 20.
                    double avgHalsteadVolume = totalHalsteadVolume / methodCount;
                    double avgCC = (double) wmc / methodCount;
                    double avgLOC = (double) lineCount / methodCount;
                    double maintainabilityIndex = computeMaintainabilityIndex(avgHalsteadVolume, avgCC, avgLOC);

                    // One row per qualifying type, in the iteration order of the HashMap.
                    classQualityMetrics.insertRow(ctx, new ClassQualityMetrics.Row(
                            sourcePath, fqn, lineCount, methodCount, fieldCount,
                            wmc, lcom4, tcc, cbo, maintainabilityIndex));
                }
            }
        };
    }

    /**
     * Starts at 1 and adds one for each if, for, for-each and while, each non-default case arm,
     * each && or ||, and each select clause that carries a communication.
     */
    private static int computeCyclomaticComplexity(J.MethodDeclaration method) {
        if (method.getBody() == null) {
            return 1;
        }
        int[] cc = {1};
        new JavaIsoVisitor<int[]>() {
            @Override
            public J preVisit(J tree, int[] c) {
                // Select clauses are counted only when getComm() is non-null.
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
            public J.WhileLoop visitWhileLoop(J.WhileLoop wl, int[] c) {
                c[0]++;
                return super.visitWhileLoop(wl, c);
            }

            @Override
            public J.Case visitCase(J.Case cz, int[] c) {
                // Count each non-default case arm as a decision point
                boolean isDefault = cz.getExpressions().stream().anyMatch(e -> e instanceof J.Identifier && "default".equals(((J.Identifier) e).getSimpleName()));
                // An arm is treated as default when any of its expressions is an identifier
                // spelled default.
                if (!isDefault) {
                    c[0]++;
                }
                return super.visitCase(cz, c);
            }

            @Override
            public J.Binary visitBinary(J.Binary b, int[] c) {
                // Short-circuit operators add paths; other binary operators do not.
                if (b.getOperator() == J.Binary.Type.And || b.getOperator() == J.Binary.Type.Or) {
                    c[0]++;
                }
                return super.visitBinary(b, c);
            }
        }.visit(method.getBody(), cc);
        return cc[0];
    }

    /**
     * Halstead volume equals total occurrences times log2 of the number of distinct operators plus
     * operands. For example, return a + 1 has the operators {return, Addition} and the operands
     * {a, 1}, so n = 4, total = 4, and the volume is 4 × 2 = 8.
     */
    private static double computeHalsteadVolume(J.MethodDeclaration method) {
        if (method.getBody() == null) {
            return 0.0;
        }
        Set<String> ops = new HashSet<>();
        Set<String> operands = new HashSet<>();
        int[] totalOps = {0};
        int[] totalOperands = {0};

        new JavaIsoVisitor<int[]>() {
            @Override
            public J.Binary visitBinary(J.Binary b, int[] c) {
                // Keyed by enum name, so every use of the same operator kind counts once toward
                // the distinct total.
                ops.add(b.getOperator().name());
                totalOps[0]++;
                return super.visitBinary(b, c);
            }

            @Override
            public J.Unary visitUnary(J.Unary u, int[] c) {
                ops.add(u.getOperator().name());
                totalOps[0]++;
                return super.visitUnary(u, c);
            }

            @Override
            public J.Assignment visitAssignment(J.Assignment a, int[] c) {
                ops.add("=");
                totalOps[0]++;
                return super.visitAssignment(a, c);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation m, int[] c) {
                // Calls are keyed by simple name, so same-named callees on different types share
                // one operator. The name identifier, visited by super, is also counted as an
                // operand.
                ops.add("call:" + m.getSimpleName());
                totalOps[0]++;
                return super.visitMethodInvocation(m, c);
            }

            @Override
            public J.Return visitReturn(J.Return r, int[] c) {
                ops.add("return");
                totalOps[0]++;
                return super.visitReturn(r, c);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier i, int[] c) {
                operands.add(i.getSimpleName());
                totalOperands[0]++;
                return super.visitIdentifier(i, c);
            }

            @Override
            public J.Literal visitLiteral(J.Literal l, int[] c) {
                // The source text is preferred; the printed value is used only when no source text
                // exists.
                String v = l.getValueSource() != null ? l.getValueSource() : String.valueOf(l.getValue());
                operands.add(v);
                totalOperands[0]++;
                return super.visitLiteral(l, c);
            }
        }.visit(method.getBody(), new int[0]);

        int n = ops.size() + operands.size();
        int total = totalOps[0] + totalOperands[0];
        // With n = 1 the log is 0, and with n = 0 the product is undefined, so both cases return
        // 0.
        if (n <= 1) {
            return 0.0;
        }
        // Change of base gives log2(n).
        return total * (Math.log(n) / Math.log(2));
    }

    /**
     * Counts connected components, where methods are nodes and edges join methods that share a
     * struct field or where one calls the other. For example, if A and B share x and C touches
     * only y with no calls, the result is 2.
     */
    private static int computeLcom4(List<JavaType.Method> methods,
                                     Map<JavaType.Method, Set<JavaType.Variable>> fieldAccess,
                                     Map<JavaType.Method, Set<JavaType.Method>> methodCalls) {
        int n = methods.size();
        // With zero or one method, the type counts as a single component.
        if (n <= 1) {
            return 1;
        }

        // Union-Find structure
        int[] parent = new int[n];
        int[] rank = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }

        // Union methods that share field accesses
        for (int i = 0; i < n; i++) {
            Set<JavaType.Variable> fi = fieldAccess.getOrDefault(methods.get(i), Collections.emptySet());
            for (int j = i + 1; j < n; j++) {
                Set<JavaType.Variable> fj = fieldAccess.getOrDefault(methods.get(j), Collections.emptySet());
                // A single shared field is enough to join two methods.
                if (!Collections.disjoint(fi, fj)) {
                    union(parent, rank, i, j);
                }
            }
        }

        // Union methods that call each other (same type)
        for (int i = 0; i < n; i++) {
            Set<JavaType.Method> calls = methodCalls.getOrDefault(methods.get(i), Collections.emptySet());
            for (int j = 0; j < n; j++) {
                JavaType.Method target = methods.get(j);
                // Edges are undirected through union, so a call in either direction joins the
                // pair.
                if (i != j && calls.stream().anyMatch(c -> TypeUtils.isOfType(c, target))) {
                    union(parent, rank, i, j);
                }
            }
        }

        // Count distinct roots
        Set<Integer> roots = new HashSet<>();
        for (int i = 0; i < n; i++) {
            roots.add(find(parent, i));
        }
        return roots.size();
    }

    /**
     * Path halving: each visited node is relinked to its grandparent, which shortens later finds.
     */
    private static int find(int[] parent, int x) {
        while (parent[x] != x) {
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    /**
     * Union by rank. On a tie, b's root goes under a's root, and a's rank grows by one.
     */
    private static void union(int[] parent, int[] rank, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra == rb) {
            return;
        }
        if (rank[ra] < rank[rb]) {
            parent[ra] = rb;
        } else if (rank[ra] > rank[rb]) {
            parent[rb] = ra;
        } else {
            parent[rb] = ra;
            rank[ra]++;
        }
    }

    /**
     * Fraction of method pairs that share at least one field; calls are ignored here. For example,
     * with 3 methods there are 3 pairs, and if only A and B share a field, the result is 1/3.
     */
    private static double computeTcc(List<JavaType.Method> methods,
                                      Map<JavaType.Method, Set<JavaType.Variable>> fieldAccess) {
        int m = methods.size();
        if (m <= 1) {
            return 1.0;
        }
        // Number of unordered pairs: m(m−1)/2.
        int np = m * (m - 1) / 2;
        int ndc = 0;
        for (int i = 0; i < m; i++) {
            Set<JavaType.Variable> fi = fieldAccess.getOrDefault(methods.get(i), Collections.emptySet());
            for (int j = i + 1; j < m; j++) {
                Set<JavaType.Variable> fj = fieldAccess.getOrDefault(methods.get(j), Collections.emptySet());
                if (!Collections.disjoint(fi, fj)) {
                    ndc++;
                }
            }
        }
        return (double) ndc / np;
    }

    /**
     * Applies 171 − 5.2·ln V − 0.23·CC − 16.2·ln LOC, rescales it by 100/171, and clamps it to
     * 0–100. For example, V = 1, CC = 1 and LOC = 1 give 170.77 × 100 / 171 ≈ 99.87.
     */
    private static double computeMaintainabilityIndex(double avgHalsteadVolume, double avgCC, double avgLOC) {
        // A floor of 1 keeps both logarithms at zero or above, since ln(0) would be negative
        // infinity.
        double hv = Math.max(1, avgHalsteadVolume);
        double loc = Math.max(1, avgLOC);
        double mi = (171 - 5.2 * Math.log(hv) - 0.23 * avgCC - 16.2 * Math.log(loc)) * 100 / 171;
        return Math.max(0, Math.min(100, mi));
    }

    /**
     * Returns the newline count plus one, or 0 for empty text. For example, "a\nb" gives 2, and
     * "a\n" also gives 2.
     */
    private static int countLines(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }
}
