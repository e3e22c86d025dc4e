/*
 * Scans Java method declarations and non-method variable declarations for messaging annotations
 * and template types, and writes one row per match into the messagingConnections table. Method
 * annotations mark consumers, except SmallRye @Outgoing, which marks a producer. Their destination
 * comes from annotation attributes through extractAnnotationValue and extractValue. Template-typed
 * declarations and @Channel fields mark producers, with either a fixed placeholder or the channel
 * as destination. Each row holds an entity id, source path, class, optional method name,
 * destination, role, technology label and optional signature.
 */
package io.moderne.prethink.calm;

import lombok.EqualsAndHashCode;
import lombok.Getter;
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
import org.openrewrite.prethink.table.MessagingConnections;

/**
 * Identify message queue producers and consumers across the application.
 * Detects Kafka, RabbitMQ, JMS, Spring Cloud Stream, AWS SQS, and SmallRye Reactive Messaging.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindMessagingConnections extends Recipe {

    /**
     * Transient keeps the table out of Java serialization and, under Lombok, out of the generated
     * equals and hashCode; every row the visitor finds is inserted through it with the current
     * ExecutionContext.
     */
    @Getter
    transient MessagingConnections messagingConnections = new MessagingConnections(this).withGroup("architecture");

    String displayName = "Find messaging connections";

    String description = "Identify message queue producers and consumers. Detects Kafka, RabbitMQ, JMS, Spring Cloud Stream, " +
               "AWS SQS, and SmallRye Reactive Messaging.";

    // Annotation type constants - Spring Messaging
    private static final String KAFKA_LISTENER = "org.springframework.kafka.annotation.KafkaListener";
    private static final String KAFKA_TEMPLATE = "org.springframework.kafka.core.KafkaTemplate";
    private static final String RABBIT_LISTENER = "org.springframework.amqp.rabbit.annotation.RabbitListener";
    private static final String RABBIT_TEMPLATE = "org.springframework.amqp.rabbit.core.RabbitTemplate";
    private static final String JMS_LISTENER = "org.springframework.jms.annotation.JmsListener";
    private static final String JMS_TEMPLATE = "org.springframework.jms.core.JmsTemplate";
    private static final String STREAM_LISTENER = "org.springframework.cloud.stream.annotation.StreamListener";
    private static final String INPUT = "org.springframework.cloud.stream.annotation.Input";
    private static final String OUTPUT = "org.springframework.cloud.stream.annotation.Output";

    // AWS SQS
    private static final String SQS_LISTENER = "io.awspring.cloud.sqs.annotation.SqsListener";

    // SmallRye Reactive Messaging (MicroProfile)
    private static final String MP_INCOMING = "org.eclipse.microprofile.reactive.messaging.Incoming";
    private static final String MP_OUTGOING = "org.eclipse.microprofile.reactive.messaging.Outgoing";
    private static final String MP_CHANNEL = "org.eclipse.microprofile.reactive.messaging.Channel";
    private static final String SMALLRYE_CHANNEL = "io.smallrye.reactive.messaging.annotations.Channel";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Only method and variable declaration visits are overridden; all other nodes get the
        // default traversal, which is how class bodies holding both are reached.
        return new JavaIsoVisitor<ExecutionContext>() {

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Without a resolved method type there is no declaring class or signature to
                // record, so the method is skipped. Returning here, as at the end, also means the
                // method's parameters and body are never descended into.
                if (method.getMethodType() == null) {
                    return method;
                }

                // firstEnclosingOrThrow throws if no SourceFile is on the cursor path; when
                // traversal starts from a compilation unit, that unit is an ancestor.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
                // The class comes from the method type's declaring type, not from the enclosing
                // class declaration that the field branch uses.
                String classFqn = method.getMethodType().getDeclaringType().getFullyQualifiedName();
                String methodSignature = method.getMethodType().toString();

                // Check method annotations for consumers and producers
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    // Annotations whose type did not resolve are skipped, never matched by simple
                    // name.
                    if (annoType == null) {
                        continue;
                    }

                    // Each constant below is tested in its own if, not else-if. So a method with
                    // both @KafkaListener and @JmsListener yields two rows that share one consumer
                    // entity id.
                    String annoFqn = annoType.getFullyQualifiedName();

                    // Spring Kafka @KafkaListener
                    if (KAFKA_LISTENER.equals(annoFqn)) {
                        // The named attribute is tried first. extractAnnotationValue ignores
                        // positional literals unless asked for "value", so
                        // @KafkaListener("orders") is found only by the fallback, giving "orders".
                        String topics = extractAnnotationValue(annotation, "topics");
                        if (topics == null) {
                            topics = extractAnnotationValue(annotation, "value");
                        }

                        // Example: method handle in com.acme.OrderListener gives
                        // "messaging:com.acme.OrderListener#handle:consumer". The id holds no
                        // parameter types, so overloaded listeners share it.
                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        // Arguments are positional: id, source path, class, method name,
                        // destination (or "unknown" when no literal was found), role, technology
                        // label, signature.
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                topics != null ? topics : "unknown",
                                "consumer",
                                "Kafka",
                                methodSignature
                        ));
                    }

                    // Spring AMQP @RabbitListener
                    if (RABBIT_LISTENER.equals(annoFqn)) {
                        // Same two-step lookup as Kafka: the queues attribute first, then the
                        // named or positional value.
                        String queues = extractAnnotationValue(annotation, "queues");
                        if (queues == null) {
                            queues = extractAnnotationValue(annotation, "value");
                        }

                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                queues != null ? queues : "unknown",
                                "consumer",
                                "RabbitMQ",
                                methodSignature
                        ));
                    }

                    // Spring JMS @JmsListener
                    if (JMS_LISTENER.equals(annoFqn)) {
                        String destination = extractAnnotationValue(annotation, "destination");
                        if (destination == null) {
                            destination = extractAnnotationValue(annotation, "value");
                        }

                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                destination != null ? destination : "unknown",
                                "consumer",
                                "JMS",
                                methodSignature
                        ));
                    }

                    // Spring Cloud Stream @StreamListener
                    if (STREAM_LISTENER.equals(annoFqn)) {
                        // Here value is tried before target, the reverse order of the listeners
                        // above.
                        String channel = extractAnnotationValue(annotation, "value");
                        if (channel == null) {
                            channel = extractAnnotationValue(annotation, "target");
                        }

                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                channel != null ? channel : "unknown",
                                "consumer",
                                "Spring Cloud Stream",
                                methodSignature
                        ));
                    }

                    // AWS SQS @SqsListener
                    if (SQS_LISTENER.equals(annoFqn)) {
                        // value is tried before queueNames. A positional array such as
                        // @SqsListener({"a", "b"}) is neither a literal nor an assignment, so both
                        // lookups return null and the row says "unknown".
                        String queueNames = extractAnnotationValue(annotation, "value");
                        if (queueNames == null) {
                            queueNames = extractAnnotationValue(annotation, "queueNames");
                        }

                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                queueNames != null ? queueNames : "unknown",
                                "consumer",
                                "AWS SQS",
                                methodSignature
                        ));
                    }

                    // SmallRye @Incoming
                    if (MP_INCOMING.equals(annoFqn)) {
                        // @Incoming has a single lookup; a missing or non-literal value gives
                        // "unknown".
                        String channel = extractAnnotationValue(annotation, "value");

                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":consumer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                channel != null ? channel : "unknown",
                                "consumer",
                                "SmallRye Reactive Messaging",
                                methodSignature
                        ));
                    }

                    // SmallRye @Outgoing
                    if (MP_OUTGOING.equals(annoFqn)) {
                        String channel = extractAnnotationValue(annotation, "value");

                        // @Outgoing is the only method annotation recorded as a producer. Its id
                        // ends in ":producer", so a method carrying both @Incoming and @Outgoing
                        // gets two distinct ids.
                        String entityId = "messaging:" + classFqn + "#" + method.getSimpleName() + ":producer";
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                entityId,
                                sourcePath,
                                classFqn,
                                method.getSimpleName(),
                                channel != null ? channel : "unknown",
                                "producer",
                                "SmallRye Reactive Messaging",
                                methodSignature
                        ));
                    }
                }

                // The node is returned unchanged; the recipe only collects rows.
                return method;
            }

            // Because visitMethodDeclaration never descends into parameters or bodies, this runs
            // only for declarations reached outside methods, such as fields.
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // Check for producer templates (fields)
                JavaType type = multiVariable.getType();
                // getType is the declared type of the whole statement, so "KafkaTemplate<String,
                // String> a, b;" yields one row, not two. Primitive or unresolved types give null
                // and end the visit, so the annotation check below is skipped too.
                JavaType.FullyQualified fqType = TypeUtils.asFullyQualified(type);
                if (fqType == null) {
                    return multiVariable;
                }

                String typeFqn = fqType.getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // The class comes from the nearest enclosing class declaration. With none, or with
                // an unresolved type, the name is "Unknown", and that string goes into both the id
                // and the class column.
                J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                String className = (classDecl != null && classDecl.getType() != null)
                        ? classDecl.getType().getFullyQualifiedName()
                        : "Unknown";

                // Spring Kafka KafkaTemplate
                if (KAFKA_TEMPLATE.equals(typeFqn) || typeFqn.startsWith(KAFKA_TEMPLATE)) {
                    String entityId = "messaging:" + className + ":producer";
                    // Template rows carry no method name or signature, and the destination is a
                    // fixed placeholder string, not read from the code.
                    messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                            entityId,
                            sourcePath,
                            className,
                            null, // Field, not method
                            "configured-topic",
                            "producer",
                            "Kafka",
                            null // No method signature for fields
                    ));
                }

                // Spring AMQP RabbitTemplate
                if (RABBIT_TEMPLATE.equals(typeFqn)) {
                    // Only an exact name match counts here, unlike the KafkaTemplate prefix test.
                    String entityId = "messaging:" + className + ":producer";
                    messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                            entityId,
                            sourcePath,
                            className,
                            null,
                            "configured-exchange",
                            "producer",
                            "RabbitMQ",
                            null
                    ));
                }

                // Spring JMS JmsTemplate
                if (JMS_TEMPLATE.equals(typeFqn)) {
                    String entityId = "messaging:" + className + ":producer";
                    messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                            entityId,
                            sourcePath,
                            className,
                            null,
                            "configured-destination",
                            "producer",
                            "JMS",
                            null
                    ));
                }

                // Check annotations on fields
                for (J.Annotation annotation : multiVariable.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType != null) {
                        String annoFqn = annoType.getFullyQualifiedName();

                        // SmallRye @Channel (producer)
                        if (MP_CHANNEL.equals(annoFqn) || SMALLRYE_CHANNEL.equals(annoFqn)) {
                            // Example: @Channel("prices") in com.acme.Quotes gives
                            // "messaging:com.acme.Quotes#prices:producer". With no literal value
                            // the id contains "#null", while the destination column shows
                            // "unknown".
                            String channel = extractAnnotationValue(annotation, "value");

                            String entityId = "messaging:" + className + "#" + channel + ":producer";
                            messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                    entityId,
                                    sourcePath,
                                    className,
                                    null,
                                    channel != null ? channel : "unknown",
                                    "producer",
                                    "SmallRye Reactive Messaging",
                                    null
                            ));
                        }
                    }
                }

                return multiVariable;
            }

            /**
             * Extract the value of a specific attribute from an annotation.
             */
            private @Nullable String extractAnnotationValue(J.Annotation annotation, String attrName) {
                // An annotation with no argument list has null arguments, so every lookup on it
                // returns null.
                if (annotation.getArguments() == null) {
                    return null;
                }

                for (Expression arg : annotation.getArguments()) {
                    // A bare literal counts as the value attribute, and the first one wins. Only
                    // literals count, so a constant reference or array written without a name
                    // yields null; a null literal also gives null.
                    if (arg instanceof J.Literal && "value".equals(attrName)) {
                        // Direct value without attribute name
                        Object value = ((J.Literal) arg).getValue();
                        return value != null ? value.toString() : null;
                    }

                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        // Only a simple identifier on the left side is compared. Any other form
                        // gets an empty name and never matches; for example, topics = "orders"
                        // gives the name "topics".
                        String name = assignment.getVariable() instanceof J.Identifier
                                ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                                : "";

                        if (name.equals(attrName)) {
                            // The first assignment with a matching name wins, and extractValue
                            // converts its right side.
                            return extractValue(assignment.getAssignment());
                        }
                    }
                }

                return null;
            }

            /**
             * Extract value from expression (handles literals and arrays).
             */
            private @Nullable String extractValue(Expression expr) {
                // A literal yields its value's toString, so "orders" gives orders and 3 gives 3.
                if (expr instanceof J.Literal) {
                    Object value = ((J.Literal) expr).getValue();
                    return value != null ? value.toString() : null;
                }

                if (expr instanceof J.NewArray) {
                    // Handle array notation like {"topic1", "topic2"}
                    J.NewArray newArray = (J.NewArray) expr;
                    // An empty {} or an array with no initializer falls through to return null.
                    if (newArray.getInitializer() != null && !newArray.getInitializer().isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // Separators go only between appended literals, so {"a", "b"} becomes "a,
                        // b".
                        for (Expression elem : newArray.getInitializer()) {
                            // Non-literal elements are skipped. If none is a literal, the result
                            // is null, so callers fall back to another attribute or "unknown".
                            if (elem instanceof J.Literal) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                Object value = ((J.Literal) elem).getValue();
                                if (value != null) {
                                    sb.append(value);
                                }
                            }
                        }
                        // An empty builder means no usable literal, and that is reported as null,
                        // not as an empty string.
                        return sb.length() > 0 ? sb.toString() : null;
                    }
                }

                // Identifiers, field accesses, concatenations and any other expression kinds are
                // not resolved, giving null.
                return null;
            }
        };
    }
}
