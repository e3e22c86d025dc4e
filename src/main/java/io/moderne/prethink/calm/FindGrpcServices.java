package io.moderne.prethink.calm;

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
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Find gRPC service implementations recipe.
 * <p>
 * Identifies gRPC service implementations by detecting classes that either:
 * <ul>
 *   <li>extend a generated {@code *ImplBase} class, or</li>
 *   <li>are annotated with {@code @GrpcService} (gRPC Spring Boot) or {@code @GrpcGenerated} (plain gRPC)</li>
 * </ul>
 * <p>
 * Records discovered service methods in the {@link ServiceEndpoints} data table.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGrpcServices extends Recipe {

    /**
     * Metadata table for storing service endpoints.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
        .withGroup("architecture");

    private static final String GRPC_SERVICE_ANNOTATION = "net.devh.boot.grpc.server.service.GrpcService";
    private static final String GRPC_GENERATED_ANNOTATION = "io.grpc.stub.annotations.GrpcGenerated";

    String displayName = "Find gRPC services";

    String description = "Identify gRPC service implementations in the application. " +
               "Detects classes extending generated ImplBase classes and @GrpcService annotations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            private @Nullable String serviceName;
            private @Nullable String framework;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Cleared for each class so that one class's service name and framework don't
                // carry over into the next class's methods. The enclosing class's values are
                // restored on the way out, so its methods after a nested class keep them.
                @Nullable String outerServiceName = serviceName;
                @Nullable String outerFramework = framework;
                serviceName = null;
                framework = null;

                // Check for @GrpcService or @GrpcGenerated annotations
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();
                    // When both annotations are present, whichever appears later among the leading
                    // annotations decides the framework.
                    if (GRPC_SERVICE_ANNOTATION.equals(annoFqn)) {
                        framework = "gRPC Spring Boot";
                    }
                    if (GRPC_GENERATED_ANNOTATION.equals(annoFqn)) {
                        framework = "gRPC";
                    }
                }

                // Check if extending a generated *ImplBase class
                JavaType.FullyQualified supertype = classDecl.getType().getSupertype();
                if (supertype != null) {
                    String supertypeName = supertype.getFullyQualifiedName();
                    // This is a substring match on the whole fully qualified name, so any
                    // supertype containing "ImplBase" anywhere counts as a generated base.
                    if (supertypeName.contains("ImplBase")) {
                        // A framework already set by an annotation is kept. The supertype only
                        // supplies a default and the service name.
                        if (framework == null) {
                            framework = "gRPC";
                        }
                        // A name taken from the supertype takes precedence over the class-name
                        // fallback below.
                        serviceName = extractServiceName(supertypeName);
                    }
                }

                if (serviceName == null && framework != null) {
                    // Use the class name as the service name if not already set
                    serviceName = extractServiceNameFromClassName(classDecl.getSimpleName());
                }

                if (framework == null) {
                    serviceName = outerServiceName;
                    framework = outerFramework;
                    return classDecl;
                }

                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);
                serviceName = outerServiceName;
                framework = outerFramework;
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Every method with a resolved type in a detected class is recorded, including
                // helpers that are not RPCs.
                if (framework != null && method.getMethodType() != null) {
                    String className = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                    String methodName = method.getSimpleName();
                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                    String svcName = serviceName != null ? serviceName : className;
                    // For example, service "Greeting" and method "sayHello" give the path
                    // "Greeting/sayHello".
                    String path = svcName + "/" + methodName;

                    // For example, "endpoint:com.example.GreetingService#GRPC:sayHello".
                    // Overloaded methods share an id.
                    String entityId = "endpoint:" + className + "#GRPC:" + methodName;
                    String methodSignature = method.getMethodType().toString();

                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                        entityId,
                        sourcePath,
                        className,
                        methodName,
                        "GRPC",
                        path,
                        null, // url
                        null, // httpMethod
                        framework,
                        methodSignature
                    ));

                    return method;
                }
                return method;
            }

            private @Nullable String extractServiceName(String supertypeFqn) {
                // Extract service name from supertype like "com.example.Greeting1Grpc$Greeting1ImplBase"
                // or "com.example.GreetingGrpc.GreetingImplBase"
                String className = supertypeFqn;
                // The stripped simple name is only returned when the full name contains no "Grpc".
                // For example, "com.example.GreetingImplBase" gives "Greeting".
                int lastDot = className.lastIndexOf('.');
                if (lastDot >= 0) {
                    className = className.substring(lastDot + 1);
                }
                // Remove "ImplBase" suffix
                if (className.endsWith("ImplBase")) {
                    className = className.substring(0, className.length() - "ImplBase".length());
                }
                // Try to extract the base service name before "Grpc"
                int grpcIdx = supertypeFqn.indexOf("Grpc");
                if (grpcIdx >= 0) {
                    String beforeGrpc = supertypeFqn.substring(0, grpcIdx);
                    int lastDotBefore = beforeGrpc.lastIndexOf('.');
                    if (lastDotBefore >= 0) {
                        return beforeGrpc.substring(lastDotBefore + 1);
                    }
                    return beforeGrpc;
                }
                return className;
            }

            private String extractServiceNameFromClassName(String className) {
                // For @GrpcService classes: GreetingImpl -> Greeting
                // or just use the class name
                if (className.endsWith("Impl")) {
                    return className.substring(0, className.length() - "Impl".length());
                }
                if (className.endsWith("Service")) {
                    return className;
                }
                return className;
            }
        };
    }
}
