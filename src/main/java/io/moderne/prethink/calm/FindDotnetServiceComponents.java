/*
 * Records dependency-injection registrations as ServiceComponents rows. The visitor checks each
 * method invocation whose declaring type lies under Microsoft.Extensions.DependencyInjection and
 * whose name is one of four Add* methods. The registered type comes from the call's explicit type
 * arguments first, or else from the resolved method type's generic return type and then its
 * parameter types. A call that yields no type emits nothing. Traversal continues into every
 * invocation, so nested calls are also seen.
 */
package io.moderne.prethink.calm;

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
import org.openrewrite.prethink.table.ServiceComponents;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetServiceComponents extends Recipe {

    /**
     * Output table; transient so that it stays out of the recipe's serialized form.
     */
    transient ServiceComponents serviceComponents = new ServiceComponents(this);

    /**
     * The trailing dot makes the prefix test match types inside this namespace or its
     * sub-namespaces, not a namespace that merely shares the name.
     */
    private static final String DI_NS = "Microsoft.Extensions.DependencyInjection.";

    String displayName = "Find .NET service components";

    String description = "Detect IServiceCollection.AddSingleton/AddScoped/AddTransient/AddHttpClient " +
               "registrations and emit one row per registered service.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                // Unresolved calls have no method type and are skipped.
                if (mt != null && mt.getDeclaringType() != null &&
                        mt.getDeclaringType().getFullyQualifiedName().startsWith(DI_NS)) {
                    String scope;
                    switch (mt.getName()) {
                        case "AddSingleton": scope = "Singleton"; break;
                        case "AddScoped": scope = "Scoped"; break;
                        case "AddTransient": scope = "Transient"; break;
                        case "AddHttpClient": scope = "HttpClient"; break;
                        // Other methods of the namespace still have their arguments and receiver
                        // visited.
                        default: return super.visitMethodInvocation(method, ctx);
                    }
                    // The type written at the call site is preferred; the resolved signature is
                    // only a fallback.
                    String fqn = explicitGenericFqnFromInvocation(method);
                    if (fqn == null) {
                        fqn = firstGenericFqn(mt);
                    }
                    if (fqn != null) {
                        // For example, "App.Services.IClock" gives the simple name "IClock", and a
                        // name with no dot is used whole.
                        int dot = fqn.lastIndexOf('.');
                        String simple = dot < 0 ? fqn : fqn.substring(dot + 1);
                        // The row id is the fully qualified name prefixed with "component:", so
                        // the same type registered twice gives two rows with equal ids.
                        serviceComponents.insertRow(ctx, new ServiceComponents.Row(
                                "component:" + fqn,
                                sourcePath(),
                                fqn,
                                simple,
                                scope,
                                "Microsoft.Extensions.DependencyInjection",
                                scope + " service registration"));
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // Searches the return type's type arguments first, then the parameter types, and
            // returns the first fully qualified type that is not IServiceCollection; it returns
            // null if none qualifies.
            private @Nullable String firstGenericFqn(JavaType.Method mt) {
                JavaType ret = mt.getReturnType();
                if (ret instanceof JavaType.Parameterized) {
                    JavaType.Parameterized p = (JavaType.Parameterized) ret;
                    for (JavaType arg : p.getTypeParameters()) {
                        JavaType.FullyQualified afq = TypeUtils.asFullyQualified(arg);
                        if (afq != null && !"Microsoft.Extensions.DependencyInjection.IServiceCollection".equals(afq.getFullyQualifiedName())) {
                            return afq.getFullyQualifiedName();
                        }
                    }
                }
                for (JavaType pt : mt.getParameterTypes()) {
                    JavaType.FullyQualified fq = TypeUtils.asFullyQualified(pt);
                    if (fq != null && !"Microsoft.Extensions.DependencyInjection.IServiceCollection".equals(fq.getFullyQualifiedName())) {
                        return fq.getFullyQualifiedName();
                    }
                }
                return null;
            }
        };
    }

    /**
     * For AddScoped<IFoo, Foo>() this returns IFoo's name, because the first resolvable argument
     * other than IServiceCollection wins. It returns null when the call has no explicit type
     * arguments or none of them resolves.
     */
    static @Nullable String explicitGenericFqnFromInvocation(J.MethodInvocation inv) {
        if (inv.getTypeParameters() == null) {
            return null;
        }
        for (Expression tp : inv.getTypeParameters()) {
            JavaType.FullyQualified fq = TypeUtils.asFullyQualified(tp.getType());
            if (fq != null) {
                String name = fq.getFullyQualifiedName();
                if (!"Microsoft.Extensions.DependencyInjection.IServiceCollection".equals(name)) {
                    return name;
                }
            }
        }
        return null;
    }

}
