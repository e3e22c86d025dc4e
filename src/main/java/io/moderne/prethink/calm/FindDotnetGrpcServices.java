/*
 * Detects gRPC in C# sources by three routes and records each as a ServiceEndpoints row: service
 * implementation classes, interceptor classes, and MapGrpcService<T>() registration calls. For
 * each resolved class, grpcServiceMarker looks for a service marker type in three steps: a
 * Grpc.Core ancestor ending in "Base", then a ServerCallContext parameter in the type info, then
 * the same parameter in the parsed method declarations. grpcServiceName turns that marker into the
 * endpoint path. The interceptor check runs only when no marker is found. Registration calls are
 * recorded on their own, so a service that is both implemented and registered produces two rows
 * with different ids.
 */
package io.moderne.prethink.calm;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

@EqualsAndHashCode(callSuper = false)
@Value
public class FindDotnetGrpcServices extends Recipe {

    /**
     * Transient, so Lombok's generated equals and hashCode ignore this table writer.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    private static final String FRAMEWORK = "gRPC";
    /**
     * Always matched with a trailing dot, so a namespace such as "Grpc.CoreX" does not qualify.
     */
    private static final String GRPC_CORE_NS = "Grpc.Core";
    // ServerCallContext is the fallback signal for handler detection.
    private static final String SERVER_CALL_CONTEXT = "Grpc.Core.ServerCallContext";
    /**
     * A MapGrpcService call counts only when its resolved declaring type is this class and its
     * name matches exactly.
     */
    private static final String MAP_GRPC_EXT = "Microsoft.AspNetCore.Builder.GrpcEndpointRouteBuilderExtensions";
    private static final String INTERCEPTOR_BASE = "Grpc.Core.Interceptors.Interceptor";

    String displayName = "Find .NET gRPC services";

    String description = "Detect gRPC service implementations (classes deriving from generated *Base types " +
            "under Grpc.Core / Grpc.AspNetCore) and ASP.NET Core gRPC endpoint registrations via " +
            "MapGrpcService<T>().";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                              List<J.Annotation> attributes,
                                                              ExecutionContext ctx) {
                // Unresolved classes get no row, but the super call still visits them, so
                // MapGrpcService calls inside are still found.
                JavaType.FullyQualified classType = TypeUtils.asFullyQualified(classDecl.getType());
                if (classType == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                // Primary detection is supertype-based.
                JavaType.FullyQualified grpcBase = grpcServiceMarker(classType, classDecl);
                if (grpcBase != null) {
                    String classFqn = classType.getFullyQualifiedName();
                    String serviceName = grpcServiceName(grpcBase, classFqn);
                    // The row id is "grpc:" plus the class name, the path is "/" plus the derived
                    // service name, and the last column holds the marker type's name.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            "grpc:" + classFqn,
                            sourcePath(),
                            classFqn,
                            null,
                            "POST",
                            "/" + serviceName,
                            null,
                            null,
                            FRAMEWORK,
                            grpcBase.getFullyQualifiedName()
                    ));
                } else if (isInterceptor(classType)) {
                    // This row's path is the class's simple name, and its method column reads
                    // "INTERCEPTOR" rather than an HTTP verb.
                    String classFqn = classType.getFullyQualifiedName();
                    // Interceptors are recorded as separate INTERCEPTOR rows.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            "grpc-interceptor:" + classFqn,
                            sourcePath(),
                            classFqn,
                            null,
                            "INTERCEPTOR",
                            "/" + CSharpAttributes.simpleName(classFqn),
                            null,
                            null,
                            "gRPC Interceptor",
                            classFqn
                    ));
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            // Only ancestors are compared. A class that is itself named
            // Grpc.Core.Interceptors.Interceptor does not match.
            private boolean isInterceptor(JavaType.FullyQualified t) {
                for (JavaType.FullyQualified sup = t.getSupertype(); sup != null; sup = sup.getSupertype()) {
                    if (INTERCEPTOR_BASE.equals(sup.getFullyQualifiedName())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                // Calls without resolved method or declaring type info are skipped.
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaring = mt.getDeclaringType().getFullyQualifiedName();
                    if (MAP_GRPC_EXT.equals(declaring) && "MapGrpcService".equals(mt.getName())) {
                        // Extract T from MapGrpcService<T>(): the explicit type argument first, as
                        // in FindDotnetServiceComponents, since the return type
                        // (GrpcServiceEndpointConventionBuilder) is not generic.
                        String typeArgFqn = FindDotnetServiceComponents.explicitGenericFqnFromInvocation(method);
                        // Falls back to the first type parameter of the return type, which is null
                        // whenever that type is not parameterized.
                        if (typeArgFqn == null) {
                            typeArgFqn = firstGenericArgument(mt);
                        }
                        // When T stays unresolved, the id ends in "#?", the path is "/?", and the
                        // component falls back to the declaring extension class. The id includes
                        // the source path, so registering the same T twice in one file yields
                        // identical ids.
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                "grpc:" + sourcePath() + "#MapGrpcService#" + (typeArgFqn == null ? "?" : typeArgFqn),
                                sourcePath(),
                                typeArgFqn != null ? typeArgFqn : declaring,
                                "MapGrpcService",
                                "POST",
                                "/" + (typeArgFqn != null ? CSharpAttributes.simpleName(typeArgFqn) : "?"),
                                null,
                                null,
                                FRAMEWORK,
                                mt.toString()
                        ));
                    }
                }
                // Continues into the call's receiver and arguments, so nested registration calls
                // are also visited.
                return super.visitMethodInvocation(method, ctx);
            }
        };
    }

    /**
     * Returns the first signal found, in order of strength. In both fallback steps the marker is
     * the direct supertype, or the class itself when it has none.
     */
    private static JavaType.@Nullable FullyQualified grpcServiceMarker(JavaType.FullyQualified classType,
                                                                       J.ClassDeclaration classDecl) {
        // Strongest signal: a supertype under Grpc.Core whose name ends in `Base`.
        for (JavaType.FullyQualified sup = classType.getSupertype(); sup != null; sup = sup.getSupertype()) {
            String fqn = sup.getFullyQualifiedName();
            // A name such as Grpc.Core.GreeterBase passes, while a Base-suffixed type in any other
            // namespace does not.
            if (fqn != null && fqn.startsWith(GRPC_CORE_NS + ".") && fqn.endsWith("Base")) {
                return sup;
            }
        }
        // Fallback: the class type has a method with a ServerCallContext parameter.
        if (hasServerCallContextParameter(classType)) {
            // Prefer the declared supertype; otherwise the class itself is the marker.
            return classType.getSupertype() != null ? classType.getSupertype() : classType;
        }
        // Same fallback against the parsed AST: any method declaration with a parameter
        // type that fully-qualifies to Grpc.Core.ServerCallContext counts.
        for (Statement stmt : classDecl.getBody().getStatements()) {
            // Methods that carry attributes are unwrapped first, so those declarations are still
            // checked.
            J.MethodDeclaration md = unwrapMethod(stmt);
            // Declarations without method type info cannot be checked and are skipped.
            if (md == null || md.getMethodType() == null) {
                continue;
            }
            for (JavaType p : md.getMethodType().getParameterTypes()) {
                var pfq = TypeUtils.asFullyQualified(p);
                if (pfq != null && SERVER_CALL_CONTEXT.equals(pfq.getFullyQualifiedName())) {
                    return classType.getSupertype() != null ? classType.getSupertype() : classType;
                }
            }
        }
        return null;
    }

    /**
     * Unwraps only one level, and returns null for any statement that is not a method declaration.
     */
    private static J.@Nullable MethodDeclaration unwrapMethod(Statement stmt) {
        if (stmt instanceof J.MethodDeclaration) {
            return (J.MethodDeclaration) stmt;
        }
        if (stmt instanceof Cs.AnnotatedStatement) {
            Statement inner = ((Cs.AnnotatedStatement) stmt).getStatement();
            return inner instanceof J.MethodDeclaration ? (J.MethodDeclaration) inner : null;
        }
        return null;
    }

    /**
     * Checks every parameter of every method known to the type, in any position.
     */
    private static boolean hasServerCallContextParameter(JavaType.FullyQualified classType) {
        for (JavaType.Method method : classType.getMethods()) {
            for (JavaType p : method.getParameterTypes()) {
                var pfq = TypeUtils.asFullyQualified(p);
                if (pfq != null && SERVER_CALL_CONTEXT.equals(pfq.getFullyQualifiedName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the FQN of the first type parameter of the method's parameterized return type,
     * or null when it cannot be resolved.
     */
    private static @Nullable String firstGenericArgument(JavaType.Method mt) {
        // asFullyQualified yields null for unresolved or non-class return types, and the
        // instanceof check then rejects that null.
        var fq = TypeUtils.asFullyQualified(mt.getReturnType());
        if (fq instanceof JavaType.Parameterized) {
            JavaType.Parameterized p = (JavaType.Parameterized) fq;
            if (!p.getTypeParameters().isEmpty()) {
                var firstFq = TypeUtils.asFullyQualified(p.getTypeParameters().get(0));
                if (firstFq != null) {
                    return firstFq.getFullyQualifiedName();
                }
            }
        }
        return null;
    }

    /**
     * The name is chosen in three steps. First, the simple name of the marker's owning class.
     * Second, the marker's simple name without "Base", so a FooBase marker with no owner gives
     * "Foo". Last, the implementing class's simple name. This last step applies when the suffix is
     * absent, or when the marker is named exactly "Base" and stripping it would leave nothing.
     */
    private static String grpcServiceName(JavaType.FullyQualified grpcBase, String classFqn) {
        JavaType.FullyQualified owner = grpcBase.getOwningClass();
        if (owner != null) {
            return CSharpAttributes.simpleName(owner.getFullyQualifiedName());
        }
        String simple = CSharpAttributes.simpleName(grpcBase.getFullyQualifiedName());
        if (simple.endsWith("Base")) {
            String stripped = simple.substring(0, simple.length() - "Base".length());
            if (!stripped.isEmpty()) {
                return stripped;
            }
        }
        return CSharpAttributes.simpleName(classFqn);
    }
}
