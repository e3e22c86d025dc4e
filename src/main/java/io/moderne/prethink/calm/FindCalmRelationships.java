/*
 * Collects method-to-method and constructor calls between classes declared in the repository and
 * writes each one as a row of the CalmRelationships data table. The scanner runs first and records
 * the fully qualified name of every type-attributed class declaration in the shared Accumulator
 * set. The visitor then walks the same sources, keeping the enclosing class, method signature and
 * source path in its own fields, and checks each invocation or `new` expression against that set.
 * The set must be complete before visiting starts, which is why the lookup is split from the
 * row-writing pass. Neither visitor edits the tree; each returns what the superclass visit
 * produces.
 */
package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.List;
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
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.CalmRelationships;

/**
 * Discovers method call relationships within the repository for building
 * CALM interaction diagrams.
 * <p>
 * Two-phase scanner/visitor design:
 * <ul>
 *   <li>Scanner: Collect all in-repo class FQNs for lookup</li>
 *   <li>Visitor: Capture method-to-method call relationships</li>
 * </ul>
 * <p>
 * Only captures calls between in-repo classes. External library calls are excluded.
 * Produces one row per method-to-method call with source/target method signatures.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindCalmRelationships extends ScanningRecipe<FindCalmRelationships.Accumulator> {

    /**
     * Lombok leaves transient fields out of the generated equals and hashCode, so the table object
     * does not affect recipe equality.
     */
    transient CalmRelationships calmRelationships = new CalmRelationships(this)
            .withGroup("architecture");

    String displayName = "Find CALM relationships";

    String description = "Discover method call relationships within the repository for building " +
            "interaction diagrams. Captures all method-to-method calls between in-repo classes. " +
            "Entity IDs are resolved by GenerateCalmMermaidDiagram when drawing CALM relationships.";

    /**
     * Returns true on every call, so each run reports that another cycle is wanted.
     */
    @Override
    public boolean causesAnotherCycle() {
        return true;
    }

    /**
     * Accumulated state: the set of all in-repo class FQNs.
     */
    @Value
    public static class Accumulator {
        /**
         * The scanner fills this set and the visitor only reads it. Being a set, a name declared
         * more than once is stored once.
         */
        Set<String> inRepoClasses;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator(new HashSet<>());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Declarations without a resolved type are not recorded. The call to super still
                // descends, so nested classes are collected too.
                JavaType.FullyQualified type = classDecl.getType();
                if (type != null) {
                    acc.getInRepoClasses().add(type.getFullyQualifiedName());
                }
                return super.visitClassDeclaration(classDecl, ctx);
            }
        };
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new JavaIsoVisitor<ExecutionContext>() {
            private @Nullable String currentClass;
            private @Nullable String currentMethod;
            private @Nullable String currentSourcePath;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                JavaType.FullyQualified type = classDecl.getType();
                if (type == null) {
                    // Returns without descending, so no call inside a class with an unresolved
                    // type, including its nested classes, produces a row.
                    return classDecl;
                }

                // The outer class name is saved and restored after the body is visited. A nested
                // class gets its own name, and the outer class resumes once it ends.
                String previousClass = currentClass;
                currentClass = type.getFullyQualifiedName();

                // Get source path
                SourceFile sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class);
                // This is set on each class entry and not restored. It always names the file that
                // holds the class being visited.
                currentSourcePath = sourceFile.getSourcePath().toString();

                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);

                currentClass = previousClass;
                return result;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // A method outside any resolved class is skipped entirely, and its body is not
                // visited.
                if (currentClass == null) {
                    return method;
                }

                String previousMethod = currentMethod;
                // The source side of a row, for example "com.acme.OrderService#place(" followed by
                // the formatted parameter types and ")". This is saved and restored like the class
                // name so that methods of local or anonymous classes nest correctly.
                currentMethod = formatMethodSignature(currentClass, method);

                J.MethodDeclaration result = super.visitMethodDeclaration(method, ctx);

                currentMethod = previousMethod;
                return result;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Calls in field initializers and initializer blocks have no enclosing method, so
                // they produce no row. Descending still reaches the methods of anonymous classes
                // in their arguments, whose calls do.
                if (currentClass == null || currentMethod == null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Without type attribution neither the target nor its signature can be known, so
                // no row is written. Nested calls are still visited.
                JavaType.Method methodType = method.getMethodType();
                if (methodType == null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Determine target class and method
                String targetClass = null;
                // This is the class that declares the invoked method, which can be a superclass or
                // interface rather than the receiver's own class.
                JavaType.FullyQualified declaringType = TypeUtils.asFullyQualified(methodType.getDeclaringType());
                if (declaringType != null) {
                    targetClass = declaringType.getFullyQualifiedName();
                }

                // Check if target class is resolved via select (e.g., "obj.method()")
                if (method.getSelect() != null && (targetClass == null || !acc.getInRepoClasses().contains(targetClass))) {
                    JavaType.FullyQualified selectType = TypeUtils.asFullyQualified(method.getSelect().getType());
                    if (selectType != null && acc.getInRepoClasses().contains(selectType.getFullyQualifiedName())) {
                        targetClass = selectType.getFullyQualifiedName();
                    }
                }

                // Only track in-repo to in-repo method calls
                if (targetClass != null && acc.getInRepoClasses().contains(targetClass)) {
                    // The class prefix is the resolved target, which may be the receiver's class
                    // rather than the declaring class. The method part comes from
                    // EntityIds.formatMethodSignature.
                    String targetMethod = formatMethodSignature(targetClass, methodType);

                    // Each matching call site inserts its own row. The CALM ids stay null here.
                    calmRelationships.insertRow(ctx, new CalmRelationships.Row(
                        currentClass,
                        currentMethod,
                        targetClass,
                        targetMethod,
                        null,  // sourceCalmId - resolved by GenerateCalmMermaidDiagram
                        null,  // targetCalmId - resolved by GenerateCalmMermaidDiagram
                        currentSourcePath
                    ));
                }

                // Descending reaches calls nested in arguments, chains and lambdas, such as
                // save(...) in "map(repository.save(order))".
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                // Outside a method no row is written, but an anonymous class body in a field
                // initializer holds methods whose calls are.
                if (currentClass == null || currentMethod == null) {
                    return super.visitNewClass(newClass, ctx);
                }

                // The instantiated type is checked against the scanned set, in the same way as
                // method calls.
                JavaType.FullyQualified targetType = TypeUtils.asFullyQualified(newClass.getType());
                if (targetType == null) {
                    return super.visitNewClass(newClass, ctx);
                }

                String targetClass = targetType.getFullyQualifiedName();
                if (acc.getInRepoClasses().contains(targetClass)) {
                    // Constructors use the name "<init>", for example "com.acme.Order#<init>("
                    // plus parameter types and ")".
                    String targetMethod = formatConstructorSignature(targetClass, newClass);

                    calmRelationships.insertRow(ctx, new CalmRelationships.Row(
                        currentClass,
                        currentMethod,
                        targetClass,
                        targetMethod,
                        null,  // sourceCalmId - resolved by GenerateCalmMermaidDiagram
                        null,  // targetCalmId - resolved by GenerateCalmMermaidDiagram
                        currentSourcePath
                    ));
                }

                return super.visitNewClass(newClass, ctx);
            }

            // This overload formats a declaration. If the method type is unresolved, the parameter
            // list is left empty, for example "Cls#run()", whatever parameters are declared.
            private String formatMethodSignature(String className, J.MethodDeclaration method) {
                StringBuilder sig = new StringBuilder();
                sig.append(className)
                   .append("#")
                   .append(method.getSimpleName())
                   .append("(");

                JavaType.Method methodType = method.getMethodType();
                if (methodType != null) {
                    List<JavaType> paramTypes = methodType.getParameterTypes();
                    for (int i = 0; i < paramTypes.size(); i++) {
                        if (i > 0) sig.append(",");
                        sig.append(EntityIds.formatType(paramTypes.get(i)));
                    }
                }
                sig.append(")");
                return sig.toString();
            }

            // This overload formats an invoked method. It delegates everything after "#" to
            // EntityIds.
            private String formatMethodSignature(String className, JavaType.Method methodType) {
                return className + "#" + EntityIds.formatMethodSignature(methodType);
            }

            private String formatConstructorSignature(String className, J.NewClass newClass) {
                StringBuilder sig = new StringBuilder();
                sig.append(className)
                   .append("#<init>(");

                // An unresolved constructor type yields "Cls#<init>()" regardless of the arguments
                // passed.
                JavaType.Method constructorType = newClass.getConstructorType();
                if (constructorType != null) {
                    List<JavaType> paramTypes = constructorType.getParameterTypes();
                    for (int i = 0; i < paramTypes.size(); i++) {
                        if (i > 0) sig.append(",");
                        sig.append(EntityIds.formatType(paramTypes.get(i)));
                    }
                }
                sig.append(")");
                return sig.toString();
            }
        };
    }
}
