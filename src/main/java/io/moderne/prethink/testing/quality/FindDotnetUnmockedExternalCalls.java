/*
 * Reports each place inside a .NET test method where code constructs, or calls a method declared
 * on, one of a fixed list of HTTP, database, filesystem or socket types, as rows in the
 * TestQualityIssues table. The visitor keeps the enclosing class name and test method name in two
 * fields. Each class or method declaration sets them on entry and restores the previous values
 * when its subtree is done. Constructor and call visits read those fields, map the resolved type
 * name to an issue label through the four lookup sets, and add one high-severity row per match.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;
import io.moderne.prethink.calm.DotnetTestDetection;
import io.moderne.prethink.table.TestQualityIssues;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects direct usage of HttpClient / SqlConnection / EF DbContext /
 * File / Socket types inside .NET test methods.
 *
 * <p>Walks each test method body looking for: {@code new <type>(...)}
 * constructions and method invocations whose declaring type is in the
 * external-resource type lists. The walk does NOT recurse into called
 * production methods.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetUnmockedExternalCalls extends Recipe {

    /**
     * Output table for every finding; being transient, it is left out of Java serialization and of
     * the Lombok-generated equals and hashCode.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    /**
     * Fully qualified .NET names compared by exact string equality in classifyType, so a derived
     * type with its own name does not match.
     */
    private static final Set<String> HTTP_TYPES = new HashSet<>(Arrays.asList(
            "System.Net.Http.HttpClient",
            "System.Net.WebClient",
            "System.Net.WebRequest",
            "System.Net.HttpWebRequest"));

    private static final Set<String> DB_TYPES = new HashSet<>(Arrays.asList(
            "System.Data.SqlClient.SqlConnection",
            "Microsoft.Data.SqlClient.SqlConnection",
            "Npgsql.NpgsqlConnection",
            "MySql.Data.MySqlClient.MySqlConnection",
            "MySqlConnector.MySqlConnection",
            "Microsoft.EntityFrameworkCore.DbContext",
            "Dapper.SqlMapper",
            "Dapper.SqlMapperExtensions"));

    private static final Set<String> FILESYSTEM_TYPES = new HashSet<>(Arrays.asList(
            "System.IO.File",
            "System.IO.Directory",
            "System.IO.StreamReader",
            "System.IO.StreamWriter",
            "System.IO.FileStream"));

    private static final Set<String> NETWORK_TYPES = new HashSet<>(Arrays.asList(
            "System.Net.Sockets.Socket",
            "System.Net.Sockets.TcpClient",
            "System.Net.Sockets.UdpClient"));

    String displayName = "Find unmocked external calls in .NET tests";
    String description = "Detect direct HttpClient/SqlConnection/EF DbContext/File/Socket usage inside .NET unit tests that should typically be mocked.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // Simple name of the enclosing test method, or null outside one; only a non-null value
            // turns on reporting in visitNewClass and visitMethodInvocation.
            private @Nullable String currentTest;
            private @Nullable String currentClass;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                              List<J.Annotation> attributes, ExecutionContext ctx) {
                // Restoring in finally makes the outer class name apply again after a nested
                // class, even if visiting throws.
                String prev = currentClass;
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(classDecl.getType());
                // An unresolved class is reported by its simple name instead of its qualified
                // name.
                currentClass = fq == null ? classDecl.getSimpleName() : fq.getFullyQualifiedName();
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClass = prev;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes, ExecutionContext ctx) {
                String prev = currentTest;
                // A non-test method nested inside a test sets this to null, so its body is not
                // reported; the test name returns once it is left.
                currentTest = DotnetTestDetection.isTestMethod(attributes) ? method.getSimpleName() : null;
                try {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                } finally {
                    currentTest = prev;
                }
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                if (currentTest != null) {
                    JavaType.FullyQualified t = TypeUtils.asFullyQualified(newClass.getType());
                    if (t != null) {
                        String fqn = t.getFullyQualifiedName();
                        String issue = classifyType(fqn);
                        if (issue != null) {
                            emit(ctx, issue, "high",
                                    "test instantiates " + fqn + " directly — mock or move to integration test");
                        }
                    }
                }
                // Super is still called so arguments are visited too, e.g. File.OpenRead(p) inside
                // new StreamReader(File.OpenRead(p)) is reported as a separate row.
                return super.visitNewClass(newClass, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (currentTest != null) {
                    JavaType.Method mt = method.getMethodType();
                    // Only calls whose method type and declaring type both resolve are classified,
                    // e.g. File.ReadAllText(path) gives 'unmocked filesystem' with evidence 'test
                    // calls System.IO.File.ReadAllText — ...'.
                    if (mt != null && mt.getDeclaringType() != null) {
                        String fqn = mt.getDeclaringType().getFullyQualifiedName();
                        String issue = classifyType(fqn);
                        if (issue != null) {
                            emit(ctx, issue, "high",
                                    "test calls " + fqn + "." + mt.getName() + " — mock or move to integration test");
                        }
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // The four sets share no entry, so checking order never changes the label; null means
            // the type is not external.
            private @Nullable String classifyType(String fqn) {
                if (HTTP_TYPES.contains(fqn)) return "unmocked http";
                if (DB_TYPES.contains(fqn)) return "unmocked db";
                if (FILESYSTEM_TYPES.contains(fqn)) return "unmocked filesystem";
                if (NETWORK_TYPES.contains(fqn)) return "unmocked network";
                return null;
            }

            // The language column is fixed to csharp, and the class and test columns come from the
            // tracked fields at the time of the call.
            private void emit(ExecutionContext ctx, String issueType, String severity, String evidence) {
                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                        sourcePath(), currentClass, currentTest,
                        issueType, severity, "csharp", evidence));
            }
        };
    }
}
