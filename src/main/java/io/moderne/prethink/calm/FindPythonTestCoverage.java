package io.moderne.prethink.calm;

import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.testing.TestDetection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.NameTree;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.python.tree.Py;

/**
 * Identifies Python test methods/classes and behave/pytest-bdd/lettuce step
 * definitions, populating the {@link TestMapping} data table.
 *
 * <p>Methods inside a test class are recorded with the class name as test class and
 * {@code ClassName.method} as test name. Module-level {@code test_*} functions and
 * step definitions outside a test class use the source path as test class and the
 * unqualified name as test name.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindPythonTestCoverage extends Recipe {

    /**
     * Marked transient so the data table is not treated as part of the recipe's serialized state.
     */
    transient TestMapping testMapping = new TestMapping(this).withGroup("architecture");

    String displayName = "Find Python test coverage";

    String description = "Identify test methods in Python test files. Detects pytest test functions/classes, " +
            "unittest.TestCase subclasses, and behave/pytest-bdd/lettuce BDD step definitions, " +
            "and populates the TestMapping table.";

    /**
     * These keywords are the decorator names recognized as step definitions. A `*` import from a
     * BDD package enables all four at once.
     */
    private static final Set<String> BDD_STEP_DECORATORS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("given", "when", "then", "step")));

    private static final Set<String> BDD_PACKAGES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("behave", "pytest_bdd", "lettuce")));

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Step decorator names pulled in by `from behave import *`,
            // `from pytest_bdd import given, when, then`, etc.
            private final Set<String> importedBddNames = new HashSet<>();
            // Module names or aliases brought in by `import behave`, `import pytest_bdd as pb`, etc.
            private final Set<String> importedBddModules = new HashSet<>();

            // Name of the enclosing test class, if any.
            private @Nullable String currentTestClass;

            @Override
            public J visit(@Nullable Tree tree, ExecutionContext ctx) {
                // The visitor instance is reused across files, so per-file import state must be
                // cleared here. Otherwise imports from an earlier file would match decorators in a
                // later one.
                if (tree instanceof Py.CompilationUnit) {
                    // Reset the import bookkeeping for each file.
                    importedBddNames.clear();
                    importedBddModules.clear();

                    // Pre-walk the statement list so decorator names like `@given` are
                    // known before the method declarations are visited.
                    for (Statement st : ((Py.CompilationUnit) tree).getStatements()) {
                        if (st instanceof Py.MultiImport) {
                            collectBddFromImport((Py.MultiImport) st);
                        } else if (st instanceof J.Import) {
                            collectBddImport((J.Import) st);
                        }
                    }
                }
                return super.visit(tree, ctx);
            }

            /**
             * Capture the decorator names introduced by step-def-framework imports of the
             * form {@code from behave import *} or {@code from pytest_bdd import given, when, then}.
             */
            private void collectBddFromImport(Py.MultiImport mi) {
                // A plain `import behave, os` has no from-module; each name is a module import.
                if (mi.getFrom() == null) {
                    mi.getNames().forEach(this::collectBddImport);
                    return;
                }
                // The from-module must equal one of the BDD package names exactly. Submodules such
                // as `behave.runner` do not qualify.
                if (!BDD_PACKAGES.contains(mi.getFrom().toString())) {
                    return;
                }
                for (J.Import name : mi.getNames()) {
                    String n = stripLeadingDot(name.getQualid().toString());
                    if ("*".equals(n)) {
                        importedBddNames.addAll(BDD_STEP_DECORATORS);
                    } else if (BDD_STEP_DECORATORS.contains(n)) {
                        importedBddNames.add(n);
                    }
                }
                // Aliased imports such as `from pytest_bdd import given as g` are not handled.
            }

            /**
             * Capture the module name or alias of an imported BDD framework, used to
             * recognize dotted decorators such as {@code behave.given}.
             */
            private void collectBddImport(J.Import imp) {
                String module = stripLeadingDot(imp.getQualid().toString());
                if (!BDD_PACKAGES.contains(module)) {
                    return;
                }
                // When an alias is present, only the alias is recorded. After `import pytest_bdd
                // as pb`, `@pb.given` matches but `@pytest_bdd.given` does not.
                if (imp.getAlias() != null) {
                    importedBddModules.add(imp.getAlias().getSimpleName());
                } else {
                    importedBddModules.add(module);
                }
            }

            // Removes at most one leading dot, so ".behave" becomes "behave" but "..behave"
            // becomes ".behave".
            private String stripLeadingDot(String name) {
                return name.startsWith(".") ? name.substring(1) : name;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // In a non-test file the class body is not visited at all. Step definitions
                // declared inside a class there are therefore never recorded.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (!TestDetection.isPythonTestFile(sourcePath)) {
                    return classDecl;
                }
                String className = classDecl.getSimpleName();
                // Accept the pytest class convention or a unittest.TestCase subclass.
                boolean isTestClass = className.startsWith("Test") || isUnittestTestCase(classDecl);
                if (!isTestClass) {
                    // A non-test class nested in a test class leaves currentTestClass unchanged.
                    // Its methods are reported under the outer test class.
                    return super.visitClassDeclaration(classDecl, ctx);
                }
                // Save and restore the enclosing value so nested test classes report their own
                // name. After leaving them, the outer class name applies again.
                String prevTestClass = currentTestClass;
                currentTestClass = className;
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);
                currentTestClass = prevTestClass;
                return result;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // BDD step definitions are recorded regardless of the file name.
                String bddStep = bddStepName(method);
                // The step check runs before the file-name check, so step modules such as
                // `steps/login.py` are included. The method body is not visited after a match.
                if (bddStep != null) {
                    emitRow(ctx, sourcePath, bddStep);
                    return method;
                }
                if (!TestDetection.isPythonTestFile(sourcePath)) {
                    return method;
                }
                String methodName = method.getSimpleName();
                // Any name starting with "test" passes here. For example, "testLogin" passes this
                // check; the next check decides whether it counts.
                if (!methodName.startsWith("test_") && !methodName.startsWith("test")) {
                    return method;
                }
                // Names without the "test_" prefix only count inside a test class.
                if (!methodName.startsWith("test_") && currentTestClass == null) {
                    return method;
                }
                emitRow(ctx, sourcePath, methodName);
                return method;
            }

            private void emitRow(ExecutionContext ctx, String sourcePath, String methodName) {
                // Outside a test class, the source path serves as the test class.
                String testClass = currentTestClass != null ? currentTestClass : sourcePath;
                String fullTestName = currentTestClass != null ? currentTestClass + "." + methodName
                        : methodName;
                testMapping.insertRow(ctx, new TestMapping.Row(
                        sourcePath,
                        testClass,
                        fullTestName,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        0L,
                        0L
                ));
            }

            /**
             * Return the step name ("keyword text", or the method name when the decorator
             * carries no step text) if {@code method} has a BDD step decorator, else null.
             */
            private @Nullable String bddStepName(J.MethodDeclaration method) {
                // With no BDD import in the file, a local function or decorator that happens to be
                // named `given` is not treated as a step.
                if (importedBddNames.isEmpty() && importedBddModules.isEmpty()) {
                    return null;
                }
                // The first step decorator on the method decides the name; any later ones are
                // ignored.
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    String decorator = bddDecoratorKeyword(annotation);
                    if (decorator != null) {
                        String stepText = extractStringArgument(annotation);
                        // `@given("a user")` yields "given a user". `@when()` or a non-literal
                        // argument yields the method name instead.
                        return stepText != null ? decorator + " " + stepText : method.getSimpleName();
                    }
                }
                return null;
            }

            /**
             * Return the matched BDD keyword (`given` | `when` | `then` | `step`) if the
             * decorator is either:
             * - a bare identifier with that keyword that was imported from
             *   behave/pytest_bdd/lettuce, e.g. {@code @given(...)}, or
             * - a field access with that keyword whose target is an identifier in
             *   {@code importedBddModules}, e.g. {@code @behave.given(...)} or
             *   {@code @pb.then(...)} after {@code import pytest_bdd as pb}.
             */
            private @Nullable String bddDecoratorKeyword(J.Annotation annotation) {
                NameTree type = annotation.getAnnotationType();
                if (type instanceof J.Identifier) {
                    String name = ((J.Identifier) type).getSimpleName();
                    if (BDD_STEP_DECORATORS.contains(name) && importedBddNames.contains(name)) {
                        return name;
                    }
                    return null;
                }
                if (type instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) type;
                    String name = fa.getSimpleName();
                    if (!BDD_STEP_DECORATORS.contains(name)) {
                        return null;
                    }
                    // Only a single identifier target is matched. `@a.b.given` never qualifies.
                    if (fa.getTarget() instanceof J.Identifier) {
                        String alias = ((J.Identifier) fa.getTarget()).getSimpleName();
                        if (importedBddModules.contains(alias)) {
                            return name;
                        }
                    }
                }
                return null;
            }

            private @Nullable String extractStringArgument(J.Annotation annotation) {
                if (annotation.getArguments() == null) {
                    return null;
                }
                // The first string literal, or the first literal inside a parser call, wins. Later
                // arguments are not examined.
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        if (value instanceof String) {
                            return (String) value;
                        }
                    }
                    // parsers.parse("<body>") / parsers.re / parsers.cfparse
                    if (arg instanceof J.MethodInvocation && isPytestBddParser((J.MethodInvocation) arg)) {
                        J.MethodInvocation mi = (J.MethodInvocation) arg;
                        // The parser argument must be a plain string literal. A concatenation or
                        // variable yields no step text.
                        if (!mi.getArguments().isEmpty() && mi.getArguments().get(0) instanceof J.Literal) {
                            Object value = ((J.Literal) mi.getArguments().get(0)).getValue();
                            if (value instanceof String) {
                                return (String) value;
                            }
                        }
                    }
                }
                return null;
            }

            /**
             * Recognize the pytest-bdd parser factories {@code parsers.parse},
             * {@code parsers.re} and {@code parsers.cfparse}. Only a bare {@code parsers}
             * select qualifies.
             */
            private boolean isPytestBddParser(J.MethodInvocation mi) {
                String name = mi.getSimpleName();
                if (!"parse".equals(name) && !"re".equals(name) && !"cfparse".equals(name)) {
                    return false;
                }
                Expression select = mi.getSelect();
                if (select instanceof J.Identifier) {
                    return "parsers".equals(((J.Identifier) select).getSimpleName());
                }
                return false;
            }

            /**
             * Returns true if any of {@code classDecl}'s base classes (the
             * {@code extends}/{@code implements} clauses) is or derives from
             * {@code unittest.TestCase}.
             */
            private boolean isUnittestTestCase(J.ClassDeclaration classDecl) {
                if (classDecl.getExtends() != null) {
                    JavaType extendsType = classDecl.getExtends().getType();
                    if (isTestCaseType(extendsType)) {
                        return true;
                    }
                }
                if (classDecl.getImplements() != null) {
                    for (TypeTree impl : classDecl.getImplements()) {
                        JavaType implType = impl.getType();
                        if (isTestCaseType(implType)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            private boolean isTestCaseType(@Nullable JavaType type) {
                // Both the public `unittest` path and the defining `unittest.case` path are
                // checked. The assignability checks also accept indirect subclasses when type
                // attribution resolves them.
                return TypeUtils.isOfClassType(type, "unittest.TestCase") ||
                       TypeUtils.isOfClassType(type, "unittest.case.TestCase") ||
                       TypeUtils.isAssignableTo("unittest.TestCase", type) ||
                       TypeUtils.isAssignableTo("unittest.case.TestCase", type);
            }
        };
    }
}
