/*
 * Reports, per REST handler method, the security annotations that guard it, writing one
 * EndpointSecurity row per recognised annotation. The visitor tracks the controller class being
 * walked. visitClassDeclaration records its controller info, its name and its class-level rules,
 * and visitMethodDeclaration reads that shared state for each handler it finds. At both levels
 * each annotation goes through classify, which matches the annotation's fully qualified name and
 * then builds a fixed classification, lists literal roles, or passes an expression string to
 * classifySpEl. Rows appear only when the class has a resolved type and RestEndpointDetector
 * accepts both the class and the method.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointSecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Per-endpoint security declarations. Joins to {@code service-endpoints.csv}
 * via the canonical {@code endpointId}.
 *
 * <p>Detects Spring Security's {@code @PreAuthorize} / {@code @PostAuthorize}
 * / {@code @Secured} and JSR-250's {@code @RolesAllowed} / {@code @PermitAll} /
 * {@code @DenyAll}, at both method and enclosing-class level.
 *
 * <p>Method-scoped and class-scoped rules are both emitted for each handler.
 * SpEL expressions on {@code @PreAuthorize} are <em>not</em> evaluated — the
 * expression string is surfaced as-is, and a small heuristic classifier
 * extracts a {@code schemeType} (role / authority/scope / role+authority /
 * expression) plus the named roles and authorities seen inside.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindEndpointSecurity extends Recipe {

    /**
     * Output table that emit writes to; the transient modifier keeps it out of Java serialization
     * of the recipe.
     */
    transient EndpointSecurity endpointSecurity = new EndpointSecurity(this)
            .withGroup("architecture");

    /**
     * Annotations are compared by exact fully qualified name, so an annotation whose type did not
     * resolve, or a look-alike in another package, matches none of these.
     */
    private static final String SPRING_PRE_AUTHORIZE = "org.springframework.security.access.prepost.PreAuthorize";
    private static final String SPRING_POST_AUTHORIZE = "org.springframework.security.access.prepost.PostAuthorize";
    private static final String SPRING_SECURED = "org.springframework.security.access.annotation.Secured";
    private static final String JAKARTA_ROLES_ALLOWED = "jakarta.annotation.security.RolesAllowed";
    private static final String JAVAX_ROLES_ALLOWED = "javax.annotation.security.RolesAllowed";
    private static final String JAKARTA_PERMIT_ALL = "jakarta.annotation.security.PermitAll";
    private static final String JAVAX_PERMIT_ALL = "javax.annotation.security.PermitAll";
    private static final String JAKARTA_DENY_ALL = "jakarta.annotation.security.DenyAll";
    private static final String JAVAX_DENY_ALL = "javax.annotation.security.DenyAll";

    // Heuristic patterns for SpEL role / authority extraction. Roughly match
    // hasRole('X'), hasAnyRole('X', 'Y'), hasAuthority('X'), hasAnyAuthority('X', 'Y')
    private static final Pattern ROLE_PATTERN = Pattern.compile(
            "has(?:Any)?Role\\s*\\(\\s*['\"]([^'\"]+)['\"](?:\\s*,\\s*['\"]([^'\"]+)['\"])*\\s*\\)");
    /**
     * Same shape as ROLE_PATTERN, but its matches fill the scopes column instead of roles, so
     * hasAuthority('SCOPE_read') yields the scope SCOPE_read.
     */
    private static final Pattern AUTHORITY_PATTERN = Pattern.compile(
            "has(?:Any)?Authority\\s*\\(\\s*['\"]([^'\"]+)['\"](?:\\s*,\\s*['\"]([^'\"]+)['\"])*\\s*\\)");
    /**
     * Captures the text inside one pair of quotes that contains no quote. Applied to a whole
     * hasAnyRole match it yields every argument, so hasAnyRole('A', 'B') gives A and then B.
     * ROLE_PATTERN's repeated group alone would keep only its last iteration.
     */
    private static final Pattern STRING_LITERALS = Pattern.compile("['\"]([^'\"]+)['\"]");

    String displayName = "Find endpoint security";

    String description = "Per-endpoint security requirements (roles, scopes, raw expressions) " +
            "extracted from @PreAuthorize/@Secured/@RolesAllowed/@PermitAll annotations at method or class " +
            "level. Joins to service-endpoints.csv via endpointId.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            // Controller info for the class currently being walked, or null outside a controller;
            // handlers are checked only while it is set.
            private RestEndpointDetector.@Nullable ControllerInfo controller;
            // Class name used to build endpoint ids; it is set and restored together with
            // controller, so the two are either both null or both set.
            private @Nullable String controllerClassFqn;
            // Class-level security rules captured in visitClassDeclaration; re-emitted under each handler row.
            private final List<SecurityClassification> classRules = new ArrayList<>();

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without a resolved type there is no class name for the id, so this class and
                // everything nested in it is skipped.
                if (classDecl.getType() == null) {
                    return classDecl;
                }
                // The enclosing class's state is saved here and restored on the way out, so the
                // handlers after a nested class still see their own controller and class rules.
                RestEndpointDetector.@Nullable ControllerInfo outerController = controller;
                @Nullable String outerClassFqn = controllerClassFqn;
                // A copy rather than a reference, because classRules itself is cleared and
                // refilled below.
                List<SecurityClassification> outerRules = new ArrayList<>(classRules);
                controller = RestEndpointDetector.detectController(classDecl);
                controllerClassFqn = controller != null ? classDecl.getType().getFullyQualifiedName() : null;
                // Cleared before the controller check, so a non-controller class never inherits
                // the rules of the class visited before it. While a class is visited, these fields
                // describe that class.
                classRules.clear();
                // The class is not a controller, so the outer state is put back and the body is
                // not visited. Methods and nested classes inside a non-controller class therefore
                // yield no rows.
                if (controller == null) {
                    controller = outerController;
                    controllerClassFqn = outerClassFqn;
                    classRules.addAll(outerRules);
                    return classDecl;
                }
                // Class annotations are classified before super visits the body, so every handler
                // inside sees the complete class rule list.
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    SecurityClassification c = classify(annotation);
                    if (c != null) {
                        classRules.add(c);
                    }
                }
                // Descends into the members, which calls visitMethodDeclaration for each method
                // and visitClassDeclaration for nested classes; the restore that follows must come
                // after this call.
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                controller = outerController;
                controllerClassFqn = outerClassFqn;
                classRules.clear();
                classRules.addAll(outerRules);
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Needs an enclosing controller and a resolved method type, because the method
                // type is part of the endpoint id.
                if (controller == null || method.getMethodType() == null || controllerClassFqn == null) {
                    return method;
                }
                // Only methods that RestEndpointDetector accepts as handlers of this controller
                // get rows.
                if (RestEndpointDetector.detectHandler(controller, method) == null) {
                    return method;
                }
                // Every row for this handler carries this one id: one row per method rule and one
                // per class rule.
                String endpointId = EntityIds.endpointId(controllerClassFqn, method.getMethodType());

                // Method-level rows are emitted first, then all class-level rows.
                List<SecurityClassification> methodRules = new ArrayList<>();
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    SecurityClassification c = classify(annotation);
                    if (c != null) {
                        methodRules.add(c);
                    }
                }
                // For example, a handler marked @PermitAll inside a class marked
                // @RolesAllowed("ADMIN") yields a "method" row with scheme permitted, then a
                // "class" row with scheme role and roles ADMIN. No precedence between the two is
                // resolved. A handler with no rules at either level yields no rows.
                for (SecurityClassification c : methodRules) {
                    emit(ctx, endpointId, "method", c);
                }
                for (SecurityClassification c : classRules) {
                    emit(ctx, endpointId, "class", c);
                }
                return method;
            }

            // Maps a classification onto a row in column order: endpointId, scope kind ("method"
            // or "class"), scheme type, roles, scopes, expression.
            private void emit(ExecutionContext ctx, String endpointId, String scopeKind, SecurityClassification c) {
                endpointSecurity.insertRow(ctx, new EndpointSecurity.Row(
                        endpointId,
                        scopeKind,
                        c.schemeType,
                        c.roles,
                        c.scopes,
                        c.expression));
            }
        };
    }

    /**
     * Returns null for an unresolved annotation type or any type not listed above, and callers
     * treat null as "emit nothing". PermitAll and DenyAll have no arguments to read, so their
     * expression is fixed annotation text.
     */
    private static @Nullable SecurityClassification classify(J.Annotation annotation) {
        JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
        if (t == null) {
            return null;
        }
        String fqn = t.getFullyQualifiedName();

        if (JAKARTA_PERMIT_ALL.equals(fqn) || JAVAX_PERMIT_ALL.equals(fqn)) {
            return new SecurityClassification("permitted", null, null, "@PermitAll");
        }
        if (JAKARTA_DENY_ALL.equals(fqn) || JAVAX_DENY_ALL.equals(fqn)) {
            return new SecurityClassification("denied", null, null, "@DenyAll");
        }
        // Only a literal argument is read; if it is missing or not a literal, no classification
        // results.
        if (SPRING_PRE_AUTHORIZE.equals(fqn) || SPRING_POST_AUTHORIZE.equals(fqn)) {
            String expr = readSingleStringValue(annotation);
            if (expr == null) {
                return null;
            }
            return classifySpEl(expr);
        }
        // Secured and RolesAllowed both become "role", with the comma-joined literals used as both
        // roles and expression, e.g. @Secured({"ROLE_A","ROLE_B"}) gives "ROLE_A,ROLE_B". If no
        // literal is found both values are null, but a row is still produced.
        if (SPRING_SECURED.equals(fqn)) {
            String literals = collectArrayLiterals(annotation);
            return new SecurityClassification("role", literals, null, literals);
        }
        if (JAKARTA_ROLES_ALLOWED.equals(fqn) || JAVAX_ROLES_ALLOWED.equals(fqn)) {
            String literals = collectArrayLiterals(annotation);
            return new SecurityClassification("role", literals, null, literals);
        }
        return null;
    }

    /**
     * Static and package-visible, so it works on a bare string. "hasRole('ADMIN')" gives role with
     * roles ADMIN. "hasAuthority('SCOPE_read') or hasRole('ADMIN')" gives role+authority with
     * roles ADMIN and scopes SCOPE_read. "isAuthenticated()" matches neither pattern and gives
     * expression with no roles or scopes. The input string is kept as the expression in every
     * branch. Names are not deduplicated, so "hasRole('A') or hasRole('A')" gives roles "A,A".
     */
    static SecurityClassification classifySpEl(String expr) {
        List<String> roles = new ArrayList<>();
        List<String> scopes = new ArrayList<>();
        Matcher roleMatcher = ROLE_PATTERN.matcher(expr);
        while (roleMatcher.find()) {
            collectAllStringLiterals(roleMatcher.group(), roles);
        }
        Matcher authMatcher = AUTHORITY_PATTERN.matcher(expr);
        while (authMatcher.find()) {
            collectAllStringLiterals(authMatcher.group(), scopes);
        }
        if (!roles.isEmpty() && scopes.isEmpty()) {
            return new SecurityClassification("role", String.join(",", roles), null, expr);
        }
        if (roles.isEmpty() && !scopes.isEmpty()) {
            return new SecurityClassification("authority/scope", null, String.join(",", scopes), expr);
        }
        // Reached only when both lists are non-empty, given the two checks above.
        if (!roles.isEmpty()) {
            return new SecurityClassification("role+authority", String.join(",", roles), String.join(",", scopes), expr);
        }
        return new SecurityClassification("expression", null, null, expr);
    }

    /**
     * Appends the contents of each quoted run in input to out, in order; input without quotes adds
     * nothing.
     */
    private static void collectAllStringLiterals(String input, List<String> out) {
        Matcher m = STRING_LITERALS.matcher(input);
        while (m.find()) {
            out.add(m.group(1));
        }
    }

    private static @Nullable String readSingleStringValue(J.Annotation annotation) {
        if (annotation.getArguments() == null) {
            return null;
        }
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Literal) {
                Object v = ((J.Literal) arg).getValue();
                return v == null ? null : v.toString();
            }
            if (arg instanceof J.Assignment && ((J.Assignment) arg).getAssignment() instanceof J.Literal) {
                Object v = ((J.Literal) ((J.Assignment) arg).getAssignment()).getValue();
                return v == null ? null : v.toString();
            }
        }
        return null;
    }

    private static @Nullable String collectArrayLiterals(J.Annotation annotation) {
        if (annotation.getArguments() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Expression arg : annotation.getArguments()) {
            Expression valueExpr = arg;
            if (arg instanceof J.Assignment) {
                valueExpr = ((J.Assignment) arg).getAssignment();
            }
            if (valueExpr instanceof J.Literal) {
                Object v = ((J.Literal) valueExpr).getValue();
                if (v != null) {
                    // The comma goes only between values, so the result never starts or ends with
                    // one.
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(v);
                }
            } else if (valueExpr instanceof J.NewArray) {
                J.NewArray arr = (J.NewArray) valueExpr;
                if (arr.getInitializer() != null) {
                    for (Expression el : arr.getInitializer()) {
                        if (el instanceof J.Literal) {
                            Object v = ((J.Literal) el).getValue();
                            if (v != null) {
                                if (sb.length() > 0) {
                                    sb.append(',');
                                }
                                sb.append(v);
                            }
                        }
                    }
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Immutable holder for one classified annotation. roles and scopes are comma-joined strings or
     * null, and schemeType is one of permitted, denied, role, authority/scope, role+authority or
     * expression.
     */
    static final class SecurityClassification {
        final String schemeType;
        final @Nullable String roles;
        final @Nullable String scopes;
        final @Nullable String expression;

        SecurityClassification(String schemeType, @Nullable String roles, @Nullable String scopes, @Nullable String expression) {
            this.schemeType = schemeType;
            this.roles = roles;
            this.scopes = scopes;
            this.expression = expression;
        }
    }
}
