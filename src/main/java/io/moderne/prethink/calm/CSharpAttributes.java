package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Stateless helpers for reading C# attributes off OpenRewrite's uniform Java
 * AST. Complements {@link CSharpAttributeAwareVisitor} when a visitor cannot
 * be used.
 *
 * <h3>Where attributes live in the Java surface</h3>
 * <ul>
 *   <li>Statements wrapped in a {@code Cs.AnnotatedStatement}:
 *       {@code Cs.AnnotatedStatement.attributeLists[]}.</li>
 *   <li>C# properties: {@code Cs.PropertyDeclaration.attributeLists[]}.</li>
 *   <li>Field / variable declarations:
 *       {@code J.VariableDeclarations.leadingAnnotations[]}.</li>
 * </ul>
 * Use {@link #of(Statement)} to handle all of them.
 *
 * <p>Attribute type names are full dotted paths ({@code "Xunit.FactAttribute"},
 * {@code "Microsoft.EntityFrameworkCore.KeyAttribute"}). Helpers accept
 * fully-qualified names; callers who want "just the simple name" can use
 * {@link #simpleName(String)} + compare.
 */
public final class CSharpAttributes {

    /**
     * This class holds static helpers only and is never instantiated.
     */
    private CSharpAttributes() {
    }

    /**
     * Flattens a list of {@link Cs.AttributeList} into a single list of
     * {@link J.Annotation}. Attributes of every list are included, whatever
     * their target ({@code [return: X]}, {@code [assembly: X]}); callers who
     * need to distinguish should read {@code Cs.AttributeList.target} directly.
     */
    public static List<J.Annotation> flatten(@Nullable List<Cs.AttributeList> attributeLists) {
        // Null and empty input both return the shared immutable empty list, so callers must not
        // add to the result.
        if (attributeLists == null || attributeLists.isEmpty()) {
            return Collections.emptyList();
        }
        // Source order is kept: lists in order, then attributes within each list. For example, [A,
        // B][C] gives A, B, C.
        List<J.Annotation> flat = new ArrayList<>();
        for (Cs.AttributeList list : attributeLists) {
            flat.addAll(list.getAttributes());
        }
        return flat;
    }

    /**
     * Returns C# attributes declared ahead of the given {@link Statement},
     * whether they sit on a {@link Cs.AnnotatedStatement}, on a
     * {@link Cs.PropertyDeclaration}'s attribute lists, or in the
     * {@code leadingAnnotations} of a {@link J.VariableDeclarations}.
     * Returns an empty list for any other statement.
     */
    public static List<J.Annotation> of(@Nullable Statement statement) {
        // Each branch handles one carrier type. Any other statement, including null, falls through
        // to an empty list.
        if (statement instanceof Cs.AnnotatedStatement) {
            return flatten(((Cs.AnnotatedStatement) statement).getAttributeLists());
        }
        if (statement instanceof Cs.PropertyDeclaration) {
            return flatten(((Cs.PropertyDeclaration) statement).getAttributeLists());
        }
        if (statement instanceof J.VariableDeclarations) {
            // Variable declarations carry plain leading annotations, not Cs.AttributeList, so
            // nothing needs flattening here.
            return ((J.VariableDeclarations) statement).getLeadingAnnotations();
        }
        return Collections.emptyList();
    }

    /**
     * Returns the fully-qualified type name of the attribute, or null when
     * resolution fails (missing classpath, etc.). Never throws.
     */
    public static @Nullable String fqn(J.Annotation attribute) {
        // An unresolved or non-class attribute type yields null instead of an exception.
        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(attribute.getType());
        return fq == null ? null : fq.getFullyQualifiedName();
    }

    /** True iff any attribute in {@code attributes} resolves to {@code fqn}. */
    public static boolean has(List<J.Annotation> attributes, String fqn) {
        for (J.Annotation a : attributes) {
            // The comparison is called on the non-null argument, so unresolved attributes never
            // match. Matching is exact: "Fact" does not match "Xunit.FactAttribute".
            if (fqn.equals(fqn(a))) {
                return true;
            }
        }
        return false;
    }

    /** Returns the first attribute matching {@code fqn}, or null. */
    public static J.@Nullable Annotation find(List<J.Annotation> attributes, String fqn) {
        for (J.Annotation a : attributes) {
            if (fqn.equals(fqn(a))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Extracts the first literal argument from an attribute's argument list,
     * either positional or the value of a named argument: for
     * {@code [Fact(Skip = "reason")]} this returns {@code "reason"}.
     */
    public static @Nullable String firstStringArg(J.Annotation attribute) {
        // Null arguments means the attribute was written without a parenthesised argument list.
        if (attribute.getArguments() == null) {
            return null;
        }
        for (Expression arg : attribute.getArguments()) {
            // The first literal in argument order wins, positional or named. For [X(1, Skip =
            // "a")] the result is "1", because non-string literals come back through toString.
            String literal = stringLiteral(arg);
            if (literal != null) {
                return literal;
            }
            if (arg instanceof J.Assignment) {
                String rhs = stringLiteral(((J.Assignment) arg).getAssignment());
                if (rhs != null) {
                    return rhs;
                }
            }
        }
        return null;
    }

    /** Returns the value of a literal {@code expr} as a string, or null if it isn't a literal or its value is null. */
    public static @Nullable String stringLiteral(@Nullable Expression expr) {
        if (expr instanceof J.Literal) {
            Object v = ((J.Literal) expr).getValue();
            // A null literal yields null, so the loop moves on to the next argument.
            return v == null ? null : v.toString();
        }
        return null;
    }

    /**
     * Returns the simple-name portion of an FQN: {@code "Xunit.FactAttribute"}
     * → {@code "FactAttribute"}; {@code "MyMethod"} → {@code "MyMethod"}.
     */
    public static String simpleName(String fqn) {
        int idx = fqn.lastIndexOf('.');
        // For "A.B.C", lastIndexOf gives 3 and substring(4) gives "C". With no dot, the whole
        // string is returned.
        return idx < 0 ? fqn : fqn.substring(idx + 1);
    }
}
