/*
 * Records one ServiceComponents row per type declaration whose leading annotations include a known
 * service-layer marker from Spring, CDI, EJB or Micronaut. The class visitor reads each
 * declaration's annotations in order and settles a component type and framework label. A Spring
 * controller or repository marker cancels the row whatever the other annotations are. Each row
 * carries an id of "service:" plus the fully qualified name, the source path, both names, the
 * labels and a description taken from the first prose line of the type's Javadoc. Nested types are
 * visited after their enclosing type, so each gets its own row.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Comment;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceComponents;

/**
 * Detects service layer components using Spring, Jakarta CDI, Javax CDI,
 * EJB, and Micronaut lifecycle annotations.
 * <p>
 * Does NOT detect {@code @RestController}, {@code @Controller}, or
 * {@code @Repository} - those are handled by dedicated recipes.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
public final class FindServiceComponents extends Recipe {

    /**
     * Data table that receives every row. It is transient and left out of equals and hashCode, so
     * recipe equality and Java serialization rest on the other fields.
     */
    @EqualsAndHashCode.Exclude
    private final transient ServiceComponents serviceComponents = new ServiceComponents(this).withGroup("architecture");

    /**
     * Fully qualified annotation names, compared exactly against each resolved annotation type; an
     * annotation whose type cannot be resolved never matches.
     */
    private static final String SPRING_SERVICE = "org.springframework.stereotype.Service";
    private static final String SPRING_COMPONENT = "org.springframework.stereotype.Component";
    private static final String JAKARTA_NAMED = "jakarta.inject.Named";
    private static final String JAVAX_NAMED = "javax.inject.Named";
    private static final String JAKARTA_SINGLETON = "jakarta.inject.Singleton";
    private static final String JAVAX_SINGLETON = "javax.inject.Singleton";
    private static final String JAKARTA_STATELESS = "jakarta.ejb.Stateless";
    private static final String JAVAX_STATELESS = "javax.ejb.Stateless";
    private static final String JAKARTA_STATEFUL = "jakarta.ejb.Stateful";
    private static final String JAVAX_STATEFUL = "javax.ejb.Stateful";
    private static final String MICRONAUT_BEAN = "io.micronaut.context.annotation.Bean";

    // Exclusion markers - these are handled by other recipes
    private static final String SPRING_CONTROLLER = "org.springframework.stereotype.Controller";
    private static final String SPRING_REST_CONTROLLER = "org.springframework.web.bind.annotation.RestController";
    private static final String SPRING_REPOSITORY = "org.springframework.stereotype.Repository";

    @Getter
    private final String displayName = "Find service components";

    @Getter
    private final String description = "Identify service layer components (@Service, @Component, @Named) in the application. " +
            "Excludes controllers and repositories which are handled by dedicated recipes.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // A declaration with no type attribution produces no row, and its body is not
                // traversed, so types nested inside it are skipped too.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Throws if no SourceFile encloses the class in the cursor path.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                String classFqn = classDecl.getType().getFullyQualifiedName();
                String simpleName = classDecl.getSimpleName();

                boolean isExcluded = false;
                String componentType = null;
                String framework = null;

                // Later matches overwrite earlier ones, so order matters: @Service followed by
                // @Named reports Named under Jakarta CDI. The one exception is @Component, which
                // applies only while nothing has matched yet. So @Service followed by @Component
                // stays Service, and @Component followed by @Service becomes Service.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();

                    // Exclusion check - these are handled by other recipes
                    if (SPRING_CONTROLLER.equals(annoFqn) ||
                        SPRING_REST_CONTROLLER.equals(annoFqn) ||
                        SPRING_REPOSITORY.equals(annoFqn)) {
                        isExcluded = true;
                        // Breaking here also discards any match already made from earlier
                        // annotations, because the row is only written while isExcluded stays
                        // false.
                        break;
                    }

                    // Check service component annotations
                    if (SPRING_SERVICE.equals(annoFqn)) {
                        componentType = "Service";
                        framework = "Spring";
                    } else if (SPRING_COMPONENT.equals(annoFqn) && componentType == null) {
                        componentType = "Component";
                        framework = "Spring";
                    } else if (JAKARTA_NAMED.equals(annoFqn)) {
                        componentType = "Named";
                        framework = "Jakarta CDI";
                    } else if (JAVAX_NAMED.equals(annoFqn)) {
                        componentType = "Named";
                        framework = "Javax CDI";
                    } else if (JAKARTA_SINGLETON.equals(annoFqn)) {
                        componentType = "Singleton";
                        framework = "Jakarta CDI";
                    } else if (JAVAX_SINGLETON.equals(annoFqn)) {
                        componentType = "Singleton";
                        framework = "Javax CDI";
                    } else if (JAKARTA_STATELESS.equals(annoFqn) || JAVAX_STATELESS.equals(annoFqn)) {
                        componentType = "Stateless EJB";
                        // The EJB label follows the package prefix, so javax.ejb.Stateless gives
                        // "Javax EJB".
                        framework = annoFqn.startsWith("jakarta") ? "Jakarta EJB" : "Javax EJB";
                    } else if (JAKARTA_STATEFUL.equals(annoFqn) || JAVAX_STATEFUL.equals(annoFqn)) {
                        componentType = "Stateful EJB";
                        framework = annoFqn.startsWith("jakarta") ? "Jakarta EJB" : "Javax EJB";
                    } else if (MICRONAUT_BEAN.equals(annoFqn)) {
                        componentType = "Bean";
                        framework = "Micronaut";
                    }
                }

                // Types with none of the listed annotations reach this point with componentType
                // still null and produce no row.
                if (!isExcluded && componentType != null) {
                    String entityId = "service:" + classFqn;

                    // Extract description from Javadoc if present
                    String description = extractJavadocDescription(classDecl);

                    serviceComponents.insertRow(ctx, new ServiceComponents.Row(
                            entityId,
                            sourcePath,
                            classFqn,
                            simpleName,
                            componentType,
                            framework,
                            description
                    ));
                }

                // Continuing into the body lets nested and inner types be checked for their own
                // annotations.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            private @Nullable String extractJavadocDescription(J.ClassDeclaration classDecl) {
                // Simple extraction of the first line of Javadoc as a description
                for (Comment comment : classDecl.getComments()) {
                    String text = comment.printComment(getCursor());
                    // Only Javadoc-style text is read, and the first such comment that yields a
                    // usable line wins over any later one.
                    if (text.startsWith("/**")) {
                        String[] lines = text.split("\n");
                        for (String line : lines) {
                            // The closing "*/" is cut too, or a one-line Javadoc would keep it.
                            String trimmed = line.replaceAll("^[\\s*/]+", "").replaceAll("\\*/\\s*$", "").trim();
                            if (!trimmed.isEmpty() && !trimmed.startsWith("@")) {
                                return trimmed.length() > 200 ? trimmed.substring(0, 200) + "..." : trimmed;
                            }
                        }
                    }
                }
                return null;
            }
        };
    }
}
