/*
 * Records Python ORM model classes as rows of the DatabaseConnections table. A visitor checks each
 * class declaration's base types against fixed SQLAlchemy, Flask-SQLAlchemy and Django type names.
 * On a match it reads a string `__tablename__` from the class body, falls back to the class name,
 * and inserts one row. The visitor keeps no state between classes other than the shared table.
 */
package io.moderne.prethink.calm;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DatabaseConnections;

@Value
@EqualsAndHashCode(callSuper = false)
public final class FindSQLAlchemyModels extends Recipe {

    /**
     * Every matched class in every visited source file adds its row to this one table, grouped
     * under "architecture".
     */
    transient DatabaseConnections databaseConnections =
            new DatabaseConnections(this).withGroup("architecture");

    String displayName = "Find SQLAlchemy and Django ORM models";

    String description = "Identify ORM model classes in Python applications. Detects SQLAlchemy models " +
            "with DeclarativeBase inheritance, Flask-SQLAlchemy models with db.Model, and " +
            "Django ORM models extending models.Model.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                String className = classDecl.getSimpleName();
                // This throws if no SourceFile encloses the cursor, so the visitor is meant to run
                // over whole source files.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Determine if this is an ORM model based on parent class
                String framework = detectFramework(classDecl);
                // A null framework means no base type matched, so no row is written. The body is
                // still visited so nested classes get checked.
                if (framework == null) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                // Extract __tablename__ if present (SQLAlchemy)
                String tableName = extractTablename(classDecl);
                // `tableName` is null when there is no `__tablename__` or its value is not a
                // string literal. For example, `__tablename__ = "users"` gives "users", while
                // `class User` without one gives "User".
                if (tableName == null) {
                    tableName = className; // Default to class name
                }

                // The id comes from the simple class name alone, without the file path. For
                // example, `class User` yields "database:User" in any file.
                String entityId = "database:" + className;
                databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                        entityId,
                        sourcePath,
                        tableName,
                        className,
                        null,
                        framework,
                        null
                ));

                // The class is visited further after its row is written, so a model nested inside
                // a model also gets its own row.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            // The first match wins, checked in this order: the extends clause, then each
            // implements entry in order, then the class's own type. The first non-null label from
            // classifyParentType is returned.
            private @Nullable String detectFramework(J.ClassDeclaration classDecl) {
                // 1. Check the class's extends/implements clauses (explicit parent declarations).
                if (classDecl.getExtends() != null) {
                    String result = classifyParentType(classDecl.getExtends().getType());
                    if (result != null) {
                        return result;
                    }
                }
                if (classDecl.getImplements() != null) {
                    for (TypeTree impl : classDecl.getImplements()) {
                        String result = classifyParentType(impl.getType());
                        if (result != null) {
                            return result;
                        }
                    }
                }
                // 2. Also check the class's own type, which covers base classes that are
                // attached to type attribution rather than the extends clause.
                JavaType.@Nullable FullyQualified classType = classDecl.getType();
                // classType is null when the class has no type attribution; only the clause checks
                // above can match it then.
                if (classType != null) {
                    String result = classifyParentType(classType);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
            }

            // The groups are tested in a fixed order: SQLAlchemy, then Flask-SQLAlchemy, then
            // Django. Both SQLAlchemy groups return the same label, so Flask models are not told
            // apart. The isAssignableTo checks also accept types assignable to those bases, not
            // only exact matches.
            private @Nullable String classifyParentType(@Nullable JavaType type) {
                // SQLAlchemy
                if (TypeUtils.isOfClassType(type, "sqlalchemy.orm.DeclarativeBase") ||
                        TypeUtils.isOfClassType(type, "sqlalchemy.orm.decl_api.DeclarativeBase") ||
                        TypeUtils.isOfClassType(type, "sqlalchemy.orm.DeclarativeMeta") ||
                        TypeUtils.isOfClassType(type, "sqlalchemy.orm.DeclarativeBaseNoMeta") ||
                        TypeUtils.isOfClassType(type, "sqlalchemy.orm.MappedAsDataclass") ||
                        TypeUtils.isAssignableTo("sqlalchemy.orm.DeclarativeBase", type) ||
                        TypeUtils.isAssignableTo("sqlalchemy.orm.decl_api.DeclarativeBase", type) ||
                        TypeUtils.isAssignableTo("sqlalchemy.orm.DeclarativeMeta", type)) {
                    return "SQLAlchemy";
                }
                // Flask-SQLAlchemy
                if (TypeUtils.isOfClassType(type, "flask_sqlalchemy.model.Model") ||
                        TypeUtils.isOfClassType(type, "flask_sqlalchemy.Model") ||
                        TypeUtils.isAssignableTo("flask_sqlalchemy.model.Model", type)) {
                    return "SQLAlchemy";
                }
                // Django
                if (TypeUtils.isOfClassType(type, "django.db.models.Model") ||
                        TypeUtils.isOfClassType(type, "django.db.models.base.Model") ||
                        TypeUtils.isOfClassType(type, "django.contrib.auth.models.AbstractUser") ||
                        TypeUtils.isOfClassType(type, "django.contrib.auth.models.AbstractBaseUser") ||
                        TypeUtils.isOfClassType(type, "django.contrib.auth.models.PermissionsMixin") ||
                        TypeUtils.isAssignableTo("django.db.models.Model", type) ||
                        TypeUtils.isAssignableTo("django.db.models.base.Model", type)) {
                    return "Django ORM";
                }
                return null;
            }

            private @Nullable String extractTablename(J.ClassDeclaration classDecl) {
                // A class with no body has no `__tablename__`, so the caller falls back to the
                // class name.
                if (classDecl.getBody() == null) {
                    return null;
                }

                List<Statement> statements = classDecl.getBody().getStatements();
                // Statements are scanned in order, and the first `__tablename__` found decides the
                // result. If that value is not a string literal, null is returned without looking
                // at later assignments.
                for (Statement stmt : statements) {
                    if (stmt instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) stmt;
                        if (isTablenameVariable(assignment.getVariable())) {
                            return extractStringValue(assignment.getAssignment());
                        }
                    }
                    // This covers `__tablename__` held as a named variable with an initializer
                    // rather than as a plain assignment. A named variable with no initializer is
                    // passed over.
                    if (stmt instanceof J.VariableDeclarations) {
                        J.VariableDeclarations varDecls = (J.VariableDeclarations) stmt;
                        for (J.VariableDeclarations.NamedVariable namedVariable : varDecls.getVariables()) {
                            if ("__tablename__".equals(namedVariable.getSimpleName()) &&
                                    namedVariable.getInitializer() != null) {
                                return extractStringValue(namedVariable.getInitializer());
                            }
                        }
                    }
                }

                return null;
            }

            // Only a bare identifier target counts. A qualified target such as `cls.__tablename__`
            // is a field access and does not match.
            private boolean isTablenameVariable(Expression expr) {
                if (expr instanceof J.Identifier) {
                    return "__tablename__".equals(((J.Identifier) expr).getSimpleName());
                }
                return false;
            }

            // Only a string literal yields a name. A numeric literal gives null, and expressions
            // that are not J.Literal, such as concatenations or calls, also give null, which leads
            // to the class-name fallback.
            private @Nullable String extractStringValue(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }
        };
    }
}
