/*
 * Records which Prisma Client models each JavaScript source file queries, adding one
 * database-connection row per file and model. Each method invocation whose name is a Prisma query
 * method is checked to see whether it is called on a field access whose root expression is typed
 * as PrismaClient. The model name is the last segment of that field access. A set held by the
 * visitor instance suppresses repeat rows for the same file and model.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.prethink.table.DatabaseConnections;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindPrismaUsage extends Recipe {

    transient DatabaseConnections databaseConnections = new DatabaseConnections(this).withGroup("architecture");

    /**
     * Query method names matched against the invoked method's simple name; a match alone is not
     * enough, the receiver's type is checked too.
     */
    private static final Set<String> PRISMA_METHODS = new HashSet<>(Arrays.asList(
            "findMany", "findFirst", "findUnique", "findUniqueOrThrow",
            "findFirstOrThrow", "create", "createMany",
            "update", "updateMany", "delete", "deleteMany",
            "upsert",
            "count", "aggregate", "groupBy"
    ));

    String displayName = "Find Prisma usage";

    String description = "Identify Prisma ORM usage in Node.js applications. " +
            "Detects prisma.model.findMany() and similar Prisma Client query patterns.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // Keys are "path#model", so a model queried many times in one file, or by several
            // methods, yields a single row.
            private final Set<String> seenModels = new HashSet<>();

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                if (!PRISMA_METHODS.contains(method.getSimpleName())) {
                    // Every path through this method ends in the super call, so invocations nested
                    // in arguments are still visited.
                    return super.visitMethodInvocation(method, ctx);
                }

                // The select should be a field access: prisma.model
                Expression select = method.getSelect();
                if (!(select instanceof J.FieldAccess)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                J.FieldAccess fieldAccess = (J.FieldAccess) select;
                // For prisma.user.findMany(), the select is prisma.user and the model name is
                // "user".
                String modelName = fieldAccess.getSimpleName();

                // Get the root type of the select chain
                JavaType rootType = getRootSelectType(fieldAccess);

                if (!isPrismaClientType(rootType)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                String key = sourcePath + "#" + modelName;

                // Set.add returns false when the key was already present, which is how a repeat is
                // detected.
                if (!seenModels.add(key)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // In that example, in src/db.ts, the entity id becomes "entity:src/db.ts#user".
                String entityId = "entity:" + sourcePath + "#" + modelName;

                databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                        entityId,
                        sourcePath,
                        modelName,
                        modelName,
                        null,
                        "Prisma",
                        null
                ));

                return super.visitMethodInvocation(method, ctx);
            }

            // Follows targets down the field-access chain to its innermost expression: for a.b.c
            // it stops at a and returns a's type, which may be null when no type was attributed.
            private @Nullable JavaType getRootSelectType(J.FieldAccess fieldAccess) {
                Expression target = fieldAccess.getTarget();
                while (target instanceof J.FieldAccess) {
                    target = ((J.FieldAccess) target).getTarget();
                }
                return target.getType();
            }

            private boolean isPrismaClientType(@Nullable JavaType type) {
                // A null type does not match, so unattributed code is never reported.
                return TypeUtils.isOfClassType(type, "@prisma/client.PrismaClient");
            }
        };
    }
}
