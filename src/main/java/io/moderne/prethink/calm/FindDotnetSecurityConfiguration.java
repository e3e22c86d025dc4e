/*
 * Finds ASP.NET Core security registrations by looking at resolved method calls whose declaring
 * type lies in the dependency-injection or builder namespaces. The simple method name picks a
 * category (authentication, authorization, cors, transport-security or data-protection), an
 * optional auth method and a description. Each recognised call writes one SecurityConfiguration
 * row. Traversal always continues through super, so calls nested in the receiver or the arguments
 * are checked as well.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.prethink.table.SecurityConfiguration;

/**
 * Security posture — authentication (JwtBearer/OpenIdConnect/Cookie), authorization,
 * CORS, HSTS, HTTPS redirection and Data Protection registrations.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetSecurityConfiguration extends Recipe {

    /**
     * Transient, so Lombok leaves it out of the generated equals and hashCode.
     */
    transient SecurityConfiguration securityConfiguration = new SecurityConfiguration(this);

    /**
     * The trailing dot keeps the prefix test from matching namespaces that merely begin with the
     * same letters.
     */
    private static final String DI_NS = "Microsoft.Extensions.DependencyInjection.";

    String displayName = "Find .NET security configuration";

    String description = "Detect ASP.NET Core authentication (JwtBearer/OpenIdConnect/Cookie), " +
            "authorization, CORS, HSTS, and HTTPS redirection middleware registrations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method,
                                                            ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                // Unresolved calls cannot be attributed to a namespace, so they are only
                // traversed.
                if (mt == null || mt.getDeclaringType() == null) {
                    return super.visitMethodInvocation(method, ctx);
                }
                String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                String name = mt.getName();
                String configType = null;
                String authMethod = null;
                String description = null;

                // A prefix match, so
                // "Microsoft.Extensions.DependencyInjection.JwtBearerExtensions" passes, as does
                // any deeper namespace under either root.
                if (!declaringFqn.startsWith(DI_NS) &&
                        !declaringFqn.startsWith("Microsoft.AspNetCore.Builder.")) {
                    return super.visitMethodInvocation(method, ctx);
                }

                // Names not in this chain leave configType null, so those calls write no row.
                if ("AddJwtBearer".equals(name)) {
                    configType = "authentication";
                    authMethod = "JWT";
                    description = "JwtBearer authentication scheme";
                } else if ("AddOpenIdConnect".equals(name)) {
                    configType = "authentication";
                    authMethod = "OIDC";
                    description = "OpenID Connect authentication";
                } else if ("AddCookie".equals(name)) {
                    configType = "authentication";
                    authMethod = "Cookie";
                    description = "Cookie authentication";
                } else if ("AddAuthentication".equals(name)) {
                    configType = "authentication";
                    authMethod = "scheme-host";
                    description = "AddAuthentication base setup";
                } else if ("AddAuthorization".equals(name)) {
                    configType = "authorization";
                    authMethod = null;
                    description = "AddAuthorization (policies)";
                } else if ("AddCors".equals(name) || "UseCors".equals(name)) {
                    configType = "cors";
                    authMethod = null;
                    // Both the Add and Use forms map to "cors", and the description keeps which
                    // one it was, e.g. "UseCors configuration".
                    description = name + " configuration";
                } else if ("UseHsts".equals(name)) {
                    configType = "transport-security";
                    authMethod = null;
                    description = "HSTS enabled";
                } else if ("UseHttpsRedirection".equals(name)) {
                    configType = "transport-security";
                    authMethod = null;
                    description = "HTTPS redirection enabled";
                } else if ("AddDataProtection".equals(name)) {
                    configType = "data-protection";
                    authMethod = null;
                    description = "ASP.NET Core Data Protection";
                }

                if (configType != null) {
                    securityConfiguration.insertRow(ctx, new SecurityConfiguration.Row(
                            sourcePath(), configType, authMethod, null, description));
                }
                // Visiting the children means that in a chain such as
                // AddAuthentication().AddJwtBearer() the inner call is examined separately and can
                // add its own row.
                return super.visitMethodInvocation(method, ctx);
            }
        };
    }
}
