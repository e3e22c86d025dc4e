/*
 * Scans JavaScript trees for model(...) calls whose receiver has one of three mongoose type names
 * and whose first argument is a string literal. Each match becomes a databaseConnections row, with
 * the model name as both entity and table name and fixed Mongoose and MongoDB labels. Every call,
 * matched or skipped, goes on to the default traversal, so calls nested in arguments are still
 * examined.
 */
package io.moderne.prethink.calm;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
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

/**
 * Identify Mongoose models and schemas in Node.js applications.
 * Detects mongoose.model() calls and populates the DatabaseConnections table.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindMongooseSchemas extends Recipe {

    /**
     * Transient keeps the table out of Java serialization and out of the Lombok equals and
     * hashCode; the getter exposes it.
     */
    @Getter
    transient DatabaseConnections databaseConnections = new DatabaseConnections(this).withGroup("architecture");

    String displayName = "Find Mongoose schemas";

    String description = "Identify Mongoose models and schemas in Node.js applications. " +
               "Detects mongoose.model() calls and populates the DatabaseConnections table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Check if this is a call to mongoose.model()
                if (!"model".equals(method.getSimpleName())) {
                    // Every early exit still calls super, so arguments and chained receivers are
                    // visited. A bare model(...) call has no receiver and is dropped at the next
                    // check.
                    return super.visitMethodInvocation(method, ctx);
                }

                // Check if this is called on mongoose
                Expression select = method.getSelect();
                if (select == null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                JavaType selectType = select.getType();
                // Matching goes only by the receiver's resolved type, so a variable named mongoose
                // whose type is not one of these names is not recorded.
                if (!isMongooseType(selectType)) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Extract the model name from the first argument
                List<Expression> args = method.getArguments();
                if (args.isEmpty()) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Only a string literal first argument is accepted. mongoose.model(name, schema)
                // with a variable name is skipped, and so is a model call with no arguments.
                String modelName = extractStringLiteral(args.get(0));
                if (modelName == null) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Extract the source file path
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Create an entity ID based on the model name and file
                String entityId = "entity:" + sourcePath + "#" + modelName;

                // Insert row into DatabaseConnections
                databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                        entityId,
                        sourcePath,
                        modelName,
                        modelName, // Table name defaults to model name
                        null, // No schema recorded
                        "Mongoose",
                        "MongoDB"
                ));

                // The node is returned unchanged after its children have been visited.
                return super.visitMethodInvocation(method, ctx);
            }

            // Accepts the type when it matches any of the three class names: mongoose,
            // mongoose.Mongoose or mongoose.Connection.
            private boolean isMongooseType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "mongoose") ||
                       TypeUtils.isOfClassType(type, "mongoose.Mongoose") ||
                       TypeUtils.isOfClassType(type, "mongoose.Connection");
            }

            private @Nullable String extractStringLiteral(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    // Non-string literals, such as numbers or booleans, are rejected, so the call
                    // is not recorded.
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }
        };
    }
}
