package io.moderne.prethink.calm;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openrewrite.DataTable;
import org.openrewrite.DataTableStore;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.SourceFile;
import org.openrewrite.config.CompositeRecipe;
import org.openrewrite.csharp.marker.MSBuildProject;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.json.JsonParser;
import org.openrewrite.marker.Markers;
import org.openrewrite.xml.XmlParser;
import org.openrewrite.xml.tree.Xml;

import static org.openrewrite.Tree.randomId;

/**
 * Does the C# parser's part for tests: no C# parser runs here (it needs dotnet, and CSharpParser and
 * printing a Cs tree hang without it), so C# sources are written Java-shaped, parsed by the Java
 * parser, and wrapped the way the C# parser shapes them: a {@link Cs.CompilationUnit} whose class and
 * method attributes sit in {@link Cs.AttributeList}s of a {@link Cs.AnnotatedStatement} around the
 * declaration; public instance fields become properties with their attributes; other field and
 * parameter attributes stay leading annotations. The attribute types are set by hand, as C# names
 * them: a simple name from {@link #ATTRIBUTES}, a qualified one ({@code @NUnit.Framework.Ignore}) with
 * "Attribute" added. Other C# types come from stub sources declaring them in their C# namespaces (one
 * parse per source, so a type one source declares is unknown to another). Never print these trees:
 * the Cs printer is the one that hangs.
 * <p>
 * The helpers of the other languages parse their snippets with {@link #java}, and the tests of every
 * language run their recipes and read their tables through {@link #run} and {@link #rows}.
 */
public final class CSharpTrees {

    /** Namespaces of the attributes the tests write by simple name, as a {@code using} would find them. */
    private static final Map<String, String> ATTRIBUTES = new HashMap<>();

    static {
        // Where two namespaces share a simple name, the first listed wins; tests write the other qualified.
        for (String fqn : Arrays.asList(
                DotnetTestDetection.XUNIT_FACT, DotnetTestDetection.XUNIT_THEORY,
                DotnetTestDetection.NUNIT_TEST, DotnetTestDetection.NUNIT_TESTCASE,
                DotnetTestDetection.NUNIT_TEST_FIXTURE, DotnetTestDetection.NUNIT_IGNORE,
                DotnetTestDetection.MSTEST_METHOD, DotnetTestDetection.MSTEST_CLASS,
                "Microsoft.AspNetCore.Mvc.ApiControllerAttribute", "Microsoft.AspNetCore.Mvc.RouteAttribute",
                "Microsoft.AspNetCore.Mvc.HttpGetAttribute", "Microsoft.AspNetCore.Mvc.HttpPostAttribute",
                "Microsoft.AspNetCore.Mvc.NonActionAttribute", "Microsoft.AspNetCore.Mvc.ProducesAttribute",
                "Microsoft.AspNetCore.Mvc.FromBodyAttribute", "Microsoft.AspNetCore.Mvc.FromQueryAttribute",
                "Microsoft.AspNetCore.Mvc.FromRouteAttribute", "Microsoft.AspNetCore.Mvc.FromServicesAttribute",
                "Microsoft.AspNetCore.Mvc.ProducesResponseTypeAttribute", "Asp.Versioning.ApiVersionAttribute",
                "Microsoft.AspNetCore.Authorization.AuthorizeAttribute",
                "Microsoft.AspNetCore.Authorization.AllowAnonymousAttribute",
                "Microsoft.AspNetCore.SignalR.HubMethodNameAttribute",
                "HotChocolate.Types.QueryTypeAttribute", "HotChocolate.Types.MutationTypeAttribute",
                "System.ComponentModel.DataAnnotations.Schema.TableAttribute",
                "System.ComponentModel.DataAnnotations.Schema.ColumnAttribute",
                "System.ComponentModel.DataAnnotations.KeyAttribute",
                "System.ComponentModel.DataAnnotations.RequiredAttribute",
                "System.ComponentModel.DataAnnotations.MaxLengthAttribute",
                "System.Text.Json.Serialization.JsonPropertyNameAttribute",
                "System.Text.Json.Serialization.JsonIgnoreAttribute",
                "System.Runtime.Serialization.DataContractAttribute",
                "Refit.GetAttribute", "Microsoft.Azure.Functions.Worker.TimerTriggerAttribute")) {
            ATTRIBUTES.putIfAbsent(CSharpAttributes.simpleName(fqn).replaceAll("Attribute$", ""), fqn);
        }
    }

    // Building a parser compiles its dependencies: one per set of them
    private static final Map<List<String>, JavaParser> PARSERS = new HashMap<>();

    private CSharpTrees() {
    }

    /** A C# source at {@code path} from a Java-shaped snippet; {@code stubs} declare the C# types it uses. */
    public static Cs.CompilationUnit cs(String path, String source, String... stubs) {
        J.CompilationUnit java = (J.CompilationUnit) new JavaIsoVisitor<Integer>() {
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
        }.visitNonNull(java(source, stubs), 0);
        List<JRightPadded<Statement>> members = new ArrayList<>();
        for (J.ClassDeclaration c : java.getClasses()) {
            members.add(JRightPadded.build(attributed(c)));
        }
        return new Cs.CompilationUnit(randomId(), Space.EMPTY, Markers.EMPTY, Paths.get(path), null, "UTF-8",
                false, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), members, Space.EMPTY);
    }

    /**
     * A Java-shaped snippet parsed by the Java parser, for the helpers of each language to reshape;
     * {@code dependsOn} are sources declaring the types it uses. Each parse starts afresh, so a type
     * one snippet declares is unknown to another.
     */
    public static J.CompilationUnit java(String source, String... dependsOn) {
        JavaParser parser = PARSERS.computeIfAbsent(Arrays.asList(dependsOn),
                d -> JavaParser.fromJavaVersion().dependsOn(dependsOn).build());
        parser.reset();
        return parser.parse(new InMemoryExecutionContext(Throwable::printStackTrace), source)
                .filter(J.CompilationUnit.class::isInstance)
                .map(J.CompilationUnit.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Could not parse as Java: " + source));
    }

    /** A project file as the C# parser leaves it: the XML document carrying the MSBuildProject it resolved. */
    public static Xml.Document csproj(String path, String xml, MSBuildProject project) {
        Xml.Document doc = (Xml.Document) XmlParser.builder().build()
                .parse(new InMemoryExecutionContext(Throwable::printStackTrace), xml)
                .findFirst().orElseThrow(IllegalStateException::new);
        return doc.withSourcePath(Paths.get(path)).withMarkers(doc.getMarkers().add(project));
    }

    /** A JSON settings file (appsettings.json, launchSettings.json) at {@code path}. */
    public static SourceFile json(String path, String text) {
        return JsonParser.builder().build().parse(new InMemoryExecutionContext(Throwable::printStackTrace), text)
                .findFirst().orElseThrow(IllegalStateException::new).withSourcePath(Paths.get(path));
    }

    /**
     * Moves a class's or method's leading annotations into a Cs.AnnotatedStatement around it, and makes
     * a public instance field a property ({@code { get; set; }}) with its annotations as attributes.
     */
    private static Statement attributed(Statement s) {
        List<J.Annotation> attributes;
        if (s instanceof J.VariableDeclarations && ((J.VariableDeclarations) s).hasModifier(J.Modifier.Type.Public)
                && !((J.VariableDeclarations) s).hasModifier(J.Modifier.Type.Static)) {
            J.VariableDeclarations field = (J.VariableDeclarations) s;
            return new Cs.PropertyDeclaration(randomId(), Space.EMPTY, Markers.EMPTY, attributeLists(field.getLeadingAnnotations()),
                    field.getModifiers(), field.getTypeExpression(), null, field.getVariables().get(0).getName(),
                    new J.Block(randomId(), Space.EMPTY, Markers.EMPTY, JRightPadded.build(false), new ArrayList<>(), Space.EMPTY),
                    null, null);
        } else if (s instanceof J.ClassDeclaration) {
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
        return new Cs.AnnotatedStatement(randomId(), Space.EMPTY, Markers.EMPTY, attributeLists(attributes), s);
    }

    private static List<Cs.AttributeList> attributeLists(List<J.Annotation> attributes) {
        List<Cs.AttributeList> lists = new ArrayList<>();
        if (!attributes.isEmpty()) {
            List<JRightPadded<J.Annotation>> list = new ArrayList<>();
            for (J.Annotation a : attributes) {
                list.add(JRightPadded.build(a));
            }
            lists.add(new Cs.AttributeList(randomId(), Space.EMPTY, Markers.EMPTY, null, list));
        }
        return lists;
    }

    /**
     * Runs the recipe on the sources. A recipe run only records the errors of a visit, so they are
     * thrown here to fail the test.
     */
    public static RecipeRun run(Recipe recipe, List<SourceFile> sources) {
        List<Throwable> errors = new ArrayList<>();
        RecipeRun run = recipe.run(new InMemoryLargeSourceSet(sources), new InMemoryExecutionContext(errors::add));
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.get(0));
        }
        return run;
    }

    /** Runs the recipe on the sources and returns the rows it wrote to its table of that type. */
    public static <R> List<R> rows(Recipe recipe, Class<? extends DataTable<R>> table, SourceFile... sources) {
        return rows(run(recipe, Arrays.asList(sources)), table);
    }

    /**
     * The rows of one table in a run, from every group it was filled under: a table put in a group
     * (withGroup("architecture")) is stored under it, once for all the recipes writing it.
     */
    @SuppressWarnings("unchecked")
    public static <R> List<R> rows(RecipeRun run, Class<? extends DataTable<R>> table) {
        return run.getDataTableStore().getDataTables().stream()
                .filter(table::isInstance)
                .flatMap(t -> run.getDataTableStore().getRows(t.getName(), t.getGroup()))
                .map(r -> (R) r)
                .collect(Collectors.toList());
    }

    /** Runs the recipe on the sources and returns the rows of every table it wrote, by table name. */
    public static Map<String, List<Object>> tables(Recipe recipe, SourceFile... sources) {
        DataTableStore store = run(recipe, Arrays.asList(sources)).getDataTableStore();
        Map<String, List<Object>> tables = new HashMap<>();
        for (DataTable<?> t : store.getDataTables()) {
            store.getRows(t.getName(), t.getGroup()).forEach(r -> tables.computeIfAbsent(t.getName(), k -> new ArrayList<>()).add(r));
        }
        return tables;
    }

    /** The recipes of a job run as one, in the order the starters list them. */
    public static Recipe job(Recipe... recipes) {
        return new CompositeRecipe(Arrays.asList(recipes));
    }
}
