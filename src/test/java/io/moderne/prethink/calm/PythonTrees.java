package io.moderne.prethink.calm;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JLeftPadded;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.NameTree;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.marker.Markers;
import org.openrewrite.python.marker.PythonResolutionResult;
import org.openrewrite.python.tree.Py;
import org.openrewrite.toml.TomlParser;
import org.openrewrite.toml.tree.Toml;

import static org.openrewrite.Tree.randomId;

/**
 * Does the Python parser's part for tests: no Python parser runs here (rewrite-python's needs the
 * pip package openrewrite), and printing a Py tree needs it too, so never print these trees.
 * Python sources are written Java-shaped, parsed by the Java parser and reshaped as the Python
 * parser shapes them:
 * <ul>
 *   <li>the top-level class {@code module} holds the module's own functions and statements; every
 *   other top-level class is a Python class, whose bases (Java extends and implements) go where the
 *   Python parser keeps them, in implements;</li>
 *   <li>a class's initializer block holds plain statements of its body
 *   ({@code { __tablename__ = "users"; }});</li>
 *   <li>a local class {@code module} in a function body holds the function's nested functions and
 *   statements ({@code void create_app() { class module { @app.get("/x") void x() {} } }});</li>
 *   <li>{@code import a.b;} is {@code import a.b}, {@code import static a.b;} is
 *   {@code from a import b} (a {@link Py.MultiImport}), two plain imports on one line
 *   ({@code import a; import b;}) are {@code import a, b} (a {@link Py.MultiImport} without a
 *   from-module), and all are statements of the module;</li>
 *   <li>in the arguments of a decorator or call, {@code name = value} is a keyword argument
 *   ({@link Py.NamedArgument}), and an array ({@code {"GET", "POST"}}) is a list
 *   ({@link Py.CollectionLiteral}).</li>
 * </ul>
 * Types come from {@code names}, "written=python.name" pairs given by hand: a name or attribute as
 * written ({@code app}, {@code unittest.TestCase}) gets that class type, and a call as written
 * ({@code time.sleep}) gets a method type declared on that type.
 */
public final class PythonTrees {

    private PythonTrees() {
    }

    public static Py.CompilationUnit py(String path, String source, String... names) {
        Map<String, JavaType.FullyQualified> types = new HashMap<>();
        for (String name : names) {
            String[] written = name.split("=", 2);
            types.put(written[0], JavaType.ShallowClass.build(written[1]));
        }
        J.CompilationUnit java = (J.CompilationUnit) new PythonShapes(types).visitNonNull(CSharpTrees.java(source), 0);

        List<JRightPadded<Statement>> statements = new ArrayList<>();
        for (J.Import imp : java.getImports()) {
            Statement last = statements.isEmpty() ? null : statements.get(statements.size() - 1).getElement();
            if (last instanceof J.Import && !((J.Import) last).isStatic() && !imp.isStatic() &&
                !imp.getPrefix().getWhitespace().contains("\n")) {
                statements.set(statements.size() - 1, JRightPadded.build(new Py.MultiImport(randomId(), last.getPrefix(),
                        Markers.EMPTY, null, false, JContainer.build(Arrays.asList(JRightPadded.build((J.Import) last),
                        JRightPadded.build(imp))))));
            } else {
                statements.add(JRightPadded.build(imp.isStatic() ? fromImport(imp) : imp));
            }
        }
        for (J.ClassDeclaration c : java.getClasses()) {
            if ("module".equals(c.getSimpleName())) {
                for (Statement s : c.getBody().getStatements()) {
                    statements.add(JRightPadded.build(s));
                }
            } else {
                statements.add(JRightPadded.build(c));
            }
        }
        return new Py.CompilationUnit(randomId(), Space.EMPTY, Markers.EMPTY, Paths.get(path), null, "UTF-8",
                false, null, new ArrayList<>(), statements, Space.EMPTY);
    }

    /**
     * A pyproject.toml as rewrite-python's manifest parsing leaves it: the TOML document with a
     * PythonResolutionResult of the project's name, version and description.
     */
    public static Toml.Document pyproject(String path, String name, @Nullable String version, @Nullable String description) {
        Toml.Document doc = (Toml.Document) new TomlParser()
                .parse("[project]\nname = \"" + name + "\"\n")
                .findFirst().orElseThrow(IllegalStateException::new);
        PythonResolutionResult marker = new PythonResolutionResult(randomId(), name, version, description, null, path,
                null, null, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList());
        return doc.withSourcePath(Paths.get(path)).withMarkers(doc.getMarkers().add(marker));
    }

    /**
     * {@code import static a.b;} as {@code from a import b}: each imported name is an import whose
     * qualid has an empty target, so it prints ".b".
     */
    private static Py.MultiImport fromImport(J.Import imp) {
        J.FieldAccess name = imp.getQualid().withTarget(new J.Empty(randomId(), Space.EMPTY, Markers.EMPTY));
        J.Import imported = imp.withStatic(false).withQualid(name);
        return new Py.MultiImport(randomId(), imp.getPrefix(), Markers.EMPTY,
                JRightPadded.build((NameTree) imp.getQualid().getTarget()), false,
                JContainer.build(Collections.singletonList(JRightPadded.build(imported))));
    }

    private static @Nullable String written(Expression e) {
        if (e instanceof J.Identifier) {
            return ((J.Identifier) e).getSimpleName();
        }
        if (e instanceof J.FieldAccess) {
            String target = written(((J.FieldAccess) e).getTarget());
            return target == null ? null : target + "." + ((J.FieldAccess) e).getSimpleName();
        }
        return null;
    }

    private static class PythonShapes extends JavaVisitor<Integer> {
        private final Map<String, JavaType.FullyQualified> types;

        PythonShapes(Map<String, JavaType.FullyQualified> types) {
            this.types = types;
        }

        @Override
        public J visitClassDeclaration(J.ClassDeclaration classDecl, Integer p) {
            J.ClassDeclaration c = (J.ClassDeclaration) super.visitClassDeclaration(classDecl, p);
            List<TypeTree> bases = new ArrayList<>();
            if (c.getExtends() != null) {
                bases.add(c.getExtends());
            }
            if (c.getImplements() != null) {
                bases.addAll(c.getImplements());
            }
            // Initializer blocks stand for plain statements of the class body.
            List<Statement> body = new ArrayList<>();
            for (Statement s : c.getBody().getStatements()) {
                if (s instanceof J.Block) {
                    body.addAll(((J.Block) s).getStatements());
                } else {
                    body.add(s);
                }
            }
            return c.withExtends(null).withImplements(bases.isEmpty() ? null : bases)
                    .withBody(c.getBody().withStatements(body));
        }

        @Override
        public J visitMethodDeclaration(J.MethodDeclaration method, Integer p) {
            // A def has no return type unless hinted.
            return ((J.MethodDeclaration) super.visitMethodDeclaration(method, p)).withReturnTypeExpression(null);
        }

        @Override
        public J visitBlock(J.Block block, Integer p) {
            // A local class module stands for the nested functions and statements of a function.
            J.Block b = (J.Block) super.visitBlock(block, p);
            return b.withStatements(ListUtils.flatMap(b.getStatements(), s -> s instanceof J.ClassDeclaration &&
                    "module".equals(((J.ClassDeclaration) s).getSimpleName()) ? ((J.ClassDeclaration) s).getBody().getStatements() : s));
        }

        @Override
        public J visitIdentifier(J.Identifier ident, Integer p) {
            JavaType.FullyQualified type = types.get(ident.getSimpleName());
            return type == null ? ident : ident.withType(type);
        }

        @Override
        public J visitFieldAccess(J.FieldAccess fieldAccess, Integer p) {
            J.FieldAccess fa = (J.FieldAccess) super.visitFieldAccess(fieldAccess, p);
            JavaType.FullyQualified type = types.get(written(fieldAccess));
            return type == null ? fa : fa.withType(type);
        }

        @Override
        public J visitMethodInvocation(J.MethodInvocation method, Integer p) {
            J.MethodInvocation m = (J.MethodInvocation) super.visitMethodInvocation(method, p);
            String select = method.getSelect() == null ? "" : written(method.getSelect()) + ".";
            JavaType.FullyQualified declaring = types.get(select + method.getSimpleName());
            if (declaring != null) {
                m = m.withMethodType(new JavaType.Method(null, 0, declaring, method.getSimpleName(),
                        JavaType.Unknown.getInstance(), (List<String>) null, null, null, null, null, null));
            }
            return m;
        }

        @Override
        public J visitAssignment(J.Assignment assignment, Integer p) {
            J.Assignment a = (J.Assignment) super.visitAssignment(assignment, p);
            Object parent = getCursor().getParentTreeCursor().getValue();
            if ((parent instanceof J.Annotation || parent instanceof J.MethodInvocation) &&
                a.getVariable() instanceof J.Identifier) {
                return new Py.NamedArgument(randomId(), a.getPrefix(), Markers.EMPTY, (J.Identifier) a.getVariable(),
                        JLeftPadded.build(a.getAssignment()), null);
            }
            return a;
        }

        @Override
        public J visitNewArray(J.NewArray newArray, Integer p) {
            J.NewArray a = (J.NewArray) super.visitNewArray(newArray, p);
            List<Expression> elements = ListUtils.filter(a.getInitializer(), e -> !(e instanceof J.Empty));
            return new Py.CollectionLiteral(randomId(), a.getPrefix(), Markers.EMPTY, Py.CollectionLiteral.Kind.LIST,
                    JContainer.build(JRightPadded.withElements(new ArrayList<>(), elements == null ? Collections.emptyList() : elements)),
                    null);
        }
    }
}
