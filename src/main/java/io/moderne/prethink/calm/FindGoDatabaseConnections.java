/*
 * Scans Go compilation units for database usage and records it as rows in a shared data table.
 * There are two paths. preVisit looks at each Go type declaration and emits one row for a struct
 * that has a field typed from gorm.io/gorm. visitMethodInvocation classifies each attributed call
 * by substring matches on its declaring type's fully qualified name and emits one row per matching
 * call.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DatabaseConnections;

/**
 * Detects Go database interactions and emits rows into the
 * {@code org.openrewrite.prethink.table.DatabaseConnections} DataTable.
 *
 * <p>Covers method calls on {@code database/sql}, GORM, sqlx, pgx and ent types, and struct
 * types with a field whose type comes from {@code gorm.io/gorm} (such as an embedded
 * {@code gorm.Model}).
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoDatabaseConnections extends Recipe {

    /**
     * Both detection paths write here, and rows are tagged with the architecture group. It is
     * transient, so Java serialization and Lombok's generated equals and hashCode skip it.
     */
    transient DatabaseConnections databaseConnections = new DatabaseConnections(this)
            .withGroup("architecture");

    String displayName = "Find Go database connections";

    String description = "Detect database/sql, GORM, sqlx, pgx, and ent usage in Go source.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Limits the visitor to Go compilation units, so other source files given to the
                // recipe produce no rows.
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J preVisit(J tree, ExecutionContext ctx) {
                // preVisit runs for every node, which lets type declarations be inspected without
                // a dedicated visit method; the tree is returned unchanged.
                if (tree instanceof Go.TypeDecl) {
                    detectGormModelEmbedding((Go.TypeDecl) tree, ctx);
                }
                return tree;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                JavaType.Method type = inv.getMethodType();
                // Calls without type attribution are skipped, because the framework is inferred
                // only from the declaring type.
                if (type != null) {
                    String framework = detectFrameworkFromMethodCall(type);
                    if (framework != null) {
                        // The id joins file path and called method name, so a Query call in
                        // db/store.go gives database:db/store.go#Query; different call sites of
                        // the same method in one file get the same id.
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                "database:" + sourcePath + "#" + inv.getSimpleName(),
                                sourcePath,
                                null,
                                null,
                                null,
                                framework,
                                null
                        ));
                    }
                }
                // Continuing into the children lets nested and chained calls be classified as
                // well.
                return super.visitMethodInvocation(inv, ctx);
            }

            private void detectGormModelEmbedding(Go.TypeDecl typeDecl, ExecutionContext ctx) {
                // Only struct definitions carry fields; any other definition produces no row.
                if (!(typeDecl.getDefinition() instanceof Go.StructType)) {
                    return;
                }
                Go.StructType st = (Go.StructType) typeDecl.getDefinition();
                for (Statement stmt : st.getBody().getStatements()) {
                    if (!(stmt instanceof J.VariableDeclarations)) {
                        continue;
                    }
                    J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                    // A field without a type expression passes null, which containsGormModel
                    // treats as no match.
                    if (containsGormModel(vd.getTypeExpression() == null ? null : vd.getTypeExpression().getType())) {
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        // Unlike the method rows, the id here uses only the struct name, without
                        // the file path.
                        String typeName = typeDecl.getName().getSimpleName();
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                "database:" + typeName,
                                sourcePath,
                                null,
                                typeName,
                                null,
                                "GORM",
                                null
                        ));
                        // Stopping at the first matching field keeps a struct with several
                        // GORM-typed fields to a single row.
                        return;
                    }
                }
            }

            // Any type whose fully qualified name contains gorm.io/gorm matches, so a field of
            // another GORM type counts the same as an embedded Model.
            private boolean containsGormModel(@Nullable JavaType type) {
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                return fq != null && fq.getFullyQualifiedName().contains("gorm.io/gorm");
            }

            // The checks run in a fixed order and the first substring hit wins; a declaring type
            // from none of these packages gives null, and the call is not recorded.
            private @Nullable String detectFrameworkFromMethodCall(JavaType.Method type) {
                JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                if (declaring == null) {
                    return null;
                }
                String fqn = declaring.getFullyQualifiedName();
                if (fqn.contains("database/sql")) {
                    return "database/sql";
                }
                if (fqn.contains("gorm.io/gorm")) {
                    return "GORM";
                }
                if (fqn.contains("jmoiron/sqlx")) {
                    return "sqlx";
                }
                if (fqn.contains("jackc/pgx")) {
                    return "pgx";
                }
                if (fqn.contains("entgo.io/ent")) {
                    return "ent";
                }
                return null;
            }
        };
    }
}
