/*
 * Classifies OpenRewrite tree elements as test code, using annotation types plus naming and path
 * heuristics. Method and class detection share walksToTestMarker, which follows meta-annotations
 * depth-first toward a fixed set of marker names. isTestClass falls back to scanning the class's
 * own methods through isTestMethod. The opaque and integration checks compare exact annotation
 * names against fixed lists, and the integration check also looks at source-set markers and the
 * file path. The language helpers decide by compilation unit type or by substrings of the path;
 * all members are static and read only immutable sets.
 */
package io.moderne.prethink.testing;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.openrewrite.Cursor;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.tree.JS;
import org.openrewrite.python.tree.Py;

/**
 * Shared heuristics for detecting test code.
 * <p>
 * The class also exposes supporting helpers: opaque-test markers (ArchUnit, JMH Benchmark), integration
 * test / source-set detection, and a simple assertion-in-body check.
 */
public final class TestDetection {

    private static final Set<String> TEST_MARKER_ANNOTATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "org.junit.Test",
        "org.junit.jupiter.api.Test",
        "org.junit.jupiter.api.TestTemplate",
        "org.junit.platform.commons.annotation.Testable",
        "org.testng.annotations.Test",
        "io.cucumber.java.StepDefinitionAnnotation",
        "cucumber.runtime.java.StepDefAnnotation"
    )));

    private static final Set<String> CLASS_OPAQUE_MARKERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "com.tngtech.archunit.junit.AnalyzeClasses",
        "org.springframework.boot.test.context.SpringBootTest",
        "org.springframework.test.context.ContextConfiguration",
        "org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest",
        "org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest",
        "org.springframework.boot.test.autoconfigure.jdbc.JdbcTest",
        "org.junit.runner.RunWith",
        "org.junit.jupiter.api.extension.ExtendWith"
    )));

    /**
     * Compared against the leading annotations of methods declared directly in the class body.
     */
    private static final Set<String> METHOD_OPAQUE_MARKERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "com.tngtech.archunit.junit.ArchTest",
        "org.openjdk.jmh.annotations.Benchmark"
    )));

    private TestDetection() {
    }

    public static boolean isTestMethod(J.MethodDeclaration method) {
        for (J.Annotation annotation : method.getLeadingAnnotations()) {
            // Each annotation gets a fresh visited set, so names seen while walking one annotation
            // never cut short the walk of the next.
            if (walksToTestMarker(TypeUtils.asFullyQualified(annotation.getType()), new HashSet<>())) {
                return true;
            }
        }
        // The fallback is a case-sensitive prefix test: "testParse" and even "testimony" match,
        // "TestParse" does not.
        return method.getSimpleName().startsWith("test");
    }

    public static boolean isTestClass(J.ClassDeclaration classDecl) {
        for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
            // Annotations whose type did not resolve are skipped rather than ending the check.
            if (annoType == null) {
                continue;
            }
            String fqn = annoType.getFullyQualifiedName();
            // These three are accepted by exact name before any meta walk, so a class carrying
            // @RunWith or @ExtendWith counts as a test class even with no test methods.
            if ("org.junit.runner.RunWith".equals(fqn)
                || "org.junit.jupiter.api.extension.ExtendWith".equals(fqn)
                || "org.testng.annotations.Test".equals(fqn)) {
                return true;
            }
            if (walksToTestMarker(annoType, new HashSet<>())) {
                return true;
            }
        }
        // Only direct members are checked, so methods of nested classes are ignored, and the name
        // fallback means a single method named testX is enough.
        if (classDecl.getBody() != null) {
            for (Statement s : classDecl.getBody().getStatements()) {
                if (s instanceof J.MethodDeclaration && isTestMethod((J.MethodDeclaration) s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns {@code true} when the class carries an annotation that makes its tests opaque — ArchUnit's
     * {@code @AnalyzeClasses}, an {@code @RunWith}/{@code @ExtendWith}, a Spring test context or slice annotation
     * ({@code @SpringBootTest}, {@code @ContextConfiguration}, {@code @DataJpaTest}, {@code @WebMvcTest},
     * {@code @JdbcTest}) — or declares a method annotated with {@code @ArchTest} or JMH's {@code @Benchmark}.
     */
    public static boolean isOpaqueTest(J.ClassDeclaration classDecl) {
        for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
            JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
            if (annoType != null && CLASS_OPAQUE_MARKERS.contains(annoType.getFullyQualifiedName())) {
                return true;
            }
        }
        if (classDecl.getBody() != null) {
            for (Statement s : classDecl.getBody().getStatements()) {
                // Fields, initializers and nested classes are skipped.
                if (!(s instanceof J.MethodDeclaration)) {
                    continue;
                }
                for (J.Annotation a : ((J.MethodDeclaration) s).getLeadingAnnotations()) {
                    JavaType.FullyQualified at = TypeUtils.asFullyQualified(a.getType());
                    if (at != null && METHOD_OPAQUE_MARKERS.contains(at.getFullyQualifiedName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Follows meta-annotations recursively until a known test marker is found; visited guards against cycles.
    private static boolean walksToTestMarker(JavaType.FullyQualified type, Set<String> visited) {
        if (type == null) {
            return false;
        }
        String fqn = type.getFullyQualifiedName();
        // add returns false for a name already seen, which ends cycles between annotations that
        // meta-annotate each other and visits shared ancestors only once.
        if (!visited.add(fqn)) {
            return false;
        }
        if (TEST_MARKER_ANNOTATIONS.contains(fqn)) {
            return true;
        }
        // Depth-first over the meta-annotations the type attribution reports, returning at the
        // first branch that reaches a marker.
        for (JavaType.FullyQualified meta : type.getAnnotations()) {
            if (walksToTestMarker(meta, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the source file look like an integration test? Matches classes ending in
     * {@code IT}/{@code IntegrationTest}, classes annotated with
     * {@code SpringBootTest}/{@code Testcontainers}/{@code DataJpaTest}, a JavaSourceSet whose name contains
     * {@code integ}/{@code integration}/{@code functional}, or a file path containing
     * {@code /integration/} or {@code /e2e/}.
     */
    public static boolean isIntegrationTest(Cursor cursor) {
        // Throws when the cursor has no enclosing SourceFile.
        SourceFile sourceFile = cursor.firstEnclosingOrThrow(SourceFile.class);
        String sourcePath = sourceFile.getSourcePath().toString();

        // Runs before the class checks and applies even when the cursor is outside any class;
        // "integ" already covers "integration", so "integTest" matches but "itest" does not.
        for (JavaSourceSet sourceSet : sourceFile.getMarkers().findAll(JavaSourceSet.class)) {
            String name = sourceSet.getName().toLowerCase();
            if (name.contains("integ") || name.contains("integration") || name.contains("functional")) {
                return true;
            }
        }

        // Only the nearest enclosing class is examined, so for a nested class the outer class's
        // name and annotations are not consulted.
        J.ClassDeclaration classDecl = cursor.firstEnclosing(J.ClassDeclaration.class);
        if (classDecl != null) {
            String className = classDecl.getSimpleName();
            // Case-sensitive suffixes: "OrderIT" and "OrderIntegrationTest" match, "OrderIt" does
            // not.
            if (className.endsWith("IT") || className.endsWith("IntegrationTest")) {
                return true;
            }
            for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                if (annoType != null) {
                    String fqn = annoType.getFullyQualifiedName();
                    if ("org.springframework.boot.test.context.SpringBootTest".equals(fqn) ||
                        "org.testcontainers.junit.jupiter.Testcontainers".equals(fqn) ||
                        "org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest".equals(fqn)) {
                        return true;
                    }
                }
            }
        }

        String lowerPath = sourcePath.toLowerCase();
        // Both separators are checked so Windows-style paths match too, and the directory name
        // must sit whole between separators, so "/integration-tests/" does not match.
        return lowerPath.contains("/integration/") || lowerPath.contains("/e2e/") ||
                lowerPath.contains("\\integration\\") || lowerPath.contains("\\e2e\\");
    }

    /**
     * Does the test method body contain a visible assertion? This is a name-based heuristic: it looks for
     * invocations whose names start with {@code assert}, {@code verify}, {@code expect} or {@code should},
     * or are named {@code fail}.
     */
    public static boolean hasAssertionInBody(J.MethodDeclaration method) {
        if (method.getBody() == null) {
            return false;
        }
        // A one-element array serves as a mutable flag: the visitor sets it as its context, and it
        // is read after the visit.
        boolean[] found = {false};
        new JavaIsoVisitor<boolean[]>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation invocation, boolean[] f) {
                // Once a match is found, super is no longer called, so the rest of the subtree
                // under each later invocation is pruned.
                if (f[0]) {
                    return invocation;
                }
                String name = invocation.getSimpleName();
                // Matching is case-sensitive and on the simple name only, so assertThat,
                // verifyNoMoreInteractions and shouldBe all count, whatever the receiver.
                if (name.startsWith("assert") || name.startsWith("verify") || name.startsWith("expect") ||
                        name.startsWith("should") || "fail".equals(name)) {
                    f[0] = true;
                }
                // Descends into the receiver and arguments, so an assertion nested as
                // foo(assertX()) is still found.
                return super.visitMethodInvocation(invocation, f);
            }
        }.visit(method.getBody(), found);
        return found[0];
    }

    public static boolean isJsTestFile(String sourcePath) {
        // Case-sensitive substring tests: "cart.test.js", "cart.spec.ts" and
        // "src/__tests__/cart.js" all match.
        return sourcePath.contains(".test.") || sourcePath.contains(".spec.") ||
                sourcePath.contains("__tests__/") || sourcePath.contains("__tests__\\");
    }

    public static boolean isPythonTestFile(String sourcePath) {
        // Loose substring tests: "test_models.py" matches via "test_", "models_test.py" via
        // "_test", and any path containing "features/" matches regardless of file name.
        return sourcePath.contains("test_") || sourcePath.contains("_test") ||
                sourcePath.contains("/test/") || sourcePath.contains("/tests/") ||
                sourcePath.contains("\\test\\") || sourcePath.contains("\\tests\\") ||
                sourcePath.endsWith("/tests.py") || sourcePath.endsWith("\\tests.py") ||
                sourcePath.endsWith("conftest.py") ||
                sourcePath.contains("features/") || sourcePath.contains("features\\") ||
                sourcePath.endsWith("terrain.py");
    }

    /**
     * Returns the source file's language tag — {@code "java"}, {@code "javascript"},
     * or {@code "python"} — by inspecting the enclosing compilation unit type.
     */
    public static String sourceLanguage(Cursor cursor) {
        SourceFile sourceFile = cursor.firstEnclosingOrThrow(SourceFile.class);
        // Python is checked before JavaScript, and every other source file type, Java or not, is
        // reported as "java".
        if (sourceFile instanceof Py.CompilationUnit) {
            return "python";
        } else if (sourceFile instanceof JS.CompilationUnit) {
            return "javascript";
        }
        return "java";
    }

    public static boolean isPython(Cursor cursor) {
        // Throws when the cursor has no enclosing SourceFile, the same as sourceLanguage.
        return cursor.firstEnclosingOrThrow(SourceFile.class) instanceof Py.CompilationUnit;
    }
}
