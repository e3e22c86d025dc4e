/*
 * Records gRPC service registrations in Go source as rows in a service-endpoints data table.
 * Matching relies only on the invoked method's simple name, not on its type, so any call named
 * Register…Server with a non-empty middle part is reported. The service name is that middle part
 * and the handler comes from the second argument. Traversal continues into every call's children
 * whether or not it matched.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.prethink.table.ServiceEndpoints;

/**
 * Detects gRPC service registrations in Go source ({@code pb.RegisterXxxServer(s, h)} patterns)
 * and emits rows tagged {@code gRPC} into the
 * {@code org.openrewrite.prethink.table.ServiceEndpoints} DataTable.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoGrpcServices extends Recipe {

    /**
     * It is transient, so Java serialization and Lombok's generated equals and hashCode skip it.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this)
            .withGroup("architecture");

    String displayName = "Find Go gRPC services";

    String description = "Detect gRPC service registrations via grpc-go RegisterXxxServer calls.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                String name = inv.getSimpleName();
                if (name.startsWith("Register") && name.endsWith("Server")) {
                    // Strips the fixed prefix and suffix: RegisterGreeterServer has 21 characters,
                    // so substring(8, 15) gives Greeter.
                    String serviceName = name.substring("Register".length(), name.length() - "Server".length());
                    // A bare RegisterServer leaves nothing between the two affixes and is not
                    // recorded.
                    if (serviceName.isEmpty()) {
                        return super.visitMethodInvocation(inv, ctx);
                    }
                    String handlerName = "unknown";
                    // An identifier argument gives its own name and a field access gives its last
                    // segment. Any other expression, or a call with fewer than two arguments,
                    // keeps the handler as unknown.
                    if (inv.getArguments().size() >= 2) {
                        Expression impl = inv.getArguments().get(1);
                        if (impl instanceof J.Identifier) {
                            handlerName = ((J.Identifier) impl).getSimpleName();
                        } else if (impl instanceof J.FieldAccess) {
                            handlerName = ((J.FieldAccess) impl).getSimpleName();
                        }
                    }
                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                    // Every registration is recorded as a POST to a slash followed by the service
                    // name, and the handler name fills two columns.
                    serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                            "grpc:" + sourcePath + "#" + serviceName,
                            sourcePath,
                            sourcePath,
                            handlerName,
                            "POST",
                            "/" + serviceName,
                            null,
                            null,
                            "gRPC",
                            handlerName
                    ));
                }
                return super.visitMethodInvocation(inv, ctx);
            }
        };
    }
}
