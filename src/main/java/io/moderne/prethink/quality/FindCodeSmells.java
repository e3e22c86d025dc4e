/*
 * Finds three code smells in Java classes in two passes. The scanner walks every non-interface,
 * named class outside build scripts and builds up metrics per fully qualified class name in a
 * shared Accumulator: the sum of method cyclomatic complexity, declared fields, which own fields
 * each method reads or writes, same-class calls, own versus foreign accesses, method counts and a
 * data-only flag. The visitor runs only after scanning has filled the accumulator. It revisits
 * class declarations and turns those totals into God Class, Data Class and Feature Envy rows in
 * the CodeSmells table, each with a severity and an evidence string. No source tree is changed.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.SourcePaths;
import io.moderne.prethink.table.CodeSmells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindCodeSmells extends ScanningRecipe<FindCodeSmells.Accumulator> {

    /**
     * Output table for every detector. Each row holds the source path, the class name, a method
     * name (null for class-level smells), the smell kind, the severity and the evidence.
     */
    transient CodeSmells codeSmells = new CodeSmells(this);

    String displayName = "Find code smells";
    String description = "Detect code smells including God Class, Feature Envy, and Data Class using composite metric thresholds with severity ratings.";

    /**
     * Shared state written by the scanner and read by the visitor. Every map is keyed by fully
     * qualified class name, and the nested maps are keyed by the attributed method type. The final
     * fields hold mutable maps, so the scanner fills them in place.
     */
    @Value
    public static class Accumulator {
        // Source file path per class
        Map<String, String> classSources;
        // WMC: sum of cyclomatic complexity per class
        Map<String, Integer> classWmc;
        // Class field sets for cohesion and getter/setter detection
        Map<String, Set<JavaType.Variable>> classFields;
        // Per-method field access for TCC (class -> method -> field set)
        Map<String, Map<JavaType.Method, Set<JavaType.Variable>>> methodFieldAccess;
        // Per-method calls to same-class methods (class -> method -> called method set)
        Map<String, Map<JavaType.Method, Set<JavaType.Method>>> methodMethodCalls;
        // Per-method foreign accesses (class -> method -> foreign access count)
        Map<String, Map<JavaType.Method, Integer>> methodForeignAccess;
        // Per-method own-class accesses (class -> method -> own access count)
        Map<String, Map<JavaType.Method, Integer>> methodOwnAccess;
        // ATFD per class
        Map<String, Integer> classAtfd;
        // Method count per class
        Map<String, Integer> classMethodCounts;
        // Data class: also track if class has any non-getter/setter method
        Map<String, Boolean> classIsDataOnly;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Every map starts empty. A class gets entries only when the scanner reaches its
        // declaration, and a method gets entries only if it has a method type.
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
                new HashMap<>()
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Enclosing tracked class and method. Field, identifier and invocation handlers need
            // both to attribute what they see, and nested declarations save and restore them.
            private @Nullable String currentClass;
            private JavaType.@Nullable Method currentMethod;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                            ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                if (type == null) {
                    return classDecl;
                }
                // Returning without calling super means the interface body is never visited. Its
                // methods add nothing to any class's counts.
                if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Interface) {
                    return classDecl;
                }
                // Anonymous classes have a binary name containing '$' and an empty simple name.
                // Their bodies are skipped, so code inside them is not counted toward the
                // enclosing method either.
                if (type.getFullyQualifiedName().contains("$") &&
                        classDecl.getSimpleName().isEmpty()) {
                    return classDecl;
                }
                String sourcePath = getCursor()
                        .firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // Class declarations in paths that SourcePaths flags as build scripts get no
                // accumulator entries. The visitor therefore finds no method count for them and
                // reports nothing.
                if (SourcePaths.isBuildScript(sourcePath)) {
                    return classDecl;
                }
                String className = type.getFullyQualifiedName();
                // Saving the outer class lets a named nested class collect its own metrics under
                // its own name. The outer class resumes once the nested body has been visited.
                String previousClass = currentClass;
                currentClass = className;

                acc.getClassSources().put(className, sourcePath);
                // putIfAbsent keeps totals already merged if the same fully qualified name is
                // visited again. The data-only flag starts true and is only ever set to false.
                acc.getClassWmc().putIfAbsent(className, 0);
                acc.getClassFields().putIfAbsent(className, new HashSet<>());
                acc.getMethodFieldAccess().putIfAbsent(className, new HashMap<>());
                acc.getMethodMethodCalls().putIfAbsent(className, new HashMap<>());
                acc.getMethodForeignAccess().putIfAbsent(className, new HashMap<>());
                acc.getMethodOwnAccess().putIfAbsent(className, new HashMap<>());
                acc.getClassAtfd().putIfAbsent(className, 0);
                acc.getClassMethodCounts().putIfAbsent(className, 0);
                acc.getClassIsDataOnly().putIfAbsent(className, true);

                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);
                // The restore must come after super, because every member visit in between relies
                // on currentClass.
                currentClass = previousClass;
                return result;
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(
                    J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // Field declarations are recorded in source order, as the class body is walked.
                // isGetter, isSetter and the own-field matching in the access visitors only see
                // fields declared above the method being checked.
                if (currentClass != null && currentMethod == null) {
                    // Field declaration (not inside a method)
                    Set<JavaType.Variable> fields = acc.getClassFields().get(currentClass);
                    if (fields != null) {
                        for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                            JavaType.Variable varType = var.getVariableType();
                            if (varType != null) {
                                fields.add(varType);
                            }
                        }
                    }
                    // Super still visits the initializers. currentMethod is null there, so
                    // identifiers and calls in field initializers are not counted.
                    return super.visitVariableDeclarations(multiVariable, ctx);
                }
                return super.visitVariableDeclarations(multiVariable, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(
                    J.MethodDeclaration method, ExecutionContext ctx) {
                // A null class means no tracked class encloses this method, so nothing is recorded
                // and the body is not walked.
                if (currentClass == null) {
                    return method;
                }
                String className = currentClass;
                // Every method declaration, constructors included, adds one to the method count
                // and its complexity to WMC. This happens even when type attribution is missing.
                acc.getClassMethodCounts().merge(className, 1, Integer::sum);

                // Cyclomatic complexity
                // Every case counts, default included.
                int complexity = MethodMetrics.cyclomaticComplexity(method, true);
                acc.getClassWmc().merge(className, complexity, Integer::sum);

                JavaType.Method methodType = method.getMethodType();
                // A method without a type still counts toward method count and WMC. It gets no
                // per-method entries and is not checked as a getter or setter, so it never clears
                // the data-only flag.
                if (methodType == null) {
                    return super.visitMethodDeclaration(method, ctx);
                }

                // Saved for restoration after the body, so a method of a nested class does not
                // leave the outer method's context overwritten.
                JavaType.Method previousMethod = currentMethod;
                currentMethod = methodType;

                // Initialize per-method access tracking
                acc.getMethodFieldAccess().get(className).putIfAbsent(methodType, new HashSet<>());
                acc.getMethodMethodCalls().get(className).putIfAbsent(methodType, new HashSet<>());
                // Every attributed method gets a zero or empty entry in all four maps. Methods
                // that touch nothing still count as a pair member in TCC and as a candidate in
                // Feature Envy and the getter/setter recount.
                acc.getMethodForeignAccess().get(className).putIfAbsent(methodType, 0);
                acc.getMethodOwnAccess().get(className).putIfAbsent(methodType, 0);

                // Check if this method is NOT a getter or setter for data class detection
                boolean isGetterOrSetter = isGetter(method, className) ||
                        isSetter(method, className);
                // One method that is neither a getter nor a setter marks the whole class as not
                // data-only for good.
                if (!isGetterOrSetter) {
                    acc.getClassIsDataOnly().put(className, false);
                }

                // Walking the body with currentMethod set is what lets visitIdentifier,
                // visitFieldAccess and visitMethodInvocation credit accesses to this method.
                J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);
                currentMethod = previousMethod;
                return result;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier ident, ExecutionContext ctx) {
                // Names outside a method body, such as in field initializers, are ignored. There
                // are no child nodes to walk here.
                if (currentClass == null || currentMethod == null) {
                    return ident;
                }
                JavaType.Variable fieldType = ident.getFieldType();
                if (fieldType == null) {
                    return ident;
                }
                // A variable whose owner is not a fully qualified type is dropped here and counted
                // nowhere.
                JavaType.FullyQualified owner =
                        TypeUtils.asFullyQualified(fieldType.getOwner());
                if (owner == null) {
                    return ident;
                }
                String ownerName = owner.getFullyQualifiedName();
                // Ownership is compared by exact class name. A field inherited from a superclass,
                // or a field of an outer class read from an inner class, counts as a foreign
                // access.
                if (ownerName.equals(currentClass)) {
                    // Field of current class
                    Set<JavaType.Variable> classFieldSet = acc.getClassFields().get(currentClass);
                    if (classFieldSet != null) {
                        // Find the matching field
                        Set<JavaType.Variable> accessed =
                                acc.getMethodFieldAccess().get(currentClass).get(currentMethod);
                        if (accessed != null) {
                            for (JavaType.Variable classField : classFieldSet) {
                                // A recorded field of matching type joins the method's accessed
                                // set. A field declared further down the class is not yet
                                // recorded, so it adds only to the own-access count.
                                if (TypeUtils.isOfType(fieldType, classField)) {
                                    accessed.add(classField);
                                    break;
                                }
                            }
                        }
                    }
                    // Own-class access
                    acc.getMethodOwnAccess().get(currentClass).merge(currentMethod, 1, Integer::sum);
                } else {
                    // Foreign field access
                    acc.getMethodForeignAccess().get(currentClass).merge(currentMethod, 1,
                            Integer::sum);
                    // ATFD counts each foreign field access separately, not distinct fields or
                    // classes. Three reads of other.x add 3.
                    acc.getClassAtfd().merge(currentClass, 1, Integer::sum);
                }
                return ident;
            }

            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess,
                                                  ExecutionContext ctx) {
                // Outside a method, the normal traversal is used, which reaches the name
                // identifier, and visitIdentifier ignores it there.
                if (currentClass == null || currentMethod == null) {
                    return super.visitFieldAccess(fieldAccess, ctx);
                }
                JavaType.Variable fieldType = fieldAccess.getName().getFieldType();
                if (fieldType == null) {
                    return super.visitFieldAccess(fieldAccess, ctx);
                }
                JavaType.FullyQualified owner =
                        TypeUtils.asFullyQualified(fieldType.getOwner());
                if (owner == null) {
                    return super.visitFieldAccess(fieldAccess, ctx);
                }
                String ownerName = owner.getFullyQualifiedName();
                // Same bookkeeping as visitIdentifier, for names reached through a qualifier such
                // as this.x or other.x. Only the qualifier is visited further, so visitIdentifier
                // does not count the name a second time.
                if (ownerName.equals(currentClass)) {
                    Set<JavaType.Variable> classFieldSet = acc.getClassFields().get(currentClass);
                    if (classFieldSet != null) {
                        Set<JavaType.Variable> accessed =
                                acc.getMethodFieldAccess().get(currentClass).get(currentMethod);
                        if (accessed != null) {
                            for (JavaType.Variable classField : classFieldSet) {
                                if (TypeUtils.isOfType(fieldType, classField)) {
                                    accessed.add(classField);
                                    break;
                                }
                            }
                        }
                    }
                    acc.getMethodOwnAccess().get(currentClass).merge(currentMethod, 1, Integer::sum);
                } else {
                    acc.getMethodForeignAccess().get(currentClass).merge(currentMethod, 1,
                            Integer::sum);
                    acc.getClassAtfd().merge(currentClass, 1, Integer::sum);
                }
                // Walking the target handles chains. In a.b.c the target a.b is visited in turn
                // and credited separately.
                visit(fieldAccess.getTarget(), ctx);
                return fieldAccess;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method,
                                                            ExecutionContext ctx) {
                if (currentClass == null || currentMethod == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                JavaType.Method methodType = method.getMethodType();
                if (methodType == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                JavaType.FullyQualified declaringType =
                        TypeUtils.asFullyQualified(methodType.getDeclaringType());
                if (declaringType == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                String declaringClassName = declaringType.getFullyQualifiedName();
                // A call to a method declared in this exact class is recorded for the method and
                // counts as an own access. Inherited methods have another declaring type.
                if (declaringClassName.equals(currentClass)) {
                    // Same-class method call
                    Set<JavaType.Method> calls =
                            acc.getMethodMethodCalls().get(currentClass).get(currentMethod);
                    if (calls != null) {
                        calls.add(methodType);
                    }
                    acc.getMethodOwnAccess().get(currentClass).merge(currentMethod, 1, Integer::sum);
                } else {
                    // Every other call is foreign, including library calls such as list.add(x). It
                    // raises the method's foreign count but never ATFD, which counts only field
                    // accesses.
                    acc.getMethodForeignAccess().get(currentClass).merge(currentMethod, 1,
                            Integer::sum);
                }
                // Super continues into the receiver and arguments, so the fields and calls nested
                // in them are counted too.
                return super.visitMethodInvocation(method, ctx);
            }

            // Accepts a body that is exactly one return of a bare field name or this.field,
            // matched against the recorded fields. For example, "return name;" and "return
            // this.name;" pass. "return other.name;", "return name.trim();" and bodyless methods
            // fail.
            private boolean isGetter(J.MethodDeclaration method, String className) {
                if (method.getBody() == null) {
                    return false;
                }
                List<Statement> statements = method.getBody().getStatements();
                if (statements.size() != 1) {
                    return false;
                }
                Statement stmt = statements.get(0);
                if (!(stmt instanceof J.Return)) {
                    return false;
                }
                J.Return returnStmt = (J.Return) stmt;
                if (returnStmt.getExpression() == null) {
                    return false;
                }

                Set<JavaType.Variable> fields = acc.getClassFields().get(className);
                if (fields == null) {
                    return false;
                }
                // Check if the return expression is a field access
                JavaType.Variable returnedFieldType = null;
                // A bare name may resolve to a local or a parameter. It then matches no recorded
                // field and the loop below returns false.
                if (returnStmt.getExpression() instanceof J.Identifier) {
                    returnedFieldType =
                            ((J.Identifier) returnStmt.getExpression()).getFieldType();
                } else if (returnStmt.getExpression() instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) returnStmt.getExpression();
                    if (fa.getTarget() instanceof J.Identifier &&
                            "this".equals(((J.Identifier) fa.getTarget()).getSimpleName())) {
                        returnedFieldType = fa.getName().getFieldType();
                    }
                }
                if (returnedFieldType == null) {
                    return false;
                }
                for (JavaType.Variable field : fields) {
                    if (TypeUtils.isOfType(returnedFieldType, field)) {
                        return true;
                    }
                }
                return false;
            }

            // Accepts a void method with one real parameter whose body is a single plain
            // assignment to this.field or a bare field name, for example "this.name = n;".
            // Compound forms such as "count += n" are a different node type and fail.
            private boolean isSetter(J.MethodDeclaration method, String className) {
                if (method.getBody() == null) {
                    return false;
                }
                JavaType.Method methodType = method.getMethodType();
                if (methodType == null) {
                    return false;
                }
                // Setter: void return, one parameter, single assignment to a field
                if (!(methodType.getReturnType() instanceof JavaType.Primitive) ||
                        methodType.getReturnType() != JavaType.Primitive.Void) {
                    return false;
                }
                // An empty parameter list is represented as one J.Empty element, so a size of 1
                // alone does not prove there is a parameter.
                if (method.getParameters().size() != 1 ||
                        (method.getParameters().get(0) instanceof J.Empty)) {
                    return false;
                }
                List<Statement> statements = method.getBody().getStatements();
                if (statements.size() != 1) {
                    return false;
                }
                Statement stmt = statements.get(0);
                if (!(stmt instanceof J.Assignment)) {
                    return false;
                }
                J.Assignment assignment = (J.Assignment) stmt;

                // Check if assignment target is a field of the class
                Set<JavaType.Variable> fields = acc.getClassFields().get(className);
                if (fields == null) {
                    return false;
                }
                JavaType.Variable assignedFieldType = null;
                if (assignment.getVariable() instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) assignment.getVariable();
                    if (fa.getTarget() instanceof J.Identifier &&
                            "this".equals(((J.Identifier) fa.getTarget()).getSimpleName())) {
                        assignedFieldType = fa.getName().getFieldType();
                    }
                } else if (assignment.getVariable() instanceof J.Identifier) {
                    assignedFieldType = ((J.Identifier) assignment.getVariable()).getFieldType();
                }
                if (assignedFieldType == null) {
                    return false;
                }
                for (JavaType.Variable field : fields) {
                    if (TypeUtils.isOfType(assignedFieldType, field)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * The same type, interface and anonymous-class skips as the scanner, so the same fully
     * qualified names are looked up. Super is never called, so nested class declarations are not
     * visited and only top-level classes reach the detectors.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                            ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                if (type == null) {
                    return classDecl;
                }
                if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Interface) {
                    return classDecl;
                }
                if (type.getFullyQualifiedName().contains("$") &&
                        classDecl.getSimpleName().isEmpty()) {
                    return classDecl;
                }
                String className = type.getFullyQualifiedName();
                String sourcePath = getCursor()
                        .firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                Integer methodCount = acc.getClassMethodCounts().get(className);
                // Classes with no recorded method declarations produce no rows at all. This
                // includes classes skipped by the scanner.
                if (methodCount == null || methodCount == 0) {
                    return classDecl;
                }

                // The three detectors are independent, so one class can yield a God Class row, a
                // Data Class row and several Feature Envy rows.
                detectGodClass(ctx, className, sourcePath);
                detectDataClass(ctx, className, sourcePath);
                detectFeatureEnvy(ctx, className, sourcePath);

                return classDecl;
            }

            // Flags high total complexity, low cohesion and heavy foreign field use together.
            // Severity is CRITICAL above 200 WMC. Below 100 WMC with at most 20 ATFD it is LOW
            // only when WMC < 60 and ATFD < 10, otherwise MEDIUM. Everything else is HIGH.
            private void detectGodClass(ExecutionContext ctx, String className, String sourcePath) {
                Integer wmc = acc.getClassWmc().get(className);
                Integer atfd = acc.getClassAtfd().get(className);
                if (wmc == null || atfd == null) {
                    return;
                }

                double tcc = computeTcc(className);

                // All three must hold. With WMC=80, ATFD=12 and TCC=0.25, the severity is MEDIUM.
                // WMC=55 with ATFD=8 gives LOW. WMC=90 with ATFD=25 gives HIGH.
                if (wmc >= 47 && tcc < 0.33 && atfd > 5) {
                    String severity;
                    if (wmc > 200) {
                        severity = "CRITICAL";
                    } else if (wmc < 100 && atfd <= 20) {
                        severity = (wmc < 60 && atfd < 10) ? "LOW" : "MEDIUM";
                    } else {
                        severity = "HIGH";
                    }

                    // String.format uses the default locale, so the TCC decimal separator follows
                    // it.
                    String evidence = String.format("WMC=%d, TCC=%.2f, ATFD=%d", wmc, tcc, atfd);
                    codeSmells.insertRow(ctx, new CodeSmells.Row(
                            sourcePath, className, null,
                            "GOD_CLASS", severity, evidence));
                }
            }

            // Flags classes made mostly of accessors with almost no other logic, graded by field
            // count. Fields must be non-empty and the method count non-zero before any ratio is
            // taken.
            private void detectDataClass(ExecutionContext ctx, String className, String sourcePath) {
                Set<JavaType.Variable> fields = acc.getClassFields().get(className);
                if (fields == null || fields.isEmpty()) {
                    return;
                }
                Integer methodCount = acc.getClassMethodCounts().get(className);
                Boolean isDataOnly = acc.getClassIsDataOnly().get(className);
                Integer wmc = acc.getClassWmc().get(className);
                if (methodCount == null || isDataOnly == null || wmc == null) {
                    return;
                }

                int totalMethods = methodCount;
                if (totalMethods == 0) {
                    return;
                }

                // If all methods are getters/setters the ratio is 1.0;
                // otherwise the getter/setter methods are recounted from the accumulated data
                int getterSetterCount;
                int behavioralMethodCount;
                // A data-only class counts every method as an accessor. Otherwise
                // countGetterSetterMethods applies a looser, access-based test than isGetter and
                // isSetter.
                if (isDataOnly) {
                    getterSetterCount = totalMethods;
                    behavioralMethodCount = 0;
                } else {
                    getterSetterCount = countGetterSetterMethods(className);
                    behavioralMethodCount = totalMethods - getterSetterCount;
                }

                // Worked case: 6 fields with 6 getters and 3 setters gives a ratio of 9/9 = 1.0.
                // If each accessor has complexity 1, WMC is 9 and behavioralWmc is 0, so a MEDIUM
                // row reads "fields=6, getter/setter ratio=100%, behavioral methods=0".
                double getterSetterRatio = (double) getterSetterCount / totalMethods;

                // WMC of behavioral (non-getter/setter) methods,
                // approximated by counting each getter/setter with complexity 1
                int behavioralWmc = wmc - getterSetterCount;

                // The ratio must be strictly above two thirds. For example, 7 of 10 methods (0.7)
                // passes and 6 of 9 does not. The remaining complexity must also be at most 3.
                if (getterSetterRatio > 2.0 / 3 &&
                        behavioralWmc <= 3) {
                    int fieldCount = fields.size();
                    String severity;
                    if (fieldCount > 20) {
                        severity = "CRITICAL";
                    } else if (fieldCount >= 11) {
                        severity = "HIGH";
                    } else if (fieldCount >= 6) {
                        severity = "MEDIUM";
                    } else if (fieldCount >= 3) {
                        severity = "LOW";
                    } else {
                        // Too few fields — skip
                        return;
                    }

                    String evidence = String.format(
                            "fields=%d, getter/setter ratio=%.0f%%, behavioral methods=%d",
                            fieldCount, getterSetterRatio * 100, behavioralMethodCount);
                    codeSmells.insertRow(ctx, new CodeSmells.Row(
                            sourcePath, className, null,
                            "DATA_CLASS", severity, evidence));
                }
            }

            // Reports each method that uses other classes far more than its own. Foreign accesses
            // are foreign field reads plus calls to methods declared elsewhere. Own accesses are
            // own field reads plus same-class calls.
            private void detectFeatureEnvy(ExecutionContext ctx, String className, String sourcePath) {
                Map<JavaType.Method, Integer> foreignAccess =
                        acc.getMethodForeignAccess().get(className);
                Map<JavaType.Method, Integer> ownAccess =
                        acc.getMethodOwnAccess().get(className);
                if (foreignAccess == null || ownAccess == null) {
                    return;
                }

                // Sort methods by signature for deterministic ordering
                List<JavaType.Method> sortedMethods = new ArrayList<>(foreignAccess.keySet());
                // HashMap order is unspecified, so sorting keeps row order stable. Overloads
                // sharing a name are ordered by their parameter type lists, but their rows carry
                // only the name.
                sortedMethods.sort(Comparator.comparing(JavaType.Method::getName)
                        .thenComparing(m -> m.getParameterTypes().toString()));

                for (JavaType.Method methodType : sortedMethods) {
                    int foreign = foreignAccess.get(methodType);
                    int own = ownAccess.getOrDefault(methodType, 0);

                    // Example: 12 foreign and 5 own gives 12 > 10, a MEDIUM row. With 6 own, 12 is
                    // not greater than 12 and nothing is reported.
                    if (foreign >= 5 && foreign > 2 * own) {
                        String severity;
                        if (foreign > 30) {
                            severity = "CRITICAL";
                        } else if (foreign >= 15) {
                            severity = "HIGH";
                        } else if (foreign >= 10) {
                            severity = "MEDIUM";
                        } else {
                            severity = "LOW";
                        }

                        String evidence = String.format(
                                "foreign accesses=%d, own accesses=%d", foreign, own);
                        codeSmells.insertRow(ctx, new CodeSmells.Row(
                                sourcePath, className, methodType.getName(),
                                "FEATURE_ENVY", severity, evidence));
                    }
                }
            }

            // Tight class cohesion, the share of method pairs that touch at least one common own
            // field. Only methods with a type take part, and methods with empty sets connect to
            // nothing.
            private double computeTcc(String className) {
                Map<JavaType.Method, Set<JavaType.Variable>> fieldAccess =
                        acc.getMethodFieldAccess().get(className);
                // Under two methods there are no pairs and 0.0 is returned. That is below the 0.33
                // threshold, so cohesion never blocks a God Class report then.
                if (fieldAccess == null || fieldAccess.size() < 2) {
                    return 0.0;
                }
                List<JavaType.Method> methods = new ArrayList<>(fieldAccess.keySet());
                // Example: 4 methods give 4*3/2 = 6 pairs. 2 connected pairs give 0.333, which is
                // not below 0.33, so the class is not flagged.
                int totalPairs = methods.size() * (methods.size() - 1) / 2;
                if (totalPairs == 0) {
                    return 0.0;
                }
                int connectedPairs = 0;
                for (int i = 0; i < methods.size(); i++) {
                    Set<JavaType.Variable> fieldsI = fieldAccess.get(methods.get(i));
                    for (int j = i + 1; j < methods.size(); j++) {
                        Set<JavaType.Variable> fieldsJ = fieldAccess.get(methods.get(j));
                        if (fieldsI != null && fieldsJ != null &&
                                !Collections.disjoint(fieldsI, fieldsJ)) {
                            connectedPairs++;
                        }
                    }
                }
                return (double) connectedPairs / totalPairs;
            }

            // Counts methods that touch exactly one own field, make no foreign access and no
            // same-class calls. Any such method qualifies, such as one that only increments a
            // counter or a constructor assigning one field. It is used only when the class is not
            // data-only.
            private int countGetterSetterMethods(String className) {
                Map<JavaType.Method, Set<JavaType.Variable>> fieldAccess =
                        acc.getMethodFieldAccess().get(className);
                Map<JavaType.Method, Integer> foreignAccess =
                        acc.getMethodForeignAccess().get(className);
                Map<JavaType.Method, Set<JavaType.Method>> methodCalls =
                        acc.getMethodMethodCalls().get(className);
                Set<JavaType.Variable> fields = acc.getClassFields().get(className);
                if (fieldAccess == null || fields == null) {
                    return 0;
                }

                int count = 0;
                for (Map.Entry<JavaType.Method, Set<JavaType.Variable>> entry :
                        fieldAccess.entrySet()) {
                    // Only attributed methods appear in fieldAccess, so methods without a type are
                    // never counted as accessors.
                    JavaType.Method methodType = entry.getKey();
                    Set<JavaType.Variable> accessed = entry.getValue();
                    int foreign = foreignAccess != null ?
                            foreignAccess.getOrDefault(methodType, 0) : 0;
                    Set<JavaType.Method> calls = methodCalls != null ?
                            methodCalls.get(methodType) : null;
                    // A getter/setter touches exactly 1 own field, no foreign, no method calls
                    if (accessed.size() == 1 && foreign == 0 &&
                            (calls == null || calls.isEmpty()) &&
                            fields.containsAll(accessed)) {
                        count++;
                    }
                }
                return count;
            }
        };
    }
}
