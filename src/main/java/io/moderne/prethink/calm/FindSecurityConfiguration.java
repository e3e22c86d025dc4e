/*
 * Scans type-attributed Java sources for Spring Security, CORS, Jakarta/javax security and Quarkus
 * security markers, and records one SecurityConfiguration row per finding. The visitor from
 * getVisitor checks class-level Spring enable annotations in visitClassDeclaration, every
 * annotation's type in visitAnnotation, and CorsConfiguration constructor calls in visitNewClass.
 * All three share one set of string keys, each starting with the source path, so a finding meant
 * to appear once per file or once per annotation is not written twice. Helper methods guess the
 * authentication style from names and turn annotation arguments into text.
 */
package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.SecurityConfiguration;

/**
 * Identifies security configurations in Java code.
 * <p>
 * This recipe extracts security configurations including:
 * <ul>
 *   <li>@EnableWebSecurity - Web security configuration</li>
 *   <li>@EnableMethodSecurity/@EnableGlobalMethodSecurity - Method-level security</li>
 *   <li>@CrossOrigin - CORS configurations</li>
 *   <li>OAuth2/JWT configurations</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindSecurityConfiguration extends Recipe {

    /**
     * Every row this recipe emits goes into this table under the architecture group; being
     * transient, it is left out of Lombok's equals and hashCode and out of Java serialization.
     */
    @Getter
    transient SecurityConfiguration securityConfiguration = new SecurityConfiguration(this)
            .withGroup("architecture");

    /**
     * These are compared with fully qualified names from type attribution; annotations whose type
     * does not resolve are skipped before any comparison.
     */
    private static final String ENABLE_WEB_SECURITY =
            "org.springframework.security.config.annotation.web.configuration.EnableWebSecurity";
    private static final String ENABLE_METHOD_SECURITY =
            "org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity";
    private static final String ENABLE_GLOBAL_METHOD_SECURITY =
            "org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity";
    private static final String CROSS_ORIGIN =
            "org.springframework.web.bind.annotation.CrossOrigin";
    private static final String CORS_CONFIGURATION =
            "org.springframework.web.cors.CorsConfiguration";
    /**
     * Both the jakarta and the older javax packages are checked for the three common security
     * annotations.
     */
    private static final String JAKARTA_ROLES_ALLOWED =
            "jakarta.annotation.security.RolesAllowed";
    private static final String JAVAX_ROLES_ALLOWED =
            "javax.annotation.security.RolesAllowed";
    private static final String JAKARTA_PERMIT_ALL =
            "jakarta.annotation.security.PermitAll";
    private static final String JAVAX_PERMIT_ALL =
            "javax.annotation.security.PermitAll";
    private static final String JAKARTA_DENY_ALL =
            "jakarta.annotation.security.DenyAll";
    private static final String JAVAX_DENY_ALL =
            "javax.annotation.security.DenyAll";
    private static final String QUARKUS_AUTHENTICATED =
            "io.quarkus.security.Authenticated";

    String displayName = "Find security configuration";

    String description = "Identify security configurations including Spring Security, OAuth2, " +
            "CORS, Jakarta Security (@RolesAllowed, @PermitAll, @DenyAll), and Quarkus Security settings.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Keys already reported while this visitor instance runs; the source path at the front
            // of each key keeps findings from different files apart.
            private final Set<String> reportedConfigs = new HashSet<>();

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without type attribution the class is skipped entirely, its members and nested
                // classes included, because super is never called on this path.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                String className = classDecl.getType().getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                        .getSourcePath().toString();

                // Only annotations written directly on the class are examined here; annotations on
                // methods and fields reach visitAnnotation through the super call at the end.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }

                    String annoFqn = annoType.getFullyQualifiedName();

                    if (ENABLE_WEB_SECURITY.equals(annoFqn)) {
                        // One WebSecurity row per source file: a second annotated class in the
                        // same file finds this key and is skipped.
                        String key = sourcePath + ":WebSecurity";
                        if (!reportedConfigs.contains(key)) {
                            reportedConfigs.add(key);
                            securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                    sourcePath, "WebSecurity", detectAuthMethod(classDecl), null,
                                    "Spring Security web security configuration in " + classDecl.getSimpleName()));
                        }
                    }

                    // Both Spring annotations share the MethodSecurity key, so a file using either
                    // or both yields a single row with no auth method and no details.
                    if (ENABLE_METHOD_SECURITY.equals(annoFqn) || ENABLE_GLOBAL_METHOD_SECURITY.equals(annoFqn)) {
                        String key = sourcePath + ":MethodSecurity";
                        if (!reportedConfigs.contains(key)) {
                            reportedConfigs.add(key);
                            securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                    sourcePath, "MethodSecurity", null, null,
                                    "Method-level security enabled in " + classDecl.getSimpleName()));
                        }
                    }
                }

                // Descending lets visitAnnotation and visitNewClass see the class's annotations,
                // members and nested classes.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                if (annoType == null) {
                    return annotation;
                }

                String annoFqn = annoType.getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                        .getSourcePath().toString();

                if (CROSS_ORIGIN.equals(annoFqn)) {
                    // The key holds the annotation's own id, so each @CrossOrigin gives its row,
                    // also when several handler methods carry one.
                    String key = sourcePath + ":CORS:" + annotation.getId();
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);

                        String origins = extractCorsOrigins(annotation);
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "CORS", null, origins,
                                "Cross-origin requests allowed" + (origins != null ? " from " + origins : "")));
                    }
                }

                // Jakarta Security @RolesAllowed
                if (JAKARTA_ROLES_ALLOWED.equals(annoFqn) || JAVAX_ROLES_ALLOWED.equals(annoFqn)) {
                    // @RolesAllowed, @PermitAll and @DenyAll share this key prefix. The annotation's
                    // id tells them apart, so each one on each method is recorded.
                    String key = sourcePath + ":JakartaSecurity:" + annotation.getId();
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);

                        String roles = null;
                        // Only the first argument is read. @RolesAllowed({"ADMIN", "USER"}) is a
                        // bare array and becomes "ADMIN, USER"; an argument written as value = ...
                        // is an assignment, for which extractStringValue returns null, so that row
                        // carries no roles.
                        if (annotation.getArguments() != null && !annotation.getArguments().isEmpty()) {
                            roles = extractStringValue(annotation.getArguments().get(0));
                        }
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "MethodSecurity", "Jakarta Security", roles,
                                "@RolesAllowed" + (roles != null ? " with roles: " + roles : "")));
                    }
                }

                // Jakarta Security @PermitAll
                if (JAKARTA_PERMIT_ALL.equals(annoFqn) || JAVAX_PERMIT_ALL.equals(annoFqn)) {
                    String key = sourcePath + ":JakartaSecurity:" + annotation.getId();
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "MethodSecurity", "Jakarta Security", null,
                                "@PermitAll - all access permitted"));
                    }
                }

                // Jakarta Security @DenyAll
                if (JAKARTA_DENY_ALL.equals(annoFqn) || JAVAX_DENY_ALL.equals(annoFqn)) {
                    String key = sourcePath + ":JakartaSecurity:" + annotation.getId();
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "MethodSecurity", "Jakarta Security", null,
                                "@DenyAll - all access denied"));
                    }
                }

                // Quarkus @Authenticated
                if (QUARKUS_AUTHENTICATED.equals(annoFqn)) {
                    // Quarkus findings use their own key prefix but are likewise keyed per
                    // annotation id, so each occurrence gives a row.
                    String key = sourcePath + ":QuarkusSecurity:" + annotation.getId();
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "MethodSecurity", "Quarkus Security", null,
                                "@Authenticated - requires authenticated user"));
                    }
                }

                // The annotation is returned without calling super, so nothing inside its
                // arguments is visited.
                return annotation;
            }

            @Override
            public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(newClass.getType());
                // Any constructor call that creates a CorsConfiguration counts, wherever it sits;
                // the key holds no id, so a file gives at most one programmatic CORS row however
                // many instances it builds.
                if (type != null && CORS_CONFIGURATION.equals(type.getFullyQualifiedName())) {
                    String sourcePath = getCursor().firstEnclosingOrThrow(org.openrewrite.SourceFile.class)
                            .getSourcePath().toString();
                    String key = sourcePath + ":CORSConfig";
                    if (!reportedConfigs.contains(key)) {
                        reportedConfigs.add(key);
                        securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                                sourcePath, "CORS", null, null,
                                "Programmatic CORS configuration"));
                    }
                }
                // Calling super keeps the walk going into the constructor's arguments and any
                // anonymous class body.
                return super.visitNewClass(newClass, ctx);
            }

            // Returns the first hint found, or null. The class's simple name is checked first, in
            // the order oauth, jwt, basic; e.g. JwtSecurityConfig gives JWT. Then only methods
            // declared directly in the class body are checked, for oauth2 and jwt but not basic,
            // so SecurityConfig with a method configureOAuth2 gives OAuth2.
            private @Nullable String detectAuthMethod(J.ClassDeclaration classDecl) {
                // Look for clues in the class/method names
                String className = classDecl.getSimpleName().toLowerCase();
                if (className.contains("oauth2") || className.contains("oauth")) {
                    return "OAuth2";
                }
                if (className.contains("jwt")) {
                    return "JWT";
                }
                if (className.contains("basic")) {
                    return "Basic";
                }

                // Look for method names or configurations that indicate the auth type
                for (J stmt : classDecl.getBody().getStatements()) {
                    if (stmt instanceof J.MethodDeclaration m) {
                        String methodName = m.getSimpleName().toLowerCase();
                        if (methodName.contains("oauth2")) {
                            return "OAuth2";
                        }
                        if (methodName.contains("jwt")) {
                            return "JWT";
                        }
                    }
                }

                return null;
            }

            private @Nullable String extractCorsOrigins(J.Annotation annotation) {
                // A null argument list means the annotation was written without parentheses, as a
                // bare @CrossOrigin, which is reported as all origins.
                if (annotation.getArguments() == null) {
                    return "*"; // Default @CrossOrigin allows all
                }

                for (J arg : annotation.getArguments()) {
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier) {
                            String name = ((J.Identifier) assignment.getVariable()).getSimpleName();
                            if ("origins".equals(name) || "value".equals(name)) {
                                return extractStringValue(assignment.getAssignment());
                            }
                        }
                    } else if (arg instanceof J.Literal) {
                        return extractStringValue(arg);
                    }
                }
                // Arguments that are present but name no origins, e.g. @CrossOrigin(maxAge =
                // 3600), fall back to all origins.
                return "*";
            }

            private @Nullable String extractStringValue(J expr) {
                // A literal's value becomes text through toString, so a number literal gives its
                // digits; a null literal gives null.
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value != null ? value.toString() : null;
                }
                // Handle @CrossOrigin(origins = {"http://example.com"})
                if (expr instanceof J.NewArray) {
                    // Elements are converted recursively and joined with a comma and a space; an
                    // array with an initializer but no elements gives an empty string rather than
                    // null.
                    J.NewArray arr = (J.NewArray) expr;
                    if (arr.getInitializer() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (J elem : arr.getInitializer()) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            String val = extractStringValue(elem);
                            if (val != null) {
                                sb.append(val);
                            }
                        }
                        return sb.toString();
                    }
                }
                // Other expression kinds, such as identifiers or field accesses, give null.
                return null;
            }
        };
    }
}
