package io.moderne.prethink.calm;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.python.tree.Py;

/**
 * Reads keyword arguments and list literals of Python decorator calls. The Python parser gives
 * {@code methods=['GET']} as a Py.NamedArgument holding a Py.CollectionLiteral; the Java shapes
 * (J.Assignment, J.NewArray) the endpoint recipes first looked for are read too.
 */
final class PythonArguments {

    private PythonArguments() {
    }

    /**
     * The keyword of {@code name=value}, or null for a positional argument.
     */
    static @Nullable String keyword(Expression arg) {
        if (arg instanceof Py.NamedArgument) {
            return ((Py.NamedArgument) arg).getName().getSimpleName();
        }
        if (arg instanceof J.Assignment && ((J.Assignment) arg).getVariable() instanceof J.Identifier) {
            return ((J.Identifier) ((J.Assignment) arg).getVariable()).getSimpleName();
        }
        return null;
    }

    /**
     * The value of {@code name=value}; a positional argument is its own value.
     */
    static Expression value(Expression arg) {
        if (arg instanceof Py.NamedArgument) {
            return ((Py.NamedArgument) arg).getValue();
        }
        if (arg instanceof J.Assignment) {
            return ((J.Assignment) arg).getAssignment();
        }
        return arg;
    }

    /**
     * The elements of a list, tuple or set literal, or null for anything else.
     */
    static @Nullable List<Expression> elements(Expression e) {
        if (e instanceof Py.CollectionLiteral) {
            return ((Py.CollectionLiteral) e).getElements();
        }
        if (e instanceof J.NewArray) {
            return ((J.NewArray) e).getInitializer();
        }
        return null;
    }
}
