/*
 * Labels each type-attributed class declaration in the repository as a Record, Entity, Document or
 * DTO, and writes one DataAssets row for each one that matches. Classification checks the record
 * kind first, then JPA, Jakarta or MongoDB mapping annotations, then name suffixes; the first
 * match wins. For each match, the visitor gathers body field names and record component names,
 * joins them into a fields column, and builds a lower-cased readable description. Visiting
 * continues into nested classes whether or not the outer class matched.
 */
package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.DataAssets;

/**
 * Identifies data assets in the repository including JPA entities,
 * MongoDB documents, Java records, and DTOs.
 * <p>
 * Data assets are discovered using annotations and class patterns:
 * <ul>
 *   <li>JPA entities: @Entity annotation</li>
 *   <li>MongoDB documents: @Document annotation</li>
 *   <li>Java records: record keyword</li>
 *   <li>DTOs: DTO, Dto, Request, Response, Command, Query, Event, Message suffixes</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDataAssets extends Recipe {

    /**
     * Lombok excludes this transient field from equals and hashCode. The table is written to under
     * the "architecture" group.
     */
    transient DataAssets dataAssets = new DataAssets(this)
            .withGroup("architecture");

    String displayName = "Find data assets";

    String description = "Identify data assets including JPA entities, MongoDB documents, " +
            "Java records, and DTOs in the application.";

    private static final String JPA_ENTITY = "javax.persistence.Entity";
    private static final String JAKARTA_ENTITY = "jakarta.persistence.Entity";
    private static final String MONGO_DOCUMENT = "org.springframework.data.mongodb.core.mapping.Document";

    /**
     * The suffix match is case-sensitive, so "DTO" and "Dto" are listed separately. Because every
     * suffix yields "DTO", their order does not matter.
     */
    private static final String[] DTO_SUFFIXES = {
        "DTO", "Dto", "Request", "Response", "Command", "Query", "Event", "Message"
    };

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // An unresolved type returns without descending, so its nested classes are never
                // classified.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                String assetType = determineAssetType(classDecl);
                if (assetType == null) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                String className = classDecl.getType().getFullyQualifiedName();
                String simpleName = classDecl.getSimpleName();

                // Get source path
                SourceFile sourceFile = getCursor().firstEnclosingOrThrow(SourceFile.class);
                String sourcePath = sourceFile.getSourcePath().toString();

                // Extract field names for description
                List<String> fieldNames = new ArrayList<>();
                // Only direct body statements that are variable declarations are counted. That
                // means fields, static ones included, but not locals inside methods or nested
                // classes. "int a, b;" contributes both a and b.
                for (J.VariableDeclarations varDecl : classDecl.getBody().getStatements().stream()
                        .filter(s -> s instanceof J.VariableDeclarations)
                        .map(s -> (J.VariableDeclarations) s)
                        .collect(Collectors.toList())) {
                    for (J.VariableDeclarations.NamedVariable var : varDecl.getVariables()) {
                        fieldNames.add(var.getSimpleName());
                    }
                }

                // For records, add the record component names
                if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Record &&
                    classDecl.getPrimaryConstructor() != null) {
                    for (J varDecl : classDecl.getPrimaryConstructor()) {
                        if (varDecl instanceof J.VariableDeclarations) {
                            for (J.VariableDeclarations.NamedVariable var :
                                    ((J.VariableDeclarations) varDecl).getVariables()) {
                                if (!fieldNames.contains(var.getSimpleName())) {
                                    fieldNames.add(var.getSimpleName());
                                }
                            }
                        }
                    }
                }

                // When there are no fields, the column is null rather than an empty string.
                String fields = fieldNames.isEmpty() ? null : String.join(", ", fieldNames);
                String description = buildDescription(assetType, simpleName, fieldNames);

                dataAssets.insertRow(ctx, new DataAssets.Row(
                    sourcePath,
                    className,
                    simpleName,
                    assetType,
                    description,
                    fields
                ));

                return super.visitClassDeclaration(classDecl, ctx);
            }

            // The checks run in a fixed order. A record is always "Record", and a class annotated
            // @Entity named OrderDto is "Entity" rather than "DTO".
            private @Nullable String determineAssetType(J.ClassDeclaration classDecl) {
                // Check for records
                if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Record) {
                    return "Record";
                }

                // Check leading annotations
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    // Annotations whose type cannot be resolved are skipped, so they never decide
                    // the asset type.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();

                    if (JPA_ENTITY.equals(annoFqn) || JAKARTA_ENTITY.equals(annoFqn)) {
                        return "Entity";
                    }
                    if (MONGO_DOCUMENT.equals(annoFqn)) {
                        return "Document";
                    }
                }

                // Check for DTO patterns in class name
                String simpleName = classDecl.getSimpleName();
                for (String suffix : DTO_SUFFIXES) {
                    if (simpleName.endsWith(suffix)) {
                        return "DTO";
                    }
                }

                return null;
            }

            // A capital letter after the first character starts a new word, and every character is
            // lower-cased. For example, "Entity" with "OrderLine" and fields [id, qty] gives
            // "Entity order line with fields: id, qty". Runs of capitals split per letter, so
            // "OrderDTO" becomes "order d t o".
            private String buildDescription(String assetType, String simpleName, List<String> fieldNames) {
                StringBuilder sb = new StringBuilder();
                sb.append(assetType).append(" ");

                // Convert camelCase to spaces
                StringBuilder nameBuilder = new StringBuilder();
                for (int i = 0; i < simpleName.length(); i++) {
                    char c = simpleName.charAt(i);
                    if (Character.isUpperCase(c) && i > 0) {
                        nameBuilder.append(' ');
                    }
                    nameBuilder.append(Character.toLowerCase(c));
                }
                sb.append(nameBuilder);

                if (!fieldNames.isEmpty()) {
                    sb.append(" with fields: ");
                    int count = 0;
                    for (String field : fieldNames) {
                        if (count > 0) sb.append(", ");
                        sb.append(field);
                        count++;
                        // Limit to first 5 fields for readability
                        if (count >= 5 && fieldNames.size() > 5) {
                            sb.append(" and ").append(fieldNames.size() - 5).append(" more");
                            break;
                        }
                    }
                }

                return sb.toString();
            }
        };
    }
}
