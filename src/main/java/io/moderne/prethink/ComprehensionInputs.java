package io.moderne.prethink;

import io.moderne.prethink.testing.TestDetection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.FindSourceFiles;
import org.openrewrite.Preconditions;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * The choice of methods and the method prompt inputs that ComprehendCode and
 * ComprehendCodeTokenCounter share, so that the token estimate is made on what the model would be
 * sent.
 */
final class ComprehensionInputs {

    private ComprehensionInputs() {
    }

    @Value
    static class UnitTest {
        String code;
        Set<JavaType.Method> calledMethods;
    }

    /**
     * Gathers the test methods of test sources, as FindTestCoverage maps them, indexed by the
     * simple names of the methods they call, so a method looks only at the tests that may call it.
     */
    static TreeVisitor<?, ExecutionContext> unitTestScanner(Map<String, List<UnitTest>> testsByCalledName) {
        return Preconditions.check(new HasSourceSet("test").getVisitor(), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                if (method.getMethodType() == null || method.getBody() == null || !TestDetection.isTestMethod(method)) {
                    return method;
                }
                UnitTest test = new UnitTest(method.printTrimmed(getCursor()), new HashSet<>());
                new JavaIsoVisitor<Set<JavaType.Method>>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, Set<JavaType.Method> called) {
                        if (invocation.getMethodType() != null) {
                            called.add(invocation.getMethodType());
                        }
                        return super.visitMethodInvocation(invocation, called);
                    }
                }.visit(method.getBody(), test.getCalledMethods());
                for (String name : test.getCalledMethods().stream().map(JavaType.Method::getName).collect(Collectors.toSet())) {
                    testsByCalledName.computeIfAbsent(name, n -> new ArrayList<>()).add(test);
                }
                return method;
            }
        });
    }

    /**
     * Go test files carry no source set marker; their name marks them.
     */
    static TreeVisitor<?, ExecutionContext> inMainSources(TreeVisitor<?, ExecutionContext> visitor) {
        return Preconditions.check(Preconditions.and(
                Preconditions.not(new HasSourceSet("test").getVisitor()),
                Preconditions.not(new FindSourceFiles("**/*_test.go").getVisitor())), visitor);
    }

    /**
     * Visits the methods that are described: those with a type and a body, in classes with a type.
     * Like FindTestCoverage's scanner it does not descend into method bodies, so local classes
     * are left out.
     */
    abstract static class MethodsToComprehend extends JavaIsoVisitor<ExecutionContext> {

        abstract void comprehend(J.MethodDeclaration method, JavaType.Method methodType, ExecutionContext ctx);

        @Override
        public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
            if (classDecl.getType() == null) {
                return classDecl;
            }
            return super.visitClassDeclaration(classDecl, ctx);
        }

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            JavaType.Method methodType = method.getMethodType();
            if (methodType != null && method.getBody() != null) {
                comprehend(method, methodType, ctx);
            }
            return method;
        }
    }

    /**
     * The code of the tests that call the method, matched the way FindTestCoverage matches them.
     * Never null: langchain4j throws on a null template value.
     */
    static String unitTests(JavaType.Method method, Map<String, List<UnitTest>> testsByCalledName) {
        Set<String> codes = new LinkedHashSet<>();
        for (UnitTest test : testsByCalledName.getOrDefault(method.getName(), Collections.emptyList())) {
            for (JavaType.Method called : test.getCalledMethods()) {
                if (TypeUtils.isOfType(called, method)) {
                    codes.add(test.getCode());
                    break;
                }
            }
        }
        return codes.isEmpty() ? "No unit tests call this method." : String.join("\n\n", codes);
    }

    /**
     * A short text on the class enclosing the cursor (the class itself for a class cursor): its
     * kind, name, annotations and supertypes. Go has no classes, so a Go declaration gets its
     * package and, for a func, its receiver or package type.
     */
    static String architecturalContext(Cursor cursor) {
        J.ClassDeclaration classDecl = cursor.firstEnclosing(J.ClassDeclaration.class);
        if (classDecl == null) {
            Go.CompilationUnit cu = cursor.firstEnclosing(Go.CompilationUnit.class);
            J.Identifier pkg = cu == null ? null : cu.getPackageDecl();
            StringBuilder context = new StringBuilder("Declared at the top level of ")
                    .append(pkg == null ? "its file" : "Go package " + pkg.getSimpleName());
            J.MethodDeclaration method = cursor.firstEnclosing(J.MethodDeclaration.class);
            if (method != null && method.getMethodType() != null) {
                context.append(", on ").append(method.getMethodType().getDeclaringType().getFullyQualifiedName());
            }
            return context.append('.').toString();
        }

        JavaType.FullyQualified type = classDecl.getType();
        StringBuilder context = new StringBuilder(classDecl.getKind().name().toLowerCase())
                .append(' ').append(type == null ? classDecl.getSimpleName() : type.getFullyQualifiedName());
        if (!classDecl.getLeadingAnnotations().isEmpty()) {
            context.append(", annotated with ").append(classDecl.getLeadingAnnotations().stream()
                    .map(a -> "@" + a.getSimpleName())
                    .collect(Collectors.joining(" ")));
        }
        // java.lang.Object says nothing; Enum and Record still tell the kind of class.
        if (type != null && type.getSupertype() != null && !"java.lang.Object".equals(type.getSupertype().getFullyQualifiedName())) {
            context.append(", extends ").append(type.getSupertype().getFullyQualifiedName());
        }
        if (type != null && !type.getInterfaces().isEmpty()) {
            context.append(classDecl.getKind() == J.ClassDeclaration.Kind.Type.Interface ? ", extends " : ", implements ")
                    .append(type.getInterfaces().stream()
                            .map(JavaType.FullyQualified::getFullyQualifiedName)
                            .collect(Collectors.joining(", ")));
        }
        return context.append('.').toString();
    }
}
