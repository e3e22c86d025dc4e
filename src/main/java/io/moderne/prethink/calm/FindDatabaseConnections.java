/*
 * Records persistence-related code into a shared DatabaseConnections table by walking each Java
 * source tree. For every class with a resolved type, visitClassDeclaration runs a fixed series of
 * checks: JPA or Jakarta @Entity and @Table annotations, Spring Data @Document, MyBatis @Mapper,
 * each implemented interface and the extends clause (classified by extractRepositoryInfo), and
 * finally the direct supertype for Panache entities. Every check that matches inserts its own row,
 * so one class can yield several rows. Separately, visitVariableDeclarations adds a row for each
 * reached declaration typed as a Spring JDBC template. Row ids are "entity:" or "repository:"
 * followed by a fully qualified class name.
 */
package io.moderne.prethink.calm;

import lombok.Data;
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
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DatabaseConnections;

/**
 * Detects database connections in the application: JPA entities, Spring Data repositories,
 * JDBC templates, MyBatis mappers, and Quarkus Panache entities/repositories.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDatabaseConnections extends Recipe {

    /**
     * Every row from both visit methods goes into this one table. Lombok's generated equals and
     * hashCode skip transient fields, so two instances of this recipe compare equal regardless of
     * this field.
     */
    transient DatabaseConnections databaseConnections = new DatabaseConnections(this)
            .withGroup("architecture");

    // JPA/Jakarta Persistence annotations
    private static final String JPA_ENTITY = "javax.persistence.Entity";
    private static final String JAKARTA_ENTITY = "jakarta.persistence.Entity";
    private static final String JPA_TABLE = "javax.persistence.Table";
    private static final String JAKARTA_TABLE = "jakarta.persistence.Table";

    // Spring Data repositories
    private static final String SPRING_REPOSITORY = "org.springframework.data.repository.Repository";
    /**
     * Each repository name in this group is compared by exact fully qualified name inside
     * extractRepositoryInfo. A user interface that extends one of these is found only through the
     * interface search there, not by name.
     */
    private static final String SPRING_CRUD_REPOSITORY = "org.springframework.data.repository.CrudRepository";
    private static final String SPRING_JPA_REPOSITORY = "org.springframework.data.jpa.repository.JpaRepository";
    private static final String SPRING_PAGING_REPOSITORY = "org.springframework.data.repository.PagingAndSortingRepository";
    private static final String SPRING_MONGO_REPOSITORY = "org.springframework.data.mongodb.repository.MongoRepository";
    private static final String SPRING_REACTIVE_MONGO_REPOSITORY = "org.springframework.data.mongodb.repository.ReactiveMongoRepository";
    private static final String SPRING_REACTIVE_CRUD_REPOSITORY = "org.springframework.data.repository.reactive.ReactiveCrudRepository";

    // JDBC
    private static final String SPRING_JDBC_TEMPLATE = "org.springframework.jdbc.core.JdbcTemplate";
    private static final String SPRING_NAMED_JDBC_TEMPLATE = "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate";

    // MyBatis
    private static final String MYBATIS_MAPPER = "org.apache.ibatis.annotations.Mapper";

    // MongoDB
    private static final String SPRING_DOCUMENT = "org.springframework.data.mongodb.core.mapping.Document";

    // Quarkus Panache (Hibernate ORM)
    private static final String PANACHE_ENTITY = "io.quarkus.hibernate.orm.panache.PanacheEntity";
    private static final String PANACHE_ENTITY_BASE = "io.quarkus.hibernate.orm.panache.PanacheEntityBase";
    private static final String PANACHE_REPOSITORY = "io.quarkus.hibernate.orm.panache.PanacheRepository";
    private static final String PANACHE_REPOSITORY_BASE = "io.quarkus.hibernate.orm.panache.PanacheRepositoryBase";

    // Quarkus Panache Reactive
    private static final String PANACHE_REACTIVE_ENTITY = "io.quarkus.hibernate.reactive.panache.PanacheEntity";
    private static final String PANACHE_REACTIVE_ENTITY_BASE = "io.quarkus.hibernate.reactive.panache.PanacheEntityBase";
    private static final String PANACHE_REACTIVE_REPOSITORY = "io.quarkus.hibernate.reactive.panache.PanacheRepository";
    private static final String PANACHE_REACTIVE_REPOSITORY_BASE = "io.quarkus.hibernate.reactive.panache.PanacheRepositoryBase";

    // Quarkus Panache MongoDB
    private static final String PANACHE_MONGO_ENTITY = "io.quarkus.mongodb.panache.PanacheMongoEntity";
    private static final String PANACHE_MONGO_ENTITY_BASE = "io.quarkus.mongodb.panache.PanacheMongoEntityBase";
    private static final String PANACHE_MONGO_REPOSITORY = "io.quarkus.mongodb.panache.PanacheMongoRepository";
    private static final String PANACHE_MONGO_REPOSITORY_BASE = "io.quarkus.mongodb.panache.PanacheMongoRepositoryBase";

    String displayName = "Find database connections";

    String description = "Identify database connections and data access patterns in the application. " +
               "Detects JPA entities, Spring Data repositories, JDBC templates, MyBatis mappers, and Quarkus Panache.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A fresh visitor is built on each call. The helper methods live inside it, so they can
        // reach the constants and the table of the enclosing recipe.
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Returning before super means an unattributed class gets no rows, and nothing
                // nested in it is visited either, including inner classes and template fields.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Throws if the cursor has no enclosing SourceFile. Every row from this class
                // carries this path.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                String classFqn = classDecl.getType().getFullyQualifiedName();

                // Check for JPA Entity annotation
                String tableName = null;
                boolean isJpaEntity = false;

                // The result does not depend on annotation order. With @Table(name = "orders") and
                // @Entity(name = "Order") in either order, the table name ends as "orders": @Table
                // overwrites, while @Entity fills in only when nothing is set yet.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    // Annotations whose type is unresolved or not fully qualified give null here
                    // and are skipped.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();

                    if (JPA_ENTITY.equals(annoFqn) || JAKARTA_ENTITY.equals(annoFqn)) {
                        isJpaEntity = true;
                        // The entity name is the fallback table name; a @Table name takes precedence
                        if (tableName == null) {
                            // Only a name = "..." assignment with a literal value matches. A bare
                            // literal argument is ignored, because the attribute requested is not
                            // "value".
                            tableName = extractAnnotationValue(annotation, "name");
                        }
                    }

                    if (JPA_TABLE.equals(annoFqn) || JAKARTA_TABLE.equals(annoFqn)) {
                        String name = extractAnnotationValue(annotation, "name");
                        if (name != null) {
                            tableName = name;
                        }
                    }
                }

                if (isJpaEntity) {
                    if (tableName == null) {
                        // With no usable name from either annotation, class Customer is recorded
                        // as table "Customer".
                        tableName = classDecl.getSimpleName();
                    }
                    String entityId = "entity:" + classFqn;
                    // Row arguments in order: id, source path, table or entity name, entity class,
                    // repository class, connection type, database type.
                    databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                            entityId,
                            sourcePath,
                            tableName,
                            classFqn,
                            null,  // repositoryClass
                            "JPA",
                            null   // databaseType unknown
                    ));
                }

                // Check for MongoDB Document annotation
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    if (SPRING_DOCUMENT.equals(annoType.getFullyQualifiedName())) {
                        // Lookup order is collection, then value, then the class name.
                        // @Document("users") has no collection, so the bare literal answers the
                        // value lookup and gives "users".
                        String collectionName = extractAnnotationValue(annotation, "collection");
                        if (collectionName == null) {
                            collectionName = extractAnnotationValue(annotation, "value");
                        }
                        if (collectionName == null) {
                            collectionName = classDecl.getSimpleName();
                        }
                        String entityId = "entity:" + classFqn;
                        // A class carrying both @Entity and @Document gets two rows with the same
                        // "entity:" id.
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                entityId,
                                sourcePath,
                                collectionName,
                                classFqn,
                                null,
                                "Spring Data MongoDB",
                                "MongoDB"
                        ));
                    }
                }

                // Check for MyBatis @Mapper annotation
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    if (MYBATIS_MAPPER.equals(annoType.getFullyQualifiedName())) {
                        // A mapper has no known entity class, so that column stays null, and the
                        // mapper's own simple name fills the table column.
                        String entityId = "repository:" + classFqn;
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                entityId,
                                sourcePath,
                                classDecl.getSimpleName(),
                                null,
                                classFqn,
                                "MyBatis",
                                null
                        ));
                    }
                }

                // Check for Spring Data repositories
                if (classDecl.getImplements() != null) {
                    // Each implemented type is checked on its own, so a class implementing two
                    // recognised repository interfaces gets two rows.
                    for (TypeTree impl : classDecl.getImplements()) {
                        JavaType.FullyQualified implType = TypeUtils.asFullyQualified(impl.getType());
                        if (implType == null) {
                            continue;
                        }

                        // Returns null when neither the type nor, for parameterized types, its
                        // interfaces match a known repository.
                        RepositoryInfo repoInfo = extractRepositoryInfo(implType);
                        if (repoInfo != null) {
                            String entityId = "repository:" + classFqn;
                            databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                    entityId,
                                    sourcePath,
                                    repoInfo.entityName,
                                    repoInfo.entityClass,
                                    classFqn,
                                    repoInfo.connectionType,
                                    repoInfo.databaseType
                            ));
                        }
                    }
                }

                // Check for extended repositories
                if (classDecl.getExtends() != null) {
                    // Uses the declared extends clause, so only that single named type is
                    // classified.
                    JavaType.FullyQualified extendsType = TypeUtils.asFullyQualified(classDecl.getExtends().getType());
                    if (extendsType != null) {
                        RepositoryInfo repoInfo = extractRepositoryInfo(extendsType);
                        if (repoInfo != null) {
                            String entityId = "repository:" + classFqn;
                            databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                    entityId,
                                    sourcePath,
                                    repoInfo.entityName,
                                    repoInfo.entityClass,
                                    classFqn,
                                    repoInfo.connectionType,
                                    repoInfo.databaseType
                            ));
                        }
                    }
                }

                // Check for Quarkus Panache entities
                JavaType.FullyQualified supertype = classDecl.getType().getSupertype();
                if (supertype != null) {
                    String supertypeFqn = supertype.getFullyQualifiedName();
                    if (PANACHE_ENTITY.equals(supertypeFqn) ||
                        PANACHE_ENTITY_BASE.equals(supertypeFqn) ||
                        PANACHE_REACTIVE_ENTITY.equals(supertypeFqn) ||
                        PANACHE_REACTIVE_ENTITY_BASE.equals(supertypeFqn)) {
                        String entityId = "repository:" + classFqn;
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                entityId,
                                sourcePath,
                                tableName != null ? tableName : classDecl.getSimpleName(),
                                classFqn,
                                classFqn,
                                "Quarkus Panache",
                                null
                        ));
                    }
                    // The MongoDB variant ignores tableName and always uses the simple name.
                    if (PANACHE_MONGO_ENTITY.equals(supertypeFqn) ||
                        PANACHE_MONGO_ENTITY_BASE.equals(supertypeFqn)) {
                        String entityId = "repository:" + classFqn;
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                entityId,
                                sourcePath,
                                classDecl.getSimpleName(),
                                classFqn,
                                classFqn,
                                "Quarkus Panache MongoDB",
                                "MongoDB"
                        ));
                    }
                }

                // Visiting children lets nested classes and member variable declarations reach
                // these visit methods.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // The declared type of the variables. JdbcTemplate matches by exact name only, so
                // a subclass of it is not recorded.
                JavaType type = multiVariable.getType();
                JavaType.FullyQualified fqType = TypeUtils.asFullyQualified(type);

                if (fqType != null) {
                    String typeFqn = fqType.getFullyQualifiedName();
                    if (SPRING_JDBC_TEMPLATE.equals(typeFqn) || SPRING_NAMED_JDBC_TEMPLATE.equals(typeFqn)) {
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        // Falls back to "Unknown" when no class encloses the declaration or the
                        // class type is unresolved. Each matching declaration the visitor reaches
                        // adds a row, so several templates in one class give several rows sharing
                        // one id.
                        J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        String className = classDecl != null && classDecl.getType() != null
                                ? classDecl.getType().getFullyQualifiedName()
                                : "Unknown";
                        String entityId = "repository:" + className;
                        databaseConnections.insertRow(ctx, new DatabaseConnections.Row(
                                entityId,
                                sourcePath,
                                "JDBC",
                                null,
                                className,
                                "Spring JDBC",
                                null
                        ));
                    }
                }
                // The node is returned without calling super, so nothing nested inside a variable
                // declaration, such as a lambda or anonymous class body in its initializer, is
                // visited by this visitor.
                return multiVariable;
            }

            // Returns the first matching argument's literal value as text, or null. Non-literal
            // values such as constants or concatenations also give null. A bare literal answers
            // only a request for "value", so @Document("users") gives "users" for "value" but null
            // for "collection".
            private @Nullable String extractAnnotationValue(J.Annotation annotation, String attrName) {
                if (annotation.getArguments() == null) {
                    return null;
                }
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Literal && attrName.equals("value")) {
                        Object value = ((J.Literal) arg).getValue();
                        return value != null ? value.toString() : null;
                    }
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // A left-hand side that is not a plain identifier maps to an empty name,
                        // which never equals a requested attribute.
                        String name = assignment.getVariable() instanceof J.Identifier
                                ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                                : "";
                        if (name.equals(attrName) && assignment.getAssignment() instanceof J.Literal) {
                            Object value = ((J.Literal) assignment.getAssignment()).getValue();
                            return value != null ? value.toString() : null;
                        }
                    }
                }
                return null;
            }

            // Maps a type to its connection kind by exact name; the first branch that matches
            // wins. For example, JpaRepository<Customer, Long> gives "Spring Data JPA", with
            // entity class com.example.Customer and entity name "Customer".
            private @Nullable RepositoryInfo extractRepositoryInfo(JavaType.FullyQualified type) {
                String typeFqn = type.getFullyQualifiedName();
                String connectionType = null;
                String databaseType = null;

                // Spring Data JPA
                if (SPRING_JPA_REPOSITORY.equals(typeFqn) ||
                    SPRING_CRUD_REPOSITORY.equals(typeFqn) ||
                    SPRING_PAGING_REPOSITORY.equals(typeFqn) ||
                    SPRING_REPOSITORY.equals(typeFqn)) {
                    connectionType = "Spring Data JPA";
                }
                // Spring Data MongoDB
                else if (SPRING_MONGO_REPOSITORY.equals(typeFqn) ||
                         SPRING_REACTIVE_MONGO_REPOSITORY.equals(typeFqn)) {
                    connectionType = "Spring Data MongoDB";
                    databaseType = "MongoDB";
                }
                // Spring Data Reactive
                else if (SPRING_REACTIVE_CRUD_REPOSITORY.equals(typeFqn)) {
                    connectionType = "Spring Data Reactive";
                }
                // Quarkus Panache
                else if (PANACHE_REPOSITORY.equals(typeFqn) ||
                         PANACHE_REPOSITORY_BASE.equals(typeFqn) ||
                         PANACHE_REACTIVE_REPOSITORY.equals(typeFqn) ||
                         PANACHE_REACTIVE_REPOSITORY_BASE.equals(typeFqn)) {
                    connectionType = "Quarkus Panache";
                }
                // Quarkus Panache MongoDB
                else if (PANACHE_MONGO_REPOSITORY.equals(typeFqn) ||
                         PANACHE_MONGO_REPOSITORY_BASE.equals(typeFqn)) {
                    connectionType = "Quarkus Panache MongoDB";
                    databaseType = "MongoDB";
                }

                // For unrecognized parameterized types, search their interfaces
                if (connectionType == null && type instanceof JavaType.Parameterized) {
                    for (JavaType.FullyQualified superType : type.getInterfaces()) {
                        RepositoryInfo superInfo = extractRepositoryInfo(superType);
                        if (superInfo != null) {
                            return superInfo;
                        }
                    }
                }

                if (connectionType == null) {
                    return null;
                }

                // Extract entity type from generics
                String entityClass = null;
                // These defaults survive for raw types, such as implements Repository with no type
                // arguments, and for a first type argument that is not fully qualified.
                String entityName = "Unknown";

                if (type instanceof JavaType.Parameterized) {
                    JavaType.Parameterized paramType = (JavaType.Parameterized) type;
                    if (!paramType.getTypeParameters().isEmpty()) {
                        // The first type argument is treated as the entity, matching the order of
                        // the Spring Data and Panache generic parameters.
                        JavaType entityType = paramType.getTypeParameters().get(0);
                        if (entityType instanceof JavaType.FullyQualified) {
                            entityClass = ((JavaType.FullyQualified) entityType).getFullyQualifiedName();
                            // getClassName gives the name without its package, which fills the
                            // table column for repository rows.
                            entityName = ((JavaType.FullyQualified) entityType).getClassName();
                        }
                    }
                }

                return new RepositoryInfo(entityName, entityClass, connectionType, databaseType);
            }
        };
    }

    @Data
    private static final class RepositoryInfo {
        private final String entityName;
        private final @Nullable String entityClass;
        private final String connectionType;
        private final @Nullable String databaseType;
    }
}
