package io.moderne.prethink;

import io.moderne.prethink.calm.CSharpTrees;
import org.jspecify.annotations.Nullable;
import org.openrewrite.golang.marker.GoResolutionResult;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.*;
import org.openrewrite.marker.Markers;
import org.openrewrite.text.PlainText;

import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.openrewrite.Tree.randomId;

/**
 * Does the Go parser's part for the tests: no Go parser exists here, so Go files are built with the
 * stand-in tree types of stubs/golang around J trees parsed from Java-shaped Go.
 * <p>
 * In a Java-shaped Go file, the lines {@code package name} and {@code import [alias] "path"} are the
 * Go clauses. Every top-level class is a Go type declaration (an interface an interface type, any
 * other class a struct type of its fields) and its methods are funcs with that type as receiver;
 * the class named {@code funcs} only holds the package's plain funcs, whose declaring type is
 * unknown, and its package-level vars. A {@code switch (select)} is a Go select: each case's
 * first statement is its communication ({@code default} has none). Java stand-ins for the imported packages (e.g.
 * {@code class http { static Object Get(String url) { return null; } }}) go in {@code dependsOn},
 * and {@code goNames} gives Java type names their Go names ("http" to "net/http", "Server" to
 * "example.com/app.Server"), on every type in the file. The identifier {@code __} is Go's blank
 * identifier {@code _}, which Java does not allow.
 */
public final class GoTrees {

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+(\\w+)\\s*;?\\s*$", Pattern.MULTILINE);
    private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+(?:(\\w+)\\s+)?(\"[^\"]+\")\\s*;?\\s*$", Pattern.MULTILINE);

    private GoTrees() {
    }

    public static Go.CompilationUnit goFile(String path, String source, Map<String, String> goNames, String... dependsOn) {
        J.@Nullable Identifier packageDecl = null;
        Matcher pkg = PACKAGE.matcher(source);
        if (pkg.find()) {
            packageDecl = ident(pkg.group(1));
        }
        List<J.Import> imports = new ArrayList<>();
        Matcher imp = IMPORT.matcher(source);
        while (imp.find()) {
            J.FieldAccess qualid = new J.FieldAccess(randomId(), Space.EMPTY, Markers.EMPTY,
                    new J.Empty(randomId(), Space.EMPTY, Markers.EMPTY), JLeftPadded.build(ident(imp.group(2))), null);
            imports.add(new J.Import(randomId(), Space.format("\n"), Markers.EMPTY, JLeftPadded.build(false), qualid,
                    imp.group(1) == null ? null : JLeftPadded.build(ident(imp.group(1)))));
        }
        String java = IMPORT.matcher(PACKAGE.matcher(source).replaceAll("")).replaceAll("");

        J.CompilationUnit jcu = CSharpTrees.java(java, dependsOn);
        List<Statement> statements = new ArrayList<>();
        for (J.ClassDeclaration c : jcu.getClasses()) {
            boolean isInterface = c.getKind() == J.ClassDeclaration.Kind.Type.Interface;
            List<Statement> members = c.getBody().getStatements();
            if ("funcs".equals(c.getSimpleName())) {
                statements.addAll(members);
                continue;
            }
            J.Block body = c.getBody().withStatements(ListUtils.filter(members, s -> isInterface || s instanceof J.VariableDeclarations));
            J definition = isInterface ?
                    new Go.InterfaceType(randomId(), Space.EMPTY, Markers.EMPTY, body) :
                    new Go.StructType(randomId(), Space.EMPTY, Markers.EMPTY, body);
            statements.add(new Go.TypeDecl(randomId(), c.getPrefix(), Markers.EMPTY, c.getName(), definition));
            if (!isInterface) {
                statements.addAll(ListUtils.filter(members, s -> s instanceof J.MethodDeclaration));
            }
        }
        Go.CompilationUnit cu = new Go.CompilationUnit(randomId(), Space.EMPTY, Markers.EMPTY, Paths.get(path), null,
                null, false, null, packageDecl, imports, statements, Space.EMPTY);
        return (Go.CompilationUnit) new GoNames(goNames).visitNonNull(cu, 0);
    }

    /**
     * A go.mod file as the Go parser leaves it: a PlainText carrying a GoResolutionResult. Each
     * require is "modulePath version".
     */
    public static PlainText goMod(String path, String modulePath, @Nullable String goVersion, String... requires) {
        List<GoResolutionResult.Require> reqs = new ArrayList<>();
        for (String r : requires) {
            String[] parts = r.split(" ");
            reqs.add(new GoResolutionResult.Require(parts[0], parts[1]));
        }
        return PlainText.builder()
                .sourcePath(Paths.get(path))
                .text("module " + modulePath + "\n")
                .markers(Markers.build(Collections.singletonList(
                        new GoResolutionResult(randomId(), path, modulePath, goVersion, reqs))))
                .build();
    }

    private static J.Identifier ident(String name) {
        return new J.Identifier(randomId(), Space.SINGLE_SPACE, Markers.EMPTY, Collections.emptyList(), name, null, null);
    }

    /**
     * Gives the types their Go names and turns {@code switch (select)} into a select.
     */
    private static class GoNames extends JavaIsoVisitor<Integer> {
        private final Map<String, String> goNames;
        private final Map<JavaType, JavaType> renamed = new IdentityHashMap<>();
        private final Map<String, JavaType.FullyQualified> classes = new HashMap<>();

        GoNames(Map<String, String> goNames) {
            this.goNames = goNames;
        }

        private @Nullable JavaType go(@Nullable JavaType type) {
            if (type == null) {
                return null;
            }
            JavaType done = renamed.get(type);
            if (done == null) {
                done = rename(type);
                renamed.put(type, done);
            }
            return done;
        }

        private JavaType rename(JavaType type) {
            if (type instanceof JavaType.Method) {
                JavaType.Method m = (JavaType.Method) type;
                return m.withDeclaringType((JavaType.FullyQualified) go(m.getDeclaringType()))
                        .withReturnType(go(m.getReturnType()))
                        .withParameterTypes(ListUtils.map(m.getParameterTypes(), this::go));
            }
            if (type instanceof JavaType.Variable) {
                JavaType.Variable v = (JavaType.Variable) type;
                return v.withOwner(go(v.getOwner())).withType(go(v.getType()));
            }
            if (type instanceof JavaType.Class) {
                String fqn = ((JavaType.Class) type).getFullyQualifiedName();
                if ("funcs".equals(fqn)) {
                    return JavaType.Unknown.getInstance();
                }
                if (goNames.containsKey(fqn)) {
                    return classes.computeIfAbsent(fqn, n -> JavaType.ShallowClass.build(goNames.get(n)));
                }
            }
            return type;
        }

        @Override
        public J.Identifier visitIdentifier(J.Identifier ident, Integer p) {
            J.Identifier i = super.visitIdentifier(ident, p);
            return ("__".equals(i.getSimpleName()) ? i.withSimpleName("_") : i).withType(go(ident.getType()))
                    .withFieldType((JavaType.Variable) go(ident.getFieldType()));
        }

        @Override
        public J.FieldAccess visitFieldAccess(J.FieldAccess fa, Integer p) {
            return super.visitFieldAccess(fa, p).withType(go(fa.getType()));
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation m, Integer p) {
            return super.visitMethodInvocation(m, p).withMethodType((JavaType.Method) go(m.getMethodType()));
        }

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration m, Integer p) {
            return super.visitMethodDeclaration(m, p).withMethodType((JavaType.Method) go(m.getMethodType()));
        }

        @Override
        public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable v, Integer p) {
            return super.visitVariable(v, p).withVariableType((JavaType.Variable) go(v.getVariableType()));
        }

        @Override
        public J.Switch visitSwitch(J.Switch sw, Integer p) {
            J.Switch s = super.visitSwitch(sw, p);
            if (!(s.getSelector().getTree() instanceof J.Identifier &&
                  "select".equals(((J.Identifier) s.getSelector().getTree()).getSimpleName()))) {
                return s;
            }
            return s.withCases(s.getCases().withStatements(ListUtils.map(s.getCases().getStatements(), st -> {
                J.Case c = (J.Case) st;
                List<Statement> body = ListUtils.filter(c.getStatements(), b -> !(b instanceof J.Break));
                boolean isDefault = c.getCaseLabels().get(0) instanceof J.Identifier &&
                                    "default".equals(((J.Identifier) c.getCaseLabels().get(0)).getSimpleName());
                return new Go.CommClause(randomId(), c.getPrefix(), Markers.EMPTY,
                        isDefault || body.isEmpty() ? null : body.get(0),
                        isDefault || body.isEmpty() ? body : body.subList(1, body.size()));
            })));
        }
    }
}
