/*
 * Computes per-class code quality metrics in two passes of an OpenRewrite scanning recipe that
 * share one Accumulator. The scanner walks each typed, top-level class (names without '$') outside
 * paths that SourcePaths flags as build scripts. For each one it records line count, fields,
 * methods, the fields each method touches, calls to the same class, outside types it references,
 * summed cyclomatic complexity and Halstead volume. The visitor then revisits every class the
 * scanner registered that has at least one counted method. It derives WMC, LCOM4 (union-find),
 * TCC, CBO and a clamped maintainability index and writes one row to the ClassQualityMetrics
 * table. The visitor only reads what scanning stored, so scanning must complete first.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.SourcePaths;
import io.moderne.prethink.table.ClassQualityMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
public class FindClassMetrics extends ScanningRecipe<FindClassMetrics.Accumulator> {

    /**
     * Being transient keeps the data table out of Java serialization and out of Lombok's
     * equals/hashCode; the visitor writes one row per qualifying class into it.
     */
    transient ClassQualityMetrics classQualityMetrics = new ClassQualityMetrics(this);

    String displayName = "Find class quality metrics";

    String description = "Compute per-class code quality metrics including WMC, LCOM4, TCC, CBO, and maintainability index.";

    /**
     * Shared mutable state: every map is keyed by a top-level class's fully qualified name. The
     * scanner creates each class's entries before walking its body and fills them during the walk.
     */
    @Value
    public static class Accumulator {
        // Pass 1 data: collected during scanning
        Map<String, Set<JavaType.Variable>> classFields;
        /**
         * For each method of the class, the set of that class's fields it names through an
         * identifier. Its key set is also the method list that LCOM4 and TCC work over.
         */
        Map<String, Map<JavaType.Method, Set<JavaType.Variable>>> methodFieldAccess;
        /**
         * For each method, the methods it invokes whose declaring type is this same class; these
         * give LCOM4 its call edges.
         */
        Map<String, Map<JavaType.Method, Set<JavaType.Method>>> methodMethodCalls;
        /**
         * Distinct names of other types reached by calls, field-access targets, constructions and
         * casts inside methods; its size is CBO.
         */
        Map<String, Set<String>> classExternalReferences;
        /**
         * Besides the path, presence here marks a class as scanned; the visitor skips any class
         * missing from this map.
         */
        Map<String, String> classSources;

        // Per-class scalar metrics
        Map<String, Integer> classLineCounts;
        /**
         * Counts every typed method declaration walked inside the class, including ones inside
         * anonymous class bodies.
         */
        Map<String, Integer> classMethodCounts;
        Map<String, Integer> classFieldCounts;
        /**
         * Sums cyclomatic complexity of outermost methods only; nested methods add nothing here.
         */
        Map<String, Integer> classWmc;
        /**
         * The running total of per-method Halstead volume; the visitor divides it by the method
         * count.
         */
        Map<String, Double> classTotalHalsteadVolume;
        /**
         * WMC divided by method count, stored after the class body is walked, or 0.0 with no
         * methods; e.g. WMC 9 over 3 methods gives 3.0.
         */
        Map<String, Double> classAvgCyclomaticComplexity;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Lombok's all-args constructor is positional and follows field declaration order.
        // Swapping two of these diamonds would still compile but would cross the data.
        return new Accumulator(
                new HashMap<>(),   // classFields
                new HashMap<>(),   // methodFieldAccess
                new HashMap<>(),   // methodMethodCalls
                new HashMap<>(),   // classExternalReferences
                new HashMap<>(),   // classSources
                new HashMap<>(),   // classLineCounts
                new HashMap<>(),   // classMethodCounts
                new HashMap<>(),   // classFieldCounts
                new HashMap<>(),   // classWmc
                new HashMap<>(),   // classTotalHalsteadVolume
                new HashMap<>()    // classAvgCyclomaticComplexity
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // Only method invocations, field accesses, object creations and casts add coupling; type
        // names that appear only in declarations do not.
        return new JavaIsoVisitor<ExecutionContext>() {

            // Null outside any scanned class; every visit method checks it first so code elsewhere
            // is ignored.
            private @Nullable String currentClassName;
            // The same set object is stored in acc.classFields, so adding to it here fills the
            // accumulator directly.
            private @Nullable Set<JavaType.Variable> currentClassFields;
            private @Nullable Set<JavaType.Method> currentClassMethodTypes;
            // Null in field initializers and other class-level code, so identifiers and references
            // there are not recorded for any method.
            private JavaType.@Nullable Method currentMethod;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                // Without type attribution the class and its whole body are skipped.
                if (type == null) {
                    return classDecl;
                }

                String className = type.getFullyQualifiedName();
                // A '$' marks a nested class, e.g. a.B$C; returning without calling super means
                // its members are walked for no class at all.
                if (className.contains("$")) {
                    return classDecl;
                }

                // Every class declaration sits inside a source file, so the throwing lookup is
                // expected to succeed.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (SourcePaths.isBuildScript(sourcePath)) {
                    return classDecl;
                }

                // Saved so they can be restored after the body, keeping the tracking right for any
                // class declaration reached while another is current.
                String previousClassName = currentClassName;
                Set<JavaType.Variable> previousFields = currentClassFields;
                Set<JavaType.Method> previousMethodTypes = currentClassMethodTypes;

                currentClassName = className;
                currentClassFields = new HashSet<>();
                currentClassMethodTypes = new HashSet<>();

                // These entries must exist before the body is walked, because the visit methods
                // below look them up with get and skip on null.
                acc.getClassFields().put(className, currentClassFields);
                acc.getMethodFieldAccess().put(className, new HashMap<>());
                acc.getMethodMethodCalls().put(className, new HashMap<>());
                acc.getClassExternalReferences().put(className, new HashSet<>());
                acc.getClassSources().put(className, sourcePath);
                acc.getClassMethodCounts().put(className, 0);
                acc.getClassFieldCounts().put(className, 0);
                acc.getClassWmc().put(className, 0);

                // Lines are counted over the printed text of the whole declaration, nested types
                // included.
                String classText = classDecl.printTrimmed(getCursor());
                int lineCount = MethodMetrics.countLines(classText);
                acc.getClassLineCounts().put(className, lineCount);

                // All the counters above fill during this call, so the average below must be
                // computed only after it returns.
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);

                int methodCount = acc.getClassMethodCounts().getOrDefault(className, 0);
                if (methodCount > 0) {
                    int totalWmc = acc.getClassWmc().getOrDefault(className, 0);
                    acc.getClassAvgCyclomaticComplexity().put(className, (double) totalWmc / methodCount);
                } else {
                    acc.getClassAvgCyclomaticComplexity().put(className, 0.0);
                }

                // Restores the enclosing class's tracking state.
                currentClassName = previousClassName;
                currentClassFields = previousFields;
                currentClassMethodTypes = previousMethodTypes;

                return result;
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                if (currentClassName != null && currentClassFields != null) {
                    // With no method current and the class body (or a record header) as its parent,
                    // this declaration counts as a field. Declarations inside methods, lambdas and
                    // initializer blocks are locals or parameters and are skipped.
                    Object parent = getCursor().getParentTreeCursor().getValue();
                    // The two-level check covers the usual shape, where the class body Block sits
                    // between the declaration and the field.
                    if (currentMethod == null && (parent instanceof J.ClassDeclaration || parent instanceof J.Block &&
                            getCursor().getParentTreeCursor().getParentTreeCursor().getValue() instanceof J.ClassDeclaration)) {
                        for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                            JavaType.Variable variableType = var.getVariableType();
                            if (variableType != null) {
                                currentClassFields.add(variableType);
                            }
                        }
                        int currentFieldCount = acc.getClassFieldCounts().getOrDefault(currentClassName, 0);
                        // The count adds every declared variable, typed or not, e.g. "int a, b;"
                        // adds 2, while the field set above takes only the typed ones.
                        acc.getClassFieldCounts().put(currentClassName, currentFieldCount + multiVariable.getVariables().size());
                    }
                    // Children are still walked, but with currentMethod null their identifiers are
                    // not recorded.
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }
                return multiVariable;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods outside a scanned class are ignored together with their bodies.
                if (currentClassName == null) {
                    return method;
                }

                JavaType.Method methodType = method.getMethodType();
                if (methodType == null) {
                    // The body is still walked but not counted; currentMethod is left as it was,
                    // so identifiers inside attach to an enclosing method if there is one.
                    return super.visitMethodDeclaration(method, ctx);
                }

                // Saved and restored after the body so a method in an anonymous class does not
                // leave currentMethod pointing at itself.
                JavaType.Method previousMethod = currentMethod;
                currentMethod = methodType;

                if (currentClassMethodTypes != null) {
                    currentClassMethodTypes.add(methodType);
                }
                int methodCount = acc.getClassMethodCounts().getOrDefault(currentClassName, 0);
                acc.getClassMethodCounts().put(currentClassName, methodCount + 1);

                Map<JavaType.Method, Set<JavaType.Variable>> fieldAccessMap = acc.getMethodFieldAccess().get(currentClassName);
                if (fieldAccessMap != null) {
                    // Every counted method gets an entry even if it touches no field, so the key
                    // set later lists all methods, anonymous-class methods included.
                    fieldAccessMap.put(methodType, new HashSet<>());
                }

                Map<JavaType.Method, Set<JavaType.Method>> methodCallsMap = acc.getMethodMethodCalls().get(currentClassName);
                if (methodCallsMap != null) {
                    methodCallsMap.put(methodType, new HashSet<>());
                }

                // WMC is the sum of per-method cyclomatic complexity. A method nested in another
                // (in an anonymous class) is already scored in its enclosing method's body, so it
                // adds no complexity or volume of its own.
                if (previousMethod == null) {
                    // Complexity and volume are taken over the whole declaration, so nested
                    // anonymous-class code is scored inside its enclosing method.
                    int complexity = MethodMetrics.cyclomaticComplexity(method);
                    int currentWmc = acc.getClassWmc().getOrDefault(currentClassName, 0);
                    acc.getClassWmc().put(currentClassName, currentWmc + complexity);

                    double halsteadVolume = MethodMetrics.halstead(method).getVolume();
                    double currentTotal = acc.getClassTotalHalsteadVolume().getOrDefault(currentClassName, 0.0);
                    acc.getClassTotalHalsteadVolume().put(currentClassName, currentTotal + halsteadVolume);
                }

                J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);
                currentMethod = previousMethod;
                return result;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
                if (currentClassName == null || currentMethod == null || currentClassFields == null) {
                    return identifier;
                }
                // Only variables already in currentClassFields match; parameters, locals and other
                // classes' fields are not in that set.
                JavaType.Variable fieldType = identifier.getFieldType();
                if (fieldType != null && currentClassFields.contains(fieldType)) {
                    Map<JavaType.Method, Set<JavaType.Variable>> fieldAccessMap = acc.getMethodFieldAccess().get(currentClassName);
                    if (fieldAccessMap != null) {
                        Set<JavaType.Variable> fields = fieldAccessMap.get(currentMethod);
                        if (fields != null) {
                            // Inside an anonymous class method the access is charged to that inner
                            // method, since it is currentMethod.
                            fields.add(fieldType);
                        }
                    }
                }
                return identifier;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (currentClassName != null && currentMethod != null) {
                    JavaType.Method methodType = method.getMethodType();
                    if (methodType != null) {
                        // Same-class calls become LCOM4 edges, and any other declaring type counts
                        // toward CBO. A call to an inherited method declared in a supertype
                        // therefore counts as external.
                        JavaType.FullyQualified declaringType = TypeUtils.asFullyQualified(methodType.getDeclaringType());
                        if (declaringType != null) {
                            String declaringFqn = declaringType.getFullyQualifiedName();
                            if (declaringFqn.equals(currentClassName)) {
                                Map<JavaType.Method, Set<JavaType.Method>> methodCallsMap = acc.getMethodMethodCalls().get(currentClassName);
                                if (methodCallsMap != null) {
                                    Set<JavaType.Method> calls = methodCallsMap.get(currentMethod);
                                    if (calls != null) {
                                        // The called signature is stored as is and matched to
                                        // declared methods later with TypeUtils.isOfType.
                                        calls.add(methodType);
                                    }
                                }
                            } else {
                                Set<String> externalRefs = acc.getClassExternalReferences().get(currentClassName);
                                if (externalRefs != null) {
                                    externalRefs.add(declaringFqn);
                                }
                            }
                        }
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                if (currentClassName != null && currentMethod != null) {
                    // The type of the expression left of the dot decides coupling; e.g. System.out
                    // adds java.lang.System, while this.count has the class's own type and adds
                    // nothing.
                    JavaType type = fieldAccess.getTarget().getType();
                    JavaType.FullyQualified targetType = TypeUtils.asFullyQualified(type);
                    if (targetType != null) {
                        String targetFqn = targetType.getFullyQualifiedName();
                        if (!targetFqn.equals(currentClassName)) {
                            Set<String> externalRefs = acc.getClassExternalReferences().get(currentClassName);
                            if (externalRefs != null) {
                                externalRefs.add(targetFqn);
                            }
                        }
                    }
                }
                return super.visitFieldAccess(fieldAccess, ctx);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                if (currentClassName != null && currentMethod != null) {
                    // Constructing another type counts as coupling; constructing the class itself
                    // does not.
                    JavaType.FullyQualified newClassType = TypeUtils.asFullyQualified(newClass.getType());
                    if (newClassType != null) {
                        String newClassFqn = newClassType.getFullyQualifiedName();
                        if (!newClassFqn.equals(currentClassName)) {
                            Set<String> externalRefs = acc.getClassExternalReferences().get(currentClassName);
                            if (externalRefs != null) {
                                externalRefs.add(newClassFqn);
                            }
                        }
                    }
                }
                return super.visitNewClass(newClass, ctx);
            }

            @Override
            public J.TypeCast visitTypeCast(J.TypeCast typeCast, ExecutionContext ctx) {
                if (currentClassName != null && currentMethod != null) {
                    // The cast's target type counts as coupling unless it is the class itself.
                    JavaType.FullyQualified castType = TypeUtils.asFullyQualified(typeCast.getType());
                    if (castType != null) {
                        String castFqn = castType.getFullyQualifiedName();
                        if (!castFqn.equals(currentClassName)) {
                            Set<String> externalRefs = acc.getClassExternalReferences().get(currentClassName);
                            if (externalRefs != null) {
                                externalRefs.add(castFqn);
                            }
                        }
                    }
                }
                return super.visitTypeCast(typeCast, ctx);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // Read-only pass: it computes the derived metrics from the accumulator and emits rows.
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                if (type == null) {
                    return classDecl;
                }

                String className = type.getFullyQualifiedName();
                // Nested classes get no row of their own, but their children are still walked.
                if (className.contains("$")) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                // Classes the scanner skipped (untyped or in build scripts) have no entry here and
                // get no row.
                if (!acc.getClassSources().containsKey(className)) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                int methodCount = acc.getClassMethodCounts().getOrDefault(className, 0);
                // Classes with no counted method get no row.
                if (methodCount == 0) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                String sourcePath = acc.getClassSources().get(className);
                int lineCount = acc.getClassLineCounts().getOrDefault(className, 0);
                int fieldCount = acc.getClassFieldCounts().getOrDefault(className, 0);
                int wmc = acc.getClassWmc().getOrDefault(className, 0);

                Map<JavaType.Method, Set<JavaType.Variable>> fieldAccessMap =
                        acc.getMethodFieldAccess().getOrDefault(className, Collections.emptyMap());
                Map<JavaType.Method, Set<JavaType.Method>> methodCallsMap =
                        acc.getMethodMethodCalls().getOrDefault(className, Collections.emptyMap());

                // HashMap order is arbitrary, but neither LCOM4 nor TCC depends on the order of
                // this list.
                List<JavaType.Method> methods = new ArrayList<>(fieldAccessMap.keySet());

                int lcom4 = computeLcom4(methods, fieldAccessMap, methodCallsMap);
                double tcc = computeTcc(methods, fieldAccessMap);

                Set<String> externalRefs = acc.getClassExternalReferences().getOrDefault(className, Collections.emptySet());
                // Each outside type counts once no matter how often it is referenced.
                int cbo = externalRefs.size();

                double totalHalsteadVolume = acc.getClassTotalHalsteadVolume().getOrDefault(className, 0.0);
                // Nested anonymous-class methods raise methodCount without adding volume, so they
                // lower this average.
                double avgHalsteadVolume = methodCount > 0 ? totalHalsteadVolume / methodCount : 0.0;

                double avgCC = acc.getClassAvgCyclomaticComplexity().getOrDefault(className, 0.0);
                // The whole-class line count is spread over the methods, e.g. 120 lines with 4
                // methods gives 30.0.
                double avgLOC = methodCount > 0 ? (double) lineCount / methodCount : 0.0;
                double maintainabilityIndex = computeMaintainabilityIndex(avgHalsteadVolume, avgCC, avgLOC);

                classQualityMetrics.insertRow(ctx, new ClassQualityMetrics.Row(
                        sourcePath,
                        className,
                        lineCount,
                        methodCount,
                        fieldCount,
                        wmc,
                        lcom4,
                        tcc,
                        cbo,
                        maintainabilityIndex
                ));

                return super.visitClassDeclaration(classDecl, ctx);
            }

            // LCOM4 is the number of connected components in a graph whose nodes are methods. An
            // edge joins two methods that share a field or where one calls the other. E.g. a and b
            // both use x, c calls d, and e stands alone, which gives 3. Zero or one method gives
            // 1.
            private int computeLcom4(List<JavaType.Method> methods,
                                      Map<JavaType.Method, Set<JavaType.Variable>> fieldAccessMap,
                                      Map<JavaType.Method, Set<JavaType.Method>> methodCallsMap) {
                int m = methods.size();
                if (m <= 1) {
                    return 1;
                }

                // Union-find arrays: each method starts as its own root with rank 0.
                int[] parent = new int[m];
                int[] rank = new int[m];
                for (int i = 0; i < m; i++) {
                    parent[i] = i;
                }

                // Field-sharing edges: each unordered pair is tested once.
                for (int i = 0; i < m; i++) {
                    Set<JavaType.Variable> fieldsI = fieldAccessMap.getOrDefault(methods.get(i), Collections.emptySet());
                    for (int j = i + 1; j < m; j++) {
                        Set<JavaType.Variable> fieldsJ = fieldAccessMap.getOrDefault(methods.get(j), Collections.emptySet());
                        if (!Collections.disjoint(fieldsI, fieldsJ)) {
                            union(parent, rank, i, j);
                        }
                    }
                }

                // Call edges: ordered pairs are tested, so a call in either direction joins the
                // two methods.
                for (int i = 0; i < m; i++) {
                    JavaType.Method method = methods.get(i);
                    Set<JavaType.Method> calls = methodCallsMap.getOrDefault(method, Collections.emptySet());
                    for (int j = 0; j < m; j++) {
                        if (i == j) {
                            continue;
                        }
                        JavaType.Method declaredMethod = methods.get(j);
                        boolean callsDeclaredMethod = false;
                        for (JavaType.Method calledMethod : calls) {
                            // Calls that match no method in the list add no edge.
                            if (TypeUtils.isOfType(calledMethod, declaredMethod)) {
                                callsDeclaredMethod = true;
                                break;
                            }
                        }
                        if (callsDeclaredMethod) {
                            union(parent, rank, i, j);
                        }
                    }
                }

                // One distinct root per connected component.
                Set<Integer> roots = new HashSet<>();
                for (int i = 0; i < m; i++) {
                    roots.add(find(parent, i));
                }

                return roots.size();
            }

            // Path halving: each step points a node at its grandparent, flattening the tree for
            // later lookups.
            private int find(int[] parent, int x) {
                while (parent[x] != x) {
                    parent[x] = parent[parent[x]];
                    x = parent[x];
                }
                return x;
            }

            // Union by rank hangs the lower-ranked root under the higher one. On a tie, b's root
            // goes under a's and a's rank grows by one.
            private void union(int[] parent, int[] rank, int a, int b) {
                int rootA = find(parent, a);
                int rootB = find(parent, b);
                if (rootA == rootB) {
                    return;
                }
                if (rank[rootA] < rank[rootB]) {
                    parent[rootA] = rootB;
                } else if (rank[rootA] > rank[rootB]) {
                    parent[rootB] = rootA;
                } else {
                    parent[rootB] = rootA;
                    rank[rootA]++;
                }
            }

            // TCC is the fraction of method pairs that share at least one field; call edges do not
            // count here. Zero or one method gives 1.0.
            private double computeTcc(List<JavaType.Method> methods,
                                       Map<JavaType.Method, Set<JavaType.Variable>> fieldAccessMap) {
                int m = methods.size();
                if (m <= 1) {
                    return 1.0;
                }

                // All unordered pairs, e.g. 4 methods give 6 pairs; if 3 of them share a field,
                // the result is 0.5.
                int np = m * (m - 1) / 2;
                int ndc = 0;

                for (int i = 0; i < m; i++) {
                    Set<JavaType.Variable> fieldsI = fieldAccessMap.getOrDefault(methods.get(i), Collections.emptySet());
                    for (int j = i + 1; j < m; j++) {
                        Set<JavaType.Variable> fieldsJ = fieldAccessMap.getOrDefault(methods.get(j), Collections.emptySet());
                        if (!Collections.disjoint(fieldsI, fieldsJ)) {
                            ndc++;
                        }
                    }
                }

                return (double) ndc / np;
            }

            // The Halstead volume and line averages are floored at 1 so their logarithms are at
            // least 0. The raw index is then rescaled by 100/171 and clamped to 0..100.
            private double computeMaintainabilityIndex(double avgHalsteadVolume, double avgCC, double avgLOC) {
                double hv = Math.max(1.0, avgHalsteadVolume);
                double loc = Math.max(1.0, avgLOC);

                // E.g. volume 100, CC 5 and 20 lines: 171 - 23.95 - 1.15 - 48.53 = 97.37, times
                // 100/171 is about 56.9. With all three at 1 the result is about 99.87.
                double mi = (171.0 - 5.2 * Math.log(hv) - 0.23 * avgCC - 16.2 * Math.log(loc)) * 100.0 / 171.0;
                return Math.max(0.0, Math.min(100.0, mi));
            }
        };
    }
}
