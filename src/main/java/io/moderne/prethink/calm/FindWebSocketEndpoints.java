/*
 * Records WebSocket and STOMP messaging endpoints of Java classes as rows in the ServiceEndpoints
 * data table. For each class with a resolved type, the visitor inserts rows for a Jakarta or javax
 * @ServerEndpoint annotation and for each directly listed WebSocketHandler interface. It then
 * calls super so that the class's methods are visited. Method visits add one row per
 * @MessageMapping, @SendTo, @SendToUser or @OnMessage annotation. The class visit stores the
 * @ServerEndpoint path in visitor state, and later method visits read it, so each class must be
 * visited before its methods.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ServiceEndpoints;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindWebSocketEndpoints extends Recipe {

    /**
     * Transient, so Lombok's generated equals and hashCode ignore it; rows land in the
     * "architecture" group.
     */
    transient ServiceEndpoints serviceEndpoints = new ServiceEndpoints(this).withGroup("architecture");

    /**
     * Annotation and interface names are compared as exact fully qualified names, so
     * meta-annotations built on these do not match.
     */
    private static final String SPRING_MESSAGE_MAPPING = "org.springframework.messaging.handler.annotation.MessageMapping";
    private static final String SPRING_SEND_TO = "org.springframework.messaging.handler.annotation.SendTo";
    private static final String SPRING_SEND_TO_USER = "org.springframework.messaging.simp.annotation.SendToUser";
    private static final String SPRING_ENABLE_WEBSOCKET = "org.springframework.web.socket.config.annotation.EnableWebSocket";
    private static final String SPRING_WEBSOCKET_HANDLER = "org.springframework.web.socket.WebSocketHandler";
    private static final String JAKARTA_SERVER_ENDPOINT = "jakarta.websocket.server.ServerEndpoint";
    private static final String JAKARTA_ON_MESSAGE = "jakarta.websocket.OnMessage";
    private static final String JAVAX_SERVER_ENDPOINT = "javax.websocket.server.ServerEndpoint";
    private static final String JAVAX_ON_MESSAGE = "javax.websocket.OnMessage";

    String displayName = "Find WebSocket endpoints";

    String description = "Identify WebSocket endpoints in the application. " +
                         "Supports Spring WebSocket, Spring STOMP messaging, and Jakarta/Javax WebSocket.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor keeps per-class state in its fields, so one instance walks one class at a
        // time; getVisitor builds a fresh one per call.
        return new JavaIsoVisitor<ExecutionContext>() {
            private @Nullable String classFramework;
            // Path from the current class's @ServerEndpoint, or null; visitMethodDeclaration uses
            // it as the path for @OnMessage handlers.
            private @Nullable String classPath;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without a resolved type there is no class name to build ids from, so the class
                // and all its methods are skipped.
                if (classDecl.getType() == null) {
                    return classDecl;
                }

                // Cleared on entry so that a path from a previously visited class is not attached
                // to this class's @OnMessage methods.
                classFramework = null;
                classPath = null;

                String className = classDecl.getType().getFullyQualifiedName();
                // firstEnclosingOrThrow fails if the class does not sit inside a SourceFile.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Check for class-level WebSocket annotations
                for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
                    // Annotations whose type does not resolve give null and are skipped, so
                    // nothing is reported when the WebSocket types are not available to the
                    // parser.
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();

                    // Jakarta WebSocket @ServerEndpoint
                    if (JAKARTA_SERVER_ENDPOINT.equals(annoFqn)) {
                        classFramework = "Jakarta WebSocket";
                        // Example: @ServerEndpoint("/chat") on com.example.ChatEndpoint gives the
                        // path "/chat" and the id "endpoint:com.example.ChatEndpoint#WS:/chat";
                        // with no usable path the row uses "/".
                        classPath = extractPath(annotation);
                        String path = classPath != null ? classPath : "/";
                        String entityId = "endpoint:" + className + "#WS:" + path;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, classDecl.getSimpleName(),
                                "WEBSOCKET", path, null, null, "Jakarta WebSocket", className
                        ));
                    }

                    // Javax WebSocket @ServerEndpoint
                    if (JAVAX_SERVER_ENDPOINT.equals(annoFqn)) {
                        classFramework = "Jakarta WebSocket";
                        // Builds the same row as the Jakarta branch, here from the javax
                        // annotation.
                        classPath = extractPath(annotation);
                        String path = classPath != null ? classPath : "/";
                        String entityId = "endpoint:" + className + "#WS:" + path;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, classDecl.getSimpleName(),
                                "WEBSOCKET", path, null, null, "Jakarta WebSocket", className
                        ));
                    }

                    // Spring @EnableWebSocket
                    if (SPRING_ENABLE_WEBSOCKET.equals(annoFqn)) {
                        classFramework = "Spring WebSocket";
                    }
                }

                // Check for Spring WebSocketHandler implementations
                if (classDecl.getType().getInterfaces() != null) {
                    for (JavaType.FullyQualified iface : classDecl.getType().getInterfaces()) {
                        if (SPRING_WEBSOCKET_HANDLER.equals(iface.getFullyQualifiedName())) {
                            classFramework = "Spring WebSocket";
                            // The class's simple name is used as the path, e.g.
                            // "endpoint:com.example.EchoHandler#WS:EchoHandler".
                            String entityId = "endpoint:" + className + "#WS:" + classDecl.getSimpleName();
                            serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                    entityId, sourcePath, className, classDecl.getSimpleName(),
                                    "WEBSOCKET", classDecl.getSimpleName(), null, null,
                                    "Spring WebSocket", className
                            ));
                        }
                    }
                }

                // super walks the class body, which calls visitMethodDeclaration for each method
                // while classPath still holds this class's value.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Methods without a resolved type are skipped, because the declaring class name
                // and the signature both come from it.
                if (method.getMethodType() == null) {
                    return method;
                }

                String className = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // The method type's toString goes into the signature column of every row this
                // method produces.
                String methodSignature = method.getMethodType().toString();

                // Each annotation is checked on its own, so @MessageMapping("/hello") plus
                // @SendTo("/topic/greetings") on one method yields two MESSAGE rows, with ids
                // ending #WS:/hello and #WS:/topic/greetings.
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType == null) {
                        continue;
                    }
                    String annoFqn = annoType.getFullyQualifiedName();

                    // Spring @MessageMapping
                    if (SPRING_MESSAGE_MAPPING.equals(annoFqn)) {
                        String destination = extractPath(annotation);
                        if (destination == null) {
                            // Without a literal destination the method name is used; a bare
                            // @MessageMapping on greet gives the destination "greet".
                            destination = method.getSimpleName();
                        }
                        String entityId = "endpoint:" + className + "#WS:" + destination;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, method.getSimpleName(),
                                "MESSAGE", destination, null, null, "Spring STOMP", methodSignature
                        ));
                    }

                    // Spring @SendTo
                    if (SPRING_SEND_TO.equals(annoFqn)) {
                        // The reply destination is recorded the same way as a @MessageMapping
                        // destination, under the same STOMP label.
                        String destination = extractPath(annotation);
                        if (destination == null) {
                            destination = method.getSimpleName();
                        }
                        String entityId = "endpoint:" + className + "#WS:" + destination;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, method.getSimpleName(),
                                "MESSAGE", destination, null, null, "Spring STOMP", methodSignature
                        ));
                    }

                    // Spring @SendToUser
                    if (SPRING_SEND_TO_USER.equals(annoFqn)) {
                        String destination = extractPath(annotation);
                        if (destination == null) {
                            destination = method.getSimpleName();
                        }
                        String entityId = "endpoint:" + className + "#WS:" + destination;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, method.getSimpleName(),
                                "MESSAGE", destination, null, null, "Spring STOMP", methodSignature
                        ));
                    }

                    // Jakarta/Javax @OnMessage
                    if (JAKARTA_ON_MESSAGE.equals(annoFqn) || JAVAX_ON_MESSAGE.equals(annoFqn)) {
                        // Example: @OnMessage on onText in a class with @ServerEndpoint("/chat")
                        // gets an id ending #WS:/chat, the same id as the class row; without a
                        // class path, the method name is used.
                        String path = classPath != null ? classPath : method.getSimpleName();
                        String entityId = "endpoint:" + className + "#WS:" + path;
                        serviceEndpoints.insertRow(ctx, new ServiceEndpoints.Row(
                                entityId, sourcePath, className, method.getSimpleName(),
                                "WEBSOCKET", path, null, null, "Jakarta WebSocket", methodSignature
                        ));
                    }
                }

                // Returned without calling super, so method bodies, and any classes declared
                // inside them, are not visited.
                return method;
            }

            private @Nullable String extractPath(J.Annotation annotation) {
                // The loop returns at the first literal, so a positional literal wins over a later
                // value = argument.
                if (annotation.getArguments() == null) {
                    return null;
                }
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object value = ((J.Literal) arg).getValue();
                        // Any literal is rendered with toString, so a numeric literal becomes its
                        // digits; a null literal gives null.
                        return value != null ? value.toString() : null;
                    }
                    // Named arguments other than value, such as path = "/x", are passed over; an
                    // array initializer like {"/a", "/b"} is neither a literal nor an assignment,
                    // so it yields null and callers use their defaults.
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        String name = assignment.getVariable() instanceof J.Identifier ?
                                ((J.Identifier) assignment.getVariable()).getSimpleName() : "";
                        if ("value".equals(name)) {
                            return extractLiteralValue(assignment.getAssignment());
                        }
                    }
                }
                return null;
            }

            // Accepts only a direct literal; a constant reference or any other expression yields
            // null.
            private @Nullable String extractLiteralValue(Expression expr) {
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value != null ? value.toString() : null;
                }
                return null;
            }
        };
    }
}
