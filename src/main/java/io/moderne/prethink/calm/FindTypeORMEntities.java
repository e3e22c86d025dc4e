/*
 * Reports each TypeORM entity class in JavaScript/TypeScript sources as a row in the
 * DatabaseConnections data table. The visitor checks a class's leading decorators. It accepts one
 * whose type resolves to typeorm.Entity, or one named Entity when the enclosing compilation unit
 * imports the typeorm module. For a matching class, extractNameArg supplies the table name from
 * the decorator's argument, falling back to the class's simple name, and one row is inserted per
 * class. The visitor never descends below a class declaration, so classes nested in another class
 * are not inspected.
 */
package io.moderne.prethink.calm;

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
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.javascript.tree.JS;
import org.openrewrite.prethink.table.DatabaseConnections;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindTypeORMEntities extends Recipe {

    /**
     * Lombok's generated equals and hashCode skip transient fields, so instances compare only by
     * their other fields; rows are grouped under "architecture".
     */
    transient DatabaseConnections databaseConnections = new DatabaseConnections(this).withGroup("architecture");

    String displayName = "Find TypeORM entities";

    String description = "Identify TypeORM entities in Node.js applications. " +
                         "Detects @Entity() decorator on classes and populates the DatabaseConnections table.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A new visitor is built on each call, and its only state is the cursor, so nothing
        // carries over between classes.
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Stays null unless a matching decorator supplies a string name; if several
                // decorators match, the last one's result wins, even a null.
                String tableName = null;
                boolean isEntity = false;

                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    // A decorator whose type does not resolve to a fully qualified type is
                    // skipped.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getAnnotationType().getType());
                    if (annoType == null) {
                        continue;
                    }
                    // rewrite-javascript types a decorator as the function it calls ("𝑓"), so an
                    // Entity decorator imported from typeorm counts too.
                    if (TypeUtils.isOfClassType(annoType, "typeorm.Entity") ||
                        "Entity".equals(annotation.getSimpleName()) && importsFromTypeorm()) {
                        // Because && binds tighter than ||, the import check runs only for a
                        // decorator named Entity whose type is not typeorm.Entity; such a
                        // decorator still counts when the file has an import from 'typeorm'.
                        isEntity = true;
                        tableName = extractNameArg(annotation);
                    }
                }

                // Classes without a matching decorator come back unchanged and add no row.
                if (!isEntity) {
                    return classDecl;
                }

                // firstEnclosingOrThrow fails if the class does not sit inside a SourceFile.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                JavaType.FullyQualified classType = TypeUtils.asFullyQualified(classDecl.getType());
                // Prefers the resolved fully qualified name and falls back to the bare simple name
                // when the class type does not resolve.
                String className = classType != null ? classType.getFullyQualifiedName() : classDecl.getSimpleName();

                // Example: @Entity() on class Order has no name argument, so the table name
                // becomes "Order"; @Entity('orders') keeps "orders".
                if (tableName == null) {
                    tableName = classDecl.getSimpleName();
                }

                // The id depends only on the class name, so two classes with the same resolved
                // name share an id, e.g. "entity:Order" when the type is unresolved.
                String entityId = "entity:" + className;
                databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                        entityId, sourcePath, tableName, className, null, "TypeORM", null
                ));

                // super is never called, so members of the class, nested classes included, are not
                // visited.
                return classDecl;
            }

            private boolean importsFromTypeorm() {
                // Only top-level statements of the enclosing unit are checked, and the specifier
                // must equal "typeorm" exactly, so a subpath import does not match; with no
                // JS.CompilationUnit above the cursor the result is false.
                JS.CompilationUnit cu = getCursor().firstEnclosing(JS.CompilationUnit.class);
                return cu != null && cu.getStatements().stream().anyMatch(s -> s instanceof JS.Import &&
                        ((JS.Import) s).getModuleSpecifier() instanceof J.Literal &&
                        "typeorm".equals(((J.Literal) ((JS.Import) s).getModuleSpecifier()).getValue()));
            }

            // Returns the first literal argument, or the literal name of an options object or of a
            // name = literal argument. A non-string literal gives null. Other names are passed over.
            private @Nullable String extractNameArg(J.Annotation annotation) {
                // No arguments, as in @Entity() or a bare @Entity, mean no name.
                if (annotation.getArguments() == null || annotation.getArguments().isEmpty()) {
                    return null;
                }
                for (Expression arg : annotation.getArguments()) {
                    // The first literal ends the search even when it is not a string, so
                    // @Entity(42) yields null rather than a later name.
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        return value instanceof String ? (String) value : null;
                    }
                    // TypeORM's options object, @Entity({ name: 'orders' }), is an object literal
                    // in rewrite-javascript's tree: a body of property assignments.
                    if (arg instanceof J.NewClass && ((J.NewClass) arg).getBody() != null) {
                        // The first name property with a literal initializer decides the result; a
                        // body without one lets the loop move on to the next argument.
                        for (Statement statement : ((J.NewClass) arg).getBody().getStatements()) {
                            if (!(statement instanceof JS.PropertyAssignment)) {
                                continue;
                            }
                            JS.PropertyAssignment property = (JS.PropertyAssignment) statement;
                            if (property.getName() instanceof J.Identifier &&
                                "name".equals(((J.Identifier) property.getName()).getSimpleName()) &&
                                property.getInitializer() instanceof J.Literal) {
                                Object value = ((J.Literal) property.getInitializer()).getValue();
                                return value instanceof String ? (String) value : null;
                            }
                        }
                    }
                    // A name assigned something other than a literal, such as a constant
                    // reference, gives no match here, and the loop continues.
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier &&
                            "name".equals(((J.Identifier) assignment.getVariable()).getSimpleName()) &&
                            assignment.getAssignment() instanceof J.Literal) {
                            Object value = ((J.Literal) assignment.getAssignment()).getValue();
                            return value instanceof String ? (String) value : null;
                        }
                    }
                }
                // Reached when no argument yields a name; the caller then uses the class's simple
                // name.
                return null;
            }
        };
    }
}
