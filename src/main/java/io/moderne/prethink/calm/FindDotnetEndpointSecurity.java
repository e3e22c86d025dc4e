/*
 * Records the authorization attributes that apply to each C# method as rows of the
 * EndpointSecurity table. Class declarations push the enclosing class's name and its
 * [Authorize]/[AllowAnonymous] attributes into visitor fields, and method declarations read them
 * back, so a method sees only the attributes of its innermost class. Every method with a resolved
 * type inside a resolved class gets one row per class-level attribute, then one row per
 * method-level attribute. A multi-role [Authorize] fans out into one row per role, and traversal
 * always continues into children through the superclass methods.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.EndpointSecurity;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Emits rows per endpoint method for {@code [Authorize]} and {@code [AllowAnonymous]} attributes found
 * on the method ({@code scopeKind = "method"}) or on its enclosing class ({@code scopeKind = "class"}).
 * {@code [AllowAnonymous]} is reported with security type {@code "permitted"}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetEndpointSecurity extends Recipe {
    transient EndpointSecurity endpointSecurity = new EndpointSecurity(this).withGroup("architecture");
    String displayName = "Find .NET endpoint security";
    String description = "Per-endpoint security requirements derived from ASP.NET Core [Authorize] (Policy/Roles/AuthenticationSchemes) and [AllowAnonymous].";

    /**
     * Attributes are matched exactly against what CSharpAttributes.fqn returns, so an attribute
     * that resolves to any other name, or to none, is ignored.
     */
    private static final String AUTH_NS          = "Microsoft.AspNetCore.Authorization";
    private static final String AUTHORIZE_ATTR   = AUTH_NS + ".AuthorizeAttribute";
    private static final String ALLOW_ANON_ATTR  = AUTH_NS + ".AllowAnonymousAttribute";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {

            // Both fields describe the innermost class being visited and are restored on the way
            // out, so they act as a stack across nested classes.
            private List<J.Annotation> classAuthAttrs = new ArrayList<>();
            private @Nullable String              currentClassFqn;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // Saving and restoring in finally keeps a nested class's values from leaking into
                // methods of the outer class that follow it, even if visiting the body throws.
                String prevFqn = currentClassFqn;
                List<J.Annotation> prev = classAuthAttrs;
                JavaType.FullyQualified t = TypeUtils.asFullyQualified(classDecl.getType());
                currentClassFqn = t == null ? null : t.getFullyQualifiedName();
                classAuthAttrs = collectAuthAttrs(attributes);
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClassFqn = prevFqn;
                    classAuthAttrs = prev;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // An endpoint id needs both the class name and the method signature, so methods
                // whose types did not resolve produce no rows but are still traversed.
                if (currentClassFqn == null || method.getMethodType() == null) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                List<J.Annotation> methodAuth = collectAuthAttrs(attributes);
                // A method produces rows when either it or its enclosing class carries an auth
                // attribute; with neither, nothing is written.
                if (methodAuth.isEmpty() && classAuthAttrs.isEmpty()) {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                }
                String endpointId = EntityIds.endpointId(currentClassFqn, method.getMethodType());
                // Class-level rows come first, so a method with [AllowAnonymous] in an [Authorize]
                // class yields both a "class" row and a "method" row, and nothing here decides
                // which one applies.
                for (J.Annotation a : classAuthAttrs) {
                    emit(ctx, endpointId, "class", a);
                }
                for (J.Annotation a : methodAuth) {
                    emit(ctx, endpointId, "method", a);
                }
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            private List<J.Annotation> collectAuthAttrs(List<J.Annotation> attrs) {
                List<J.Annotation> out = new ArrayList<>();
                for (J.Annotation a : attrs) {
                    String typeFqn = CSharpAttributes.fqn(a);
                    if (AUTHORIZE_ATTR.equals(typeFqn) || ALLOW_ANON_ATTR.equals(typeFqn)) {
                        out.add(a);
                    }
                }
                return out;
            }

            private void emit(ExecutionContext ctx, String endpointId, String scopeKind, J.Annotation a) {
                String typeFqn = CSharpAttributes.fqn(a);
                // [AllowAnonymous] needs no argument parsing and yields exactly one "permitted"
                // row with null roles and scopes.
                if (ALLOW_ANON_ATTR.equals(typeFqn)) {
                    endpointSecurity.insertRow(ctx, new EndpointSecurity.Row(
                            endpointId, scopeKind, "permitted",
                            null, null, "[AllowAnonymous]"));
                    return;
                }
                // [Authorize(...)]
                String policy = positionalOrNamedString(a, "Policy");
                String roles  = positionalOrNamedString(a, "Roles");
                String schemes= namedArgString(a, "AuthenticationSchemes");
                String schemeType;
                // Roles take precedence over policy; a bare [Authorize] has neither, so it is
                // typed "expression" and its expression text is just "[Authorize]".
                if (roles != null) schemeType = "role";
                else if (policy != null) schemeType = "policy";
                else schemeType = "expression";
                // The expression is rebuilt in the fixed order Policy, Roles,
                // AuthenticationSchemes, whatever the source order, with each value quoted as it
                // was read.
                StringBuilder expr = new StringBuilder("[Authorize");
                boolean hasArg = false;
                if (policy != null) { expr.append("(Policy=\"").append(policy).append("\""); hasArg = true; }
                if (roles != null) {
                    expr.append(hasArg ? ", " : "(");
                    expr.append("Roles=\"").append(roles).append("\"");
                    hasArg = true;
                }
                if (schemes != null) {
                    expr.append(hasArg ? ", " : "(");
                    expr.append("AuthenticationSchemes=\"").append(schemes).append("\"");
                    hasArg = true;
                }
                if (hasArg) expr.append(")");
                expr.append("]");
                String exprStr = expr.toString();
                String rolesCsv = trimCsv(roles);
                // The scopes column holds the policy when there is one, otherwise the trimmed
                // schemes, so " Bearer , Cookies" becomes "Bearer,Cookies"; when a policy is
                // present, the schemes appear only in the expression.
                String scopesCol = policy != null ? policy : trimCsv(schemes);
                // If roles contains a comma, fan out (one row per role).
                if (roles != null && roles.contains(",")) {
                    for (String r : splitCsv(roles)) {
                        endpointSecurity.insertRow(ctx, new EndpointSecurity.Row(
                                endpointId, scopeKind, schemeType, r, scopesCol, exprStr));
                    }
                } else {
                    endpointSecurity.insertRow(ctx, new EndpointSecurity.Row(
                            endpointId, scopeKind, schemeType, rolesCsv, scopesCol, exprStr));
                }
            }

            // Trims each comma-separated part and drops the empty ones; a string with no non-blank
            // part returns null rather than "".
            private @Nullable String trimCsv(@Nullable String s) {
                if (s == null) return null;
                List<String> parts = splitCsv(s);
                return parts.isEmpty() ? null : String.join(",", parts);
            }

            private List<String> splitCsv(String s) {
                List<String> out = new ArrayList<>();
                for (String part : s.split(",")) {
                    String t = part.trim();
                    if (!t.isEmpty()) out.add(t);
                }
                return out;
            }

            // The first assignment argument whose target identifier matches the name decides the
            // result, even when CSharpAttributes.stringLiteral reads no string from its value;
            // positional arguments are skipped.
            private @Nullable String namedArgString(J.Annotation a, String name) {
                if (a.getArguments() == null) return null;
                for (Expression arg : a.getArguments()) {
                    if (arg instanceof J.Assignment) {
                        J.Assignment asn = (J.Assignment) arg;
                        if (asn.getVariable() instanceof J.Identifier
                                && name.equals(((J.Identifier) asn.getVariable()).getSimpleName())) {
                            return CSharpAttributes.stringLiteral(asn.getAssignment());
                        }
                    }
                }
                return null;
            }

            private @Nullable String positionalOrNamedString(J.Annotation a, String name) {
                String named = namedArgString(a, name);
                if (named != null) return named;
                // Roles is only read from a named argument; other names fall back to the first
                // positional string literal.
                if (a.getArguments() == null || "Roles".equals(name)) return null;
                // Arguments are tried in order, and the first one from which
                // CSharpAttributes.stringLiteral reads a string is returned.
                for (Expression arg : a.getArguments()) {
                    String s = CSharpAttributes.stringLiteral(arg);
                    if (s != null) return s;
                }
                return null;
            }
        };
    }
}
