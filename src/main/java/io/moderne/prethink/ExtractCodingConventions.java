/*
 * Scans Java source trees and records naming, Javadoc and static-import conventions as rows in the
 * CodingConventions data table, without changing any code. The visitor checks static imports per
 * compilation unit, then descends into classes, where class, method and variable names are tested
 * against fixed prefix, suffix and case rules. Every match goes through reportPattern, which keeps
 * a set of already reported type:pattern keys in the execution context, so each convention yields
 * one row carrying the first example seen. Each visit method returns its input or the result of
 * the default traversal.
 */
package io.moderne.prethink;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Javadoc;
import org.openrewrite.prethink.table.CodingConventions;

/**
 * Extract common coding conventions such as naming patterns, comment usage,
 * and code style preferences from the codebase.
 */
@Value
public class ExtractCodingConventions extends Recipe {

    /**
     * Receives one row per newly seen convention; marked transient so it is not part of the
     * recipe's serialized state.
     */
    transient CodingConventions codingConventions = new CodingConventions(this);

    // Key of the run's thread-safe set of patterns already reported. The set lives in the run's
    // execution context, not on the recipe, so another run of this instance reports its rows again.
    private static final String REPORTED_PATTERNS = ExtractCodingConventions.class.getName() + ".reportedPatterns";

    @Getter
    String displayName = "Extract coding conventions";

    @Getter
    String description = "Analyze the codebase to extract coding conventions including naming patterns, " +
                        "import organization, and documentation patterns.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new visitor is built on each call, but no deduplication state lives on it, so separate
        // visitors in one run still share the reported set through the context.
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Track import organization patterns
                for (J.Import imp : cu.getImports()) {
                    // Only static imports are considered; ordinary imports produce no rows.
                    if (imp.isStatic()) {
                        // Track static imports patterns
                        String pkg = getPackageFromImport(imp);
                        // getPackageFromImport drops the member and the class segment, so
                        // "org.junit.jupiter.api.Assertions.assertEquals" gives
                        // "org.junit.jupiter.api". Because the package is part of the pattern
                        // text, each distinct package becomes its own row; names with fewer than
                        // three segments give null and are skipped.
                        if (pkg != null) {
                            reportPattern(ctx, "imports", "Static imports from " + pkg,
                                        imp.getQualid().toString());
                        }
                    }
                }

                // Calling super keeps the traversal going into the class declarations of this
                // unit.
                return super.visitCompilationUnit(cu, ctx);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                String className = classDecl.getSimpleName();

                // Track class documentation patterns
                if (hasJavadoc(classDecl)) {
                    reportPattern(ctx, "comments", "Classes have Javadoc documentation", className);
                }

                // Common class prefixes
                if (className.startsWith("Abstract")) {
                    reportPattern(ctx, "naming", "Abstract prefix for abstract classes", className);
                } else if (className.startsWith("Base")) {
                    reportPattern(ctx, "naming", "Base prefix for base classes", className);
                } else if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Interface) {
                    // The second character must be uppercase so IParser matches while Item or
                    // Index do not; the length check guards charAt(1) for a one-letter name.
                    if (className.length() > 1 && Character.isUpperCase(className.charAt(1)) && className.charAt(0) == 'I') {
                        reportPattern(ctx, "naming", "I prefix for interfaces", className);
                    }
                }

                // Check for common suffixes
                for (String suffix : Arrays.asList("Impl", "Service", "Repository", "Controller",
                                                    "Handler", "Factory", "Builder", "Manager",
                                                    "Helper", "Utils", "Util", "Exception",
                                                    "Error", "Config", "Configuration", "Test",
                                                    "Tests", "Spec")) {
                    // Suffixes are tried in list order and the loop stops at the first match, so
                    // UserServiceImpl counts only under Impl and each class adds at most one
                    // suffix row.
                    if (className.endsWith(suffix)) {
                        reportPattern(ctx, "naming", suffix + " suffix for classes", className);
                        break;
                    }
                }

                // The default traversal visits the class body, which is how fields, methods and
                // nested classes reach the visitors below.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                String methodName = method.getSimpleName();

                // Track method documentation patterns
                if (hasJavadoc(method)) {
                    reportPattern(ctx, "comments", "Methods have Javadoc documentation", methodName);
                }

                // Common method prefixes
                for (String prefix : Arrays.asList("get", "set", "is", "has", "can", "should",
                                                    "create", "build", "find", "delete", "update", "save",
                                                    "load", "init", "handle", "process", "validate",
                                                    "convert", "parse", "format")) {
                    // A prefix counts only when more characters follow and the next one is
                    // uppercase: isEmpty matches is*, while settle or a bare get match nothing.
                    // Only the first matching prefix in list order is reported.
                    if (methodName.startsWith(prefix) && methodName.length() > prefix.length() &&
                        Character.isUpperCase(methodName.charAt(prefix.length()))) {
                        reportPattern(ctx, "naming", prefix + "* method naming pattern", methodName);
                        break;
                    }
                }

                // Returning without calling super stops descent here, so parameters, local
                // variables and local or anonymous classes inside method bodies are never
                // examined.
                return method;
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                for (J.VariableDeclarations.NamedVariable var : multiVariable.getVariables()) {
                    String varName = var.getSimpleName();

                    // Check for constant naming convention
                    if (multiVariable.hasModifier(J.Modifier.Type.Static) &&
                        multiVariable.hasModifier(J.Modifier.Type.Final)) {
                        // Modifiers belong to the whole declaration, so every variable in "static
                        // final int A, b;" is tested as a constant; a name matching neither case
                        // rule, such as Logger, adds nothing.
                        if (isUpperSnakeCase(varName)) {
                            reportPattern(ctx, "naming", "UPPER_SNAKE_CASE for constants", varName);
                        } else if (isCamelCase(varName)) {
                            reportPattern(ctx, "naming", "camelCase for constants", varName);
                        }
                    }
                    // Check for field naming with underscore prefix
                    else if (varName.startsWith("_")) {
                        // The underscore and m-prefix rules apply to any declaration that is not
                        // both static and final and that the traversal reaches, not only to
                        // fields.
                        reportPattern(ctx, "naming", "_prefix for fields", varName);
                    } else if (varName.startsWith("m") && varName.length() > 1 &&
                              Character.isUpperCase(varName.charAt(1))) {
                        // mCount matches because the character after m is uppercase; max and a
                        // bare m do not.
                        reportPattern(ctx, "naming", "mPrefix (Hungarian notation) for fields", varName);
                    }
                }

                // Returned without super, so initializers such as lambdas or anonymous classes in
                // field values are not visited.
                return multiVariable;
            }

            // The first example reported for a key is the only one kept. The set lives in the
            // execution context, so deduplication spans every file and cycle of one run.
            private void reportPattern(ExecutionContext ctx, String type, String pattern, String example) {
                // The key joins kind and pattern text, for example "naming:Impl suffix for
                // classes", so identical text under different kinds stays distinct.
                String key = type + ":" + pattern;
                // The set is created on first use and the same instance is returned afterwards;
                // the synchronized wrapper lets concurrent visits share it.
                Set<String> reportedPatterns = ctx.computeMessageIfAbsent(REPORTED_PATTERNS,
                        k -> Collections.synchronizedSet(new HashSet<>()));
                // Set.add returns true only for a key not yet present, so checking and recording
                // happen in one step and each row is written once.
                if (reportedPatterns.add(key)) {
                    // New pattern - insert row
                    codingConventions.insertRow(ctx, new CodingConventions.Row(
                            type,
                            pattern,
                            example,
                            null,
                            "project-wide"
                    ));
                }
            }

            // Only a Javadoc comment in the declaration's own prefix counts; block or line
            // comments do not, and any other tree type gives false.
            private boolean hasJavadoc(J tree) {
                if (tree instanceof J.ClassDeclaration) {
                    J.ClassDeclaration cd = (J.ClassDeclaration) tree;
                    return cd.getComments().stream()
                            .anyMatch(c -> c instanceof Javadoc);
                } else if (tree instanceof J.MethodDeclaration) {
                    J.MethodDeclaration md = (J.MethodDeclaration) tree;
                    return md.getComments().stream()
                            .anyMatch(c -> c instanceof Javadoc);
                }
                return false;
            }

            // Removes the last two dot-separated segments, the member and its class; a wildcard
            // such as org.junit.Assert.* gives org.junit.
            private @Nullable String getPackageFromImport(J.Import imp) {
                String qualid = imp.getQualid().toString();
                int lastDot = qualid.lastIndexOf('.');
                if (lastDot > 0) {
                    String beforeMember = qualid.substring(0, lastDot);
                    int secondLastDot = beforeMember.lastIndexOf('.');
                    if (secondLastDot > 0) {
                        return beforeMember.substring(0, secondLastDot);
                    }
                }
                return null;
            }

            private boolean isUpperSnakeCase(String s) {
                // Requires an uppercase letter first, then uppercase letters, digits or
                // underscores: MAX_SIZE and A pass, _X and Max fail.
                return Pattern.matches("[A-Z][A-Z0-9_]*", s);
            }

            private boolean isCamelCase(String s) {
                // Accepts a lowercase first letter followed only by letters or digits, so logger
                // passes and log_level fails.
                return s.length() > 0 && Character.isLowerCase(s.charAt(0)) &&
                       Pattern.matches("[a-z][a-zA-Z0-9]*", s);
            }
        };
    }

}
