/*
 * Finds Go messaging client calls and records each as a row in a messaging-connections data table.
 * A call is recorded only when its declaring type's fully qualified name maps to a broker family
 * and its simple name maps to a role. If either lookup returns null, the call is skipped. The
 * destination is the first string literal argument, whatever its content, or unknown when there is
 * none.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.MessagingConnections;

/**
 * Detects messaging clients (Kafka, NATS, RabbitMQ/AMQP) in Go source and emits rows into
 * the {@code org.openrewrite.prethink.table.MessagingConnections} DataTable.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindGoMessagingConnections extends Recipe {

    /**
     * It is transient, so Java serialization and Lombok's generated equals and hashCode skip it.
     */
    transient MessagingConnections messagingConnections = new MessagingConnections(this)
            .withGroup("architecture");

    String displayName = "Find Go messaging connections";

    String description = "Detect Kafka, NATS, RabbitMQ/AMQP client usage in Go source.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                JavaType.Method type = inv.getMethodType();
                if (type == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                if (declaring == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                String fqn = declaring.getFullyQualifiedName();
                String method = inv.getSimpleName();

                // The broker check runs before the role check, so a method like Publish on an
                // unrelated type is never reported.
                String messagingType = detectMessagingType(fqn);
                if (messagingType == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }
                String role = detectRole(method);
                if (role == null) {
                    return super.visitMethodInvocation(inv, ctx);
                }

                String destination = extractFirstStringLiteral(inv);
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // A Publish call on a nats-io type in app.go with orders as its first literal
                // gives id messaging:app.go#Publish:producer, destination orders and type NATS.
                // The id leaves out the destination, so two Publish calls in one file share it.
                messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                        "messaging:" + sourcePath + "#" + method + ":" + role,
                        sourcePath,
                        sourcePath,
                        method,
                        destination != null ? destination : "unknown",
                        role,
                        messagingType,
                        null
                ));
                return super.visitMethodInvocation(inv, ctx);
            }

            private @Nullable String detectMessagingType(String fqn) {
                // Two Kafka libraries and two AMQP libraries each map to one label, and the first
                // matching group wins.
                if (fqn.contains("segmentio/kafka-go") || fqn.contains("IBM/sarama")) {
                    return "Kafka";
                }
                if (fqn.contains("nats-io/nats.go")) {
                    return "NATS";
                }
                if (fqn.contains("streadway/amqp") || fqn.contains("rabbitmq/amqp091-go")) {
                    return "RabbitMQ";
                }
                return null;
            }

            private @Nullable String detectRole(String method) {
                // Method names must match exactly and are case-sensitive. The role does not depend
                // on the broker, so Consume counts as consumer whichever library declares it.
                switch (method) {
                    case "Publish":
                    case "PublishWithContext":
                    case "WriteMessages":
                    case "SendMessage":
                    case "SendMessages":
                    case "Produce":
                        return "producer";
                    case "Subscribe":
                    case "QueueSubscribe":
                    case "Consume":
                    case "ReadMessage":
                    case "FetchMessage":
                    case "Receive":
                        return "consumer";
                    case "Request":
                        return "requester";
                    default:
                        return null;
                }
            }

            // Takes the first literal whose value is a String. If the destination is passed as a
            // variable, a later string literal argument is returned in its place.
            private @Nullable String extractFirstStringLiteral(J.MethodInvocation inv) {
                for (Expression arg : inv.getArguments()) {
                    if (arg instanceof J.Literal) {
                        Object v = ((J.Literal) arg).getValue();
                        if (v instanceof String) {
                            return (String) v;
                        }
                    }
                }
                return null;
            }
        };
    }
}
