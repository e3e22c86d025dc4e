/*
 * Scans C# sources for database access and writes DatabaseConnections rows. It writes one row per
 * DbContext subclass, one per entity class, one per matching Dapper or EF Core
 * relationship/include call, and one per construction of a listed ADO.NET connection type. For
 * each class the visitor receives its attributes from CSharpAttributeAwareVisitor, tests
 * inheritance and attributes, then continues into the members so that calls and object creations
 * inside are visited too. Row ids are prefixed by kind (database:, entity:, ef-relation:), and ids
 * for call-site rows include the source path. All matching uses resolved fully qualified names, so
 * code without type information produces nothing.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DatabaseConnections;

/**
 * Signal source for C# Entity Framework Core persistence.
 * Emits {@code DatabaseConnections} rows for:
 * <ul>
 *   <li>EF Core {@code DbContext} subclasses (transitively)</li>
 *   <li>Classes annotated with {@code [Table]} or carrying {@code [Key]}/{@code [Column]}
 *       member attributes</li>
 *   <li>Dapper call sites
 *       ({@code Dapper.SqlMapper} or {@code Dapper.SqlMapperExtensions})</li>
 *   <li>Raw {@code SqlConnection}/{@code NpgsqlConnection}/{@code MySqlConnection}
 *       usage via {@code new}</li>
 * </ul>
 *
 * <p>On the {@code ef-relation} rows emitted for {@code Include(...)}/{@code HasMany(...)}
 * and similar calls, the first fully-qualified type argument of the invoked method's
 * return type is recorded so it can be cross-referenced to an entity row.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindEntityFrameworkConnections extends Recipe {

    /**
     * Output table for every row; the transient modifier keeps it out of Java serialization of the
     * recipe.
     */
    transient DatabaseConnections databaseConnections = new DatabaseConnections(this)
            .withGroup("architecture");

    // Known fully-qualified names for the EF Core / ADO.NET types we recognise
    private static final String EF_NS = "Microsoft.EntityFrameworkCore";
    /**
     * Attributes are named by their full .NET class names with the Attribute suffix, since [Table]
     * in C# resolves to TableAttribute.
     */
    private static final String EF_DBCONTEXT = EF_NS + ".DbContext";
    private static final String ANN_NS = "System.ComponentModel.DataAnnotations";
    private static final String SCHEMA_NS = ANN_NS + ".Schema";
    private static final String TABLE_ATTR = SCHEMA_NS + ".TableAttribute";
    private static final String COLUMN_ATTR = SCHEMA_NS + ".ColumnAttribute";
    private static final String KEY_ATTR = ANN_NS + ".KeyAttribute";
    private static final Set<String> DAPPER_TYPES = new HashSet<>(Arrays.asList(
            "Dapper.SqlMapper",
            "Dapper.SqlMapperExtensions"));
    /**
     * Matched by simple method name only, together with the requirement that the declaring type
     * lies under the EF Core namespace.
     */
    private static final Set<String> EF_RELATIONSHIP_METHODS = new HashSet<>(Arrays.asList(
            "HasOne", "HasMany", "WithOne", "WithMany", "OwnsOne", "OwnsMany",
            "HasForeignKey", "HasPrincipalKey"));
    private static final Set<String> EF_QUERY_METHODS = new HashSet<>(Arrays.asList(
            "Include", "ThenInclude"));
    /**
     * Exact type names, so a subclass of one of these types or another provider's connection type
     * is not matched.
     */
    private static final Set<String> SQL_CONNECTION_TYPES = new HashSet<>(Arrays.asList(
            "System.Data.SqlClient.SqlConnection",
            "Microsoft.Data.SqlClient.SqlConnection",
            "Npgsql.NpgsqlConnection",
            "MySql.Data.MySqlClient.MySqlConnection",
            "MySqlConnector.MySqlConnection"));

    String displayName = "Find Entity Framework / Dapper / ADO.NET database access";

    String description = "Detect Entity Framework Core DbContext subclasses, DbSet<T> properties, " +
            "[Table]/[Column]/[Key] annotated entity classes, Dapper Query/Execute calls, and raw " +
            "SqlConnection usage.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, List<J.Annotation> attributes, ExecutionContext ctx) {
                // An unresolved class still descends through super, so the calls and object
                // creations inside it are examined.
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                String classFqn = type.getFullyQualifiedName();

                // DbContext subclass -> database row
                if (extendsDbContext(type)) {
                    // The class name fills the connection-type position and forms the id, so each
                    // context class maps to one id.
                    databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                            "database:" + classFqn,
                            sourcePath(),
                            null,
                            null,
                            classFqn,
                            "Entity Framework Core",
                            null));
                }

                // [Table] class, or class with any [Column]/[Key] member ->
                // entity row
                if (CSharpAttributes.has(attributes, TABLE_ATTR) ||
                        hasColumnOrKeyAttributeOnAnyMember(classDecl)) {
                    // A string argument on [Table] wins; otherwise CSharpAttributes.simpleName of
                    // the class name is used. For example, [Table("orders")] on Shop.Order names
                    // the table "orders", while a class with only [Key] members has no [Table] and
                    // falls back to the class name.
                    String tableName = extractTableName(attributes);
                    databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                            "entity:" + classFqn,
                            sourcePath(),
                            tableName != null ? tableName : CSharpAttributes.simpleName(classFqn),
                            classFqn,
                            null,
                            "Entity Framework Core",
                            null));
                }
                // Reached on every path, so nested classes and members are always visited.
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Calls without a resolved method or declaring type are skipped but still
                // descended into.
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                    String name = mt.getName();

                    // Dapper call sites
                    if (DAPPER_TYPES.contains(declaringFqn)) {
                        // The id is built from the path and the method name but not the position,
                        // so two Query calls in one file produce rows with the same id.
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                "database:" + sourcePath() + "#dapper#" + name,
                                sourcePath(),
                                null,
                                null,
                                declaringFqn,
                                "Dapper",
                                null));
                    }

                    // EF Core relationship / Include methods -> ef-relation row
                    else if (declaringFqn.startsWith(EF_NS + ".") &&
                            (EF_RELATIONSHIP_METHODS.contains(name) || EF_QUERY_METHODS.contains(name))) {
                        // The result of enclosingClassFqn fills the entity-class position. The
                        // last column is "include" for Include/ThenInclude and "relationship"
                        // otherwise. When the return type has no resolvable type argument, the
                        // table position is null and the id ends in "#null", e.g.
                        // ef-relation:path#HasMany#null.
                        String enclosing = enclosingClassFqn();
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                "ef-relation:" + sourcePath() + "#" + name + "#" + firstGenericArgumentName(mt),
                                sourcePath(),
                                firstGenericArgumentName(mt),
                                enclosing,
                                declaringFqn,
                                "Entity Framework Core",
                                EF_QUERY_METHODS.contains(name) ? "include" : "relationship"));
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // Walks the return type's type arguments in order and returns the first one that
            // resolves to a fully qualified type; a return type of Builder<Shop.Order> yields
            // "Shop.Order". A return type without type arguments yields null.
            private @Nullable String firstGenericArgumentName(JavaType.Method mt) {
                JavaType ret = mt.getReturnType();
                if (ret instanceof JavaType.Parameterized) {
                    JavaType.Parameterized p = (JavaType.Parameterized) ret;
                    for (JavaType arg : p.getTypeParameters()) {
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(arg);
                        if (fq != null) {
                            return fq.getFullyQualifiedName();
                        }
                    }
                }
                return null;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(newClass.getType());
                // Only a direct new of a listed type counts. The id combines the path and the type
                // name, so several constructions of one type in a file share an id.
                if (type != null && SQL_CONNECTION_TYPES.contains(type.getFullyQualifiedName())) {
                    databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                            "database:" + sourcePath() + "#" + type.getFullyQualifiedName(),
                            sourcePath(),
                            null,
                            null,
                            type.getFullyQualifiedName(),
                            "ADO.NET",
                            inferDbType(type.getFullyQualifiedName())));
                }
                return super.visitNewClass(newClass, ctx);
            }

        };
    }

    /**
     * Checks only the statements directly in this class body; members of inner classes are checked
     * when those classes are visited themselves.
     */
    private static boolean hasColumnOrKeyAttributeOnAnyMember(J.ClassDeclaration classDecl) {
        for (Statement stmt : classDecl.getBody().getStatements()) {
            List<J.Annotation> memberAttrs = CSharpAttributes.of(stmt);
            if (CSharpAttributes.has(memberAttrs, COLUMN_ATTR) ||
                    CSharpAttributes.has(memberAttrs, KEY_ATTR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at the supertype, so DbContext itself is not reported, and walks the chain to its
     * root; for AppDb : BaseDb : DbContext the match comes at the second step. A null input gives
     * false.
     */
    private static boolean extendsDbContext(JavaType.@Nullable FullyQualified type) {
        JavaType.FullyQualified t = type == null ? null : type.getSupertype();
        while (t != null) {
            if (EF_DBCONTEXT.equals(t.getFullyQualifiedName())) {
                return true;
            }
            t = t.getSupertype();
        }
        return false;
    }

    /**
     * Null when there is no [Table] attribute or CSharpAttributes.firstStringArg finds no string
     * argument; the caller then falls back to the class name.
     */
    private static @Nullable String extractTableName(List<J.Annotation> attrs) {
        J.Annotation table = CSharpAttributes.find(attrs, TABLE_ATTR);
        return table == null ? null : CSharpAttributes.firstStringArg(table);
    }

    /**
     * Decided by namespace prefix, and every name in SQL_CONNECTION_TYPES hits one of these
     * branches; for example, Npgsql.NpgsqlConnection gives PostgreSQL and
     * MySqlConnector.MySqlConnection gives MySQL.
     */
    private static @Nullable String inferDbType(String connectionFqn) {
        if (connectionFqn.startsWith("System.Data.SqlClient") ||
                connectionFqn.startsWith("Microsoft.Data.SqlClient")) {
            return "SqlServer";
        }
        if (connectionFqn.startsWith("Npgsql")) {
            return "PostgreSQL";
        }
        if (connectionFqn.startsWith("MySql") || connectionFqn.startsWith("MySqlConnector")) {
            return "MySQL";
        }
        return null;
    }
}
