/*
 * Visits each method declaration in files of the test source set and adds TestQualityIssues rows
 * for two problems: a non-private, non-abstract method whose name starts with "test" but has none
 * of the listed test annotations, and a test disabled or skipped with no reason given.
 * visitMethodDeclaration works out the file path, language and enclosing class name once, runs the
 * annotation check itself and hands those values to checkSkippedWithoutReason. Java annotations
 * are recognized by their resolved fully qualified type, and annotations with no resolved type are
 * handled as Python decorators matched by simple name. The declaration is returned unchanged
 * without calling super, so the visitor does not descend into method bodies.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects methods that look like tests but will not be executed by the test runner,
 * and tests skipped without a documented reason.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGhostTests extends Recipe {

    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    @Getter
    final String displayName = "Find ghost tests";

    @Getter
    final String description = "Detect methods that look like tests but will not be executed by the test runner, and tests skipped without a documented reason.";

    private static final Set<String> TEST_ANNOTATIONS = new HashSet<>(Arrays.asList(
            "org.junit.Test",
            "org.junit.jupiter.api.Test",
            "org.junit.jupiter.params.ParameterizedTest",
            "org.junit.jupiter.api.RepeatedTest",
            "org.testng.annotations.Test"
    ));

    private static final Set<String> DISABLED_ANNOTATIONS = new HashSet<>(Arrays.asList(
            "org.junit.jupiter.api.Disabled",
            "org.junit.Ignore"
    ));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        TreeVisitor<?, ExecutionContext> precondition = new HasSourceSet("test").getVisitor();
        return Preconditions.check(precondition, new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Both values are computed once per method and passed to both checks;
                // firstEnclosingOrThrow requires the cursor to be inside a source file.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                String language = TestDetection.sourceLanguage(getCursor());

                String className = "";
                J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                if (classDecl != null && classDecl.getType() != null) {
                    className = classDecl.getType().getFullyQualifiedName();
                }

                String methodName = method.getSimpleName();

                // Check 1: Method looks like a test but has no annotation. pytest and unittest run
                // Python test_ functions by their name alone, so only Java methods need one.
                if (methodName.startsWith("test") && !"python".equals(language)) {
                    boolean hasTestAnnotation = hasAnyAnnotation(method, TEST_ANNOTATIONS);
                    // Private and abstract methods are exempt, so a private helper testData() or
                    // an abstract testFlow() adds no row; a method carrying only @Disabled and no
                    // @Test is still reported here.
                    if (!hasTestAnnotation && !isPrivate(method) && !isAbstract(method)) {
                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath, className, methodName,
                                "missing annotation", "medium", language,
                                "Method " + methodName + "() looks like a test but has no @Test annotation. " +
                                "It will not be executed by the test runner. Add @Test or rename if not intended as a test."));
                    }
                }

                // Check 2: Tests skipped without a reason
                checkSkippedWithoutReason(method, ctx, sourcePath, className, methodName, language);

                // The declaration goes back unchanged, so this recipe only reports and never
                // edits.
                return method;
            }

            private boolean hasAnyAnnotation(J.MethodDeclaration method, Set<String> annotationFqns) {
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    // asFullyQualified yields null when the annotation type did not resolve, and
                    // such annotations are passed over rather than matched by name.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType != null && annotationFqns.contains(annoType.getFullyQualifiedName())) {
                        return true;
                    }
                }
                return false;
            }

            private boolean isPrivate(J.MethodDeclaration method) {
                return method.getModifiers().stream()
                        .anyMatch(mod -> mod.getType() == J.Modifier.Type.Private);
            }

            private boolean isAbstract(J.MethodDeclaration method) {
                return method.getModifiers().stream()
                        .anyMatch(mod -> mod.getType() == J.Modifier.Type.Abstract);
            }

            // Runs for every method declaration whatever its name, so a @Disabled method called
            // setup() is checked too, and it can add one row per qualifying annotation.
            private void checkSkippedWithoutReason(J.MethodDeclaration method, ExecutionContext ctx,
                                                    String sourcePath, String className, String methodName,
                                                    String language) {
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        // Python: decorators like @pytest.mark.skip
                        String annoName = annotation.getSimpleName();
                        // Any annotation without a resolved type ends up here, and it is reported
                        // only if its simple name is exactly one of these two strings.
                        if ("pytest.mark.skip".equals(annoName) || "skip".equals(annoName)) {
                            // Check if there's a reason argument
                            if (!hasReasonArgument(annotation)) {
                                // The message always names @pytest.mark.skip, even when the
                                // decorator was written as a bare skip.
                                String annoDisplay = "@pytest.mark.skip";
                                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                        sourcePath, className, methodName,
                                        "skipped without reason", "medium", language,
                                        annoDisplay + " without reason on " + methodName + "(). " +
                                        "Skipped tests without documented reasons accumulate silently. " +
                                        "Add a reason: " + annoDisplay + "(reason=\"reason\")."));
                            }
                        }
                        // continue keeps the null annoType away from the Java branch below.
                        continue;
                    }
                    String fqn = annoType.getFullyQualifiedName();
                    if (DISABLED_ANNOTATIONS.contains(fqn)) {
                        // Check if annotation has a non-empty argument (string reason or value)
                        if (!hasNonEmptyArgument(annotation)) {
                            // Only org.junit.jupiter.api.Disabled in the set contains "Disabled",
                            // so any other match must be org.junit.Ignore.
                            String annoDisplay = fqn.contains("Disabled") ? "@Disabled" : "@Ignore";
                            testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                    sourcePath, className, methodName,
                                    "skipped without reason", "medium", language,
                                    annoDisplay + " without reason on " + methodName + "(). " +
                                    "Skipped tests without documented reasons accumulate silently. " +
                                    "Add a reason: " + annoDisplay + "(\"reason\")."));
                        }
                    }
                }
            }

            // Returns true on the first argument that counts as a reason. @Disabled and
            // @Disabled("") give false, @Disabled("flaky") gives true, and @Disabled(value = "")
            // also gives true because an assignment is not a literal; an empty-argument marker
            // (J.Empty) is skipped.
            private boolean hasNonEmptyArgument(J.Annotation annotation) {
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return false;
                }
                for (Expression arg : annotation.getArguments()) {
                    // Skip J.Empty arguments
                    if (arg instanceof J.Empty) {
                        continue;
                    }
                    // Check string literals for non-empty values
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        if (value instanceof String && !((String) value).isEmpty()) {
                            return true;
                        }
                        // An empty or non-string literal is not a reason, but the loop goes on to
                        // any later arguments.
                        continue;
                    }
                    // Any non-literal argument (assignment, method invocation, etc.) is treated as a reason
                    return true;
                }
                return false;
            }

            // Only a keyword argument named reason counts: @pytest.mark.skip(reason="slow") gives
            // true, while @pytest.mark.skip("slow") gives false because a positional string is not
            // a J.Assignment.
            private boolean hasReasonArgument(J.Annotation annotation) {
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return false;
                }
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier &&
                                "reason".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
