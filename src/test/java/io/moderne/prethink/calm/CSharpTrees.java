package io.moderne.prethink.calm;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.DataTable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.SourceFile;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.marker.Markers;

import static org.openrewrite.Tree.randomId;

/**
 * Does the C# parser's part for tests: no C# parser runs here (it needs dotnet, and CSharpParser and
 * printing a Cs tree hang without it), so C# sources are written Java-shaped, parsed by the Java
 * parser, and wrapped the way the C# parser shapes them: a {@link Cs.CompilationUnit} whose class and
 * method attributes sit in {@link Cs.AttributeList}s of a {@link Cs.AnnotatedStatement} around the
 * declaration; field and parameter attributes stay leading annotations. The attribute types are set by
 * hand, as C# names them: a simple name from {@link #ATTRIBUTES}, a qualified one ({@code @NUnit.Framework.Ignore})
 * with "Attribute" added. Other C# types come from stub sources declaring them in their C# namespaces.
 * Never print these trees: the Cs printer is the one that hangs.
 */
public final class CSharpTrees {

    /** Namespaces of the attributes the tests write by simple name, as a {@code using} would find them. */
    private static final Map<String, String> ATTRIBUTES = new HashMap<>();

    static {
        for (String fqn : Arrays.asList(
                DotnetTestDetection.XUNIT_FACT, DotnetTestDetection.XUNIT_THEORY,
                DotnetTestDetection.NUNIT_TEST, DotnetTestDetection.NUNIT_TESTCASE,
                DotnetTestDetection.NUNIT_TEST_FIXTURE, DotnetTestDetection.NUNIT_IGNORE,
                DotnetTestDetection.MSTEST_METHOD, DotnetTestDetection.MSTEST_CLASS)) {
            ATTRIBUTES.put(CSharpAttributes.simpleName(fqn).replaceAll("Attribute$", ""), fqn);
        }
    }

    private CSharpTrees() {
    }

    /** A C# source at {@code path} from a Java-shaped snippet; {@code stubs} declare the C# types it uses. */
    public static Cs.CompilationUnit cs(String path, String source, String... stubs) {
        J.CompilationUnit java = (J.CompilationUnit) JavaParser.fromJavaVersion().dependsOn(stubs).build()
                .parse(new InMemoryExecutionContext(Throwable::printStackTrace), source)
                .findFirst().orElseThrow(IllegalStateException::new);
        java = (J.CompilationUnit) new JavaIsoVisitor<Integer>() {
            @Override
            public J.Annotation visitAnnotation(J.Annotation annotation, Integer p) {
                String name = annotation.getAnnotationType().toString();
                String fqn = name.contains(".") ? name + "Attribute" : ATTRIBUTES.get(name);
                return fqn == null ? annotation : annotation.withType(JavaType.ShallowClass.build(fqn));
            }

            @Override
            public J.Block visitBlock(J.Block block, Integer p) {
                J.Block b = super.visitBlock(block, p);
                List<Statement> statements = new ArrayList<>();
                for (Statement s : b.getStatements()) {
                    statements.add(attributed(s));
                }
                return b.withStatements(statements);
            }
        }.visitNonNull(java, 0);
        List<JRightPadded<Statement>> members = new ArrayList<>();
        for (J.ClassDeclaration c : java.getClasses()) {
            members.add(JRightPadded.build(attributed(c)));
        }
        return new Cs.CompilationUnit(randomId(), Space.EMPTY, Markers.EMPTY, Paths.get(path), null, "UTF-8",
                false, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), members, Space.EMPTY);
    }

    /** Moves a class's or method's leading annotations into a Cs.AnnotatedStatement around it. */
    private static Statement attributed(Statement s) {
        List<J.Annotation> attributes;
        if (s instanceof J.ClassDeclaration) {
            attributes = ((J.ClassDeclaration) s).getLeadingAnnotations();
            s = ((J.ClassDeclaration) s).withLeadingAnnotations(new ArrayList<>());
        } else if (s instanceof J.MethodDeclaration) {
            attributes = ((J.MethodDeclaration) s).getLeadingAnnotations();
            s = ((J.MethodDeclaration) s).withLeadingAnnotations(new ArrayList<>());
        } else {
            return s;
        }
        if (attributes.isEmpty()) {
            return s;
        }
        List<JRightPadded<J.Annotation>> list = new ArrayList<>();
        for (J.Annotation a : attributes) {
            list.add(JRightPadded.build(a));
        }
        Cs.AttributeList attributeList = new Cs.AttributeList(randomId(), Space.EMPTY, Markers.EMPTY, null, list);
        return new Cs.AnnotatedStatement(randomId(), Space.EMPTY, Markers.EMPTY,
                new ArrayList<>(Arrays.asList(attributeList)), s);
    }

    /**
     * Runs the recipe on the sources and returns the rows it wrote to its table of that type. A recipe
     * run only records the errors of a visit, so they are thrown here to fail the test.
     */
    public static <R> List<R> rows(Recipe recipe, Class<? extends DataTable<R>> table, SourceFile... sources) {
        List<Throwable> errors = new ArrayList<>();
        RecipeRun run = recipe.run(new InMemoryLargeSourceSet(Arrays.asList(sources)), new InMemoryExecutionContext(errors::add));
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.get(0));
        }
        // Rows are kept by table name and group, and a table given a group (the architecture
        // tables) is found only under it.
        String group = run.getDataTableStore().getDataTables().stream()
                .filter(t -> t.getName().equals(table.getName()))
                .findFirst().map(DataTable::getGroup).orElse(null);
        return run.getDataTableRows(table.getName(), group);
    }
}
