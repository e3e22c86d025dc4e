/*
 * Scans Go compilation units and records naming conventions, one row per convention, using the
 * first matching identifier as the example. The visitor accepts only Go compilation units. It
 * checks the package name and type declaration names in preVisit, and function and variable names
 * in the two visit methods. Every match goes through emit, which dedupes on convention type and
 * pattern against the recipe-level reported set. As a result, each pattern is written at most once
 * across all files this recipe instance visits.
 */
package io.moderne.prethink;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.prethink.table.CodingConventions;

/**
 * Detect Go naming patterns. Stores rows in {@link CodingConventions}.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindGoCodingConventions extends Recipe {

    private final transient CodingConventions codingConventions = new CodingConventions(this);

    /**
     * Holds "type|pattern" keys that have already been written. It belongs to the recipe, so every
     * visitor it returns shares it, and nothing in this code clears it.
     */
    private final transient Set<String> reported = new HashSet<>();

    private final String displayName = "Find Go coding conventions";

    private final String description = "Detect Go naming patterns (package names, exported vs unexported, " +
            "interface -er suffix, error variable prefix, test prefix).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                if (tree instanceof Go.CompilationUnit) {
                    J.Identifier pkg = ((Go.CompilationUnit) tree).getPackageDecl();
                    if (pkg != null) {
                        String name = pkg.getSimpleName();
                        // A name counts when lowercasing leaves it unchanged and it has no
                        // underscore: "httputil" matches, while "http_util" and "HTTPUtil" do not.
                        if (name.toLowerCase().equals(name) && !name.contains("_")) {
                            emit(ctx, "naming", "package names are lowercase single-word", name);
                        }
                    }
                } else if (tree instanceof Go.TypeDecl) {
                    Go.TypeDecl td = (Go.TypeDecl) tree;
                    String name = td.getName().getSimpleName();
                    // The interface check does not skip the case-based checks below, so an
                    // exported interface such as "Reader" yields both the -er row and the
                    // CapitalCase row.
                    if (td.getDefinition() instanceof Go.InterfaceType) {
                        if (name.endsWith("er") && name.length() > 2
                                && Character.isUpperCase(name.charAt(0))) {
                            emit(ctx, "naming", "interface type names use the -er suffix", name);
                        }
                    }
                    // The isEmpty test guards charAt(0). A name starting with neither an upper-
                    // nor a lower-case letter, such as "_x", emits nothing.
                    if (!name.isEmpty() && Character.isUpperCase(name.charAt(0))) {
                        emit(ctx, "naming", "exported types use CapitalCase", name);
                    } else if (!name.isEmpty() && Character.isLowerCase(name.charAt(0))) {
                        emit(ctx, "naming", "unexported types use camelCase", name);
                    }
                }
                return tree;
            }

            // Lives in the visitor rather than the recipe, so only the first Test-prefixed
            // function this visitor sees reaches emit.
            private final AtomicInteger testCounter = new AtomicInteger();

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration m, ExecutionContext ctx) {
                String name = m.getSimpleName();
                // The fifth character must be upper case: "TestParse" matches, but "Testify" and a
                // bare "Test" do not.
                if (name.length() > 4 && name.startsWith("Test") && Character.isUpperCase(name.charAt(4))) {
                    if (testCounter.incrementAndGet() == 1) {
                        emit(ctx, "naming", "test functions use the TestXxx prefix", name);
                    }
                }
                return super.visitMethodDeclaration(m, ctx);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations vd, ExecutionContext ctx) {
                for (J.VariableDeclarations.NamedVariable v : vd.getVariables()) {
                    String name = v.getSimpleName();
                    // Index 3 must be upper case: "ErrNotFound" matches, but "Errors" does not.
                    if (name.startsWith("Err") && name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
                        emit(ctx, "naming", "sentinel error variables use the ErrXxx prefix", name);
                    }
                }
                return super.visitVariableDeclarations(vd, ctx);
            }

            private void emit(ExecutionContext ctx, String type, String pattern, String example) {
                // The example is not part of the key, so the first identifier seen for a pattern
                // is the one stored.
                String key = type + "|" + pattern;
                if (!reported.add(key)) {
                    return;
                }
                codingConventions.insertRow(ctx, new CodingConventions.Row(
                        type, pattern, example, null, "project-wide"));
            }
        };
    }
}
