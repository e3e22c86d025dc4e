package io.moderne.prethink.calm;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.csharp.CSharpIsoVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Base {@link org.openrewrite.csharp.CSharpIsoVisitor} that restores C#
 * attribute awareness to OpenRewrite's uniform Java AST.
 *
 * <p>Attributes written ahead of a declaration ({@code [Fact]},
 * {@code [Key]} ...) are carried by a {@code Cs.AnnotatedStatement} that wraps
 * the declaration. This visitor captures
 * {@code Cs.AnnotatedStatement.getAttributeLists()} while the wrapped statement
 * is visited, hands them to the class and method hooks below, and otherwise
 * exposes them through {@link #currentAttributes()}.
 *
 * <h3>Usage</h3>
 * Subclass and override {@code visitClassDeclaration} /
 * {@code visitMethodDeclaration} hooks that accept the leading attribute list:
 * <pre>{@code
 * public class MyDotNetCallGraph extends CSharpAttributeAwareVisitor<ExecutionContext> {
 *     @Override
 *     protected J.MethodDeclaration visitMethodDeclaration(
 *             J.MethodDeclaration method, List<J.Annotation> attrs, ExecutionContext ctx) {
 *         return super.visitMethodDeclaration(method, ctx);
 *     }
 * }
 * }</pre>
 *
 * <p>The class is a mutable visitor: it keeps the pending attributes between
 * visit calls.
 */
public abstract class CSharpAttributeAwareVisitor<P> extends CSharpIsoVisitor<P> {

    /**
     * Attributes of the innermost enclosing annotated statement that no class or method hook has
     * claimed yet. The list is empty outside any annotated statement.
     */
    private List<J.Annotation> pendingAttributes = Collections.emptyList();

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        // Only C# compilation units are visited, so the Cs casts and hooks below never see sources
        // in other languages.
        return sourceFile instanceof Cs.CompilationUnit;
    }

    @Override
    public Cs.AnnotatedStatement visitAnnotatedStatement(Cs.AnnotatedStatement annotated, P p) {
        // The outer value is saved and restored in finally, even when the visit throws. Nested
        // annotated statements therefore cannot leak their attributes to later siblings.
        List<J.Annotation> previous = pendingAttributes;
        pendingAttributes = CSharpAttributes.flatten(annotated.getAttributeLists());
        try {
            return super.visitAnnotatedStatement(annotated, p);
        } finally {
            pendingAttributes = previous;
        }
    }

    /**
     * Captures the pending attributes and defers to {@link #visitClassDeclaration(J.ClassDeclaration, List, Object)}.
     * The attributes slot is claimed (cleared) before control flows to the
     * subclass so deeper attribute-bearing children can't accidentally inherit
     * the class's attributes.
     */
    @Override
    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, P p) {
        // The attributes are claimed before the subclass hook runs. Members in the class body then
        // start with an empty list instead of the class's attributes.
        List<J.Annotation> claimed = pendingAttributes;
        pendingAttributes = Collections.emptyList();
        try {
            return visitClassDeclaration(classDecl, claimed, p);
        } finally {
            // The slot is cleared rather than restored. The enclosing visitAnnotatedStatement
            // restores the outer value when it unwinds.
            pendingAttributes = Collections.emptyList();
        }
    }

    /**
     * Captures the pending attributes and defers to {@link #visitMethodDeclaration(J.MethodDeclaration, List, Object)}.
     * See {@link #visitClassDeclaration} for rationale.
     */
    @Override
    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, P p) {
        List<J.Annotation> claimed = pendingAttributes;
        pendingAttributes = Collections.emptyList();
        try {
            return visitMethodDeclaration(method, claimed, p);
        } finally {
            pendingAttributes = Collections.emptyList();
        }
    }

    /**
     * Override to inspect the attributes of a {@code J.ClassDeclaration}.
     * <p>Default delegates to {@code super.visitClassDeclaration}; override and
     * call super after you've recorded whatever you need.
     */
    protected J.ClassDeclaration visitClassDeclaration(
            J.ClassDeclaration classDecl,
            List<J.Annotation> attributes,
            P p) {
        // This calls CSharpIsoVisitor's two-argument method, not the claiming override above, so
        // it does not recurse or claim twice.
        return super.visitClassDeclaration(classDecl, p);
    }

    /**
     * Override to inspect the attributes of a {@code J.MethodDeclaration}.
     * Default delegates to {@code super.visitMethodDeclaration}.
     */
    protected J.MethodDeclaration visitMethodDeclaration(
            J.MethodDeclaration method,
            List<J.Annotation> attributes,
            P p) {
        return super.visitMethodDeclaration(method, p);
    }

    /**
     * Returns the attributes of the enclosing annotated statement that have not
     * yet been claimed by a class or method declaration, or an empty list.
     */
    protected final List<J.Annotation> currentAttributes() {
        // This is empty once a class or method hook has claimed the attributes, even inside the
        // same annotated statement.
        return pendingAttributes;
    }

    /** Convenience: resolves the enclosing class declaration's fully-qualified name, or null. */
    protected final @Nullable String enclosingClassFqn() {
        // The nearest enclosing class wins, so code in a nested class gets the inner class's name.
        // The result is null when that class's type did not resolve.
        J.ClassDeclaration cd = getCursor().firstEnclosing(J.ClassDeclaration.class);
        if (cd == null) {
            return null;
        }
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(cd.getType());
        return fq == null ? null : fq.getFullyQualifiedName();
    }

    /** Convenience: resolves the source-file path of the enclosing CU. */
    protected final String sourcePath() {
        // This throws when the cursor has no enclosing source file, for example when called
        // outside a visit.
        return getCursor().<SourceFile>firstEnclosingOrThrow(SourceFile.class)
                .getSourcePath().toString();
    }
}
