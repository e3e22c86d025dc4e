/*
 * Scans JavaScript method calls for KafkaJS, amqplib and Bull/BullMQ messaging and writes
 * MessagingConnections rows, at most one per file, broker and role. The receiver's type is checked
 * against fixed class names, and that library's method-name sets decide whether the call is a
 * producer or a consumer. When the first argument is a string literal, it becomes the destination.
 * The visitor instance's seen set keeps duplicates out, and every path still descends into the
 * call's receiver and arguments.
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.prethink.table.MessagingConnections;

/**
 * Identify messaging patterns in Node.js applications.
 * <p>
 * Detects KafkaJS producer/consumer, amqplib channels, and Bull/BullMQ queues.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeMessaging extends Recipe {

    /**
     * Marked transient, so Lombok's generated equals and hashCode skip it and recipe equality
     * rests on the other fields.
     */
    transient MessagingConnections messagingConnections = new MessagingConnections(this)
            .withGroup("architecture");

    /**
     * Names are matched by simple name only, and only after the receiver type has matched, so a
     * send on any other type is ignored.
     */
    private static final Set<String> KAFKA_PRODUCER_METHODS = new HashSet<>(
            Arrays.asList("send", "sendBatch"));
    private static final Set<String> KAFKA_CONSUMER_METHODS = new HashSet<>(
            Arrays.asList("subscribe", "run"));

    private static final Set<String> AMQP_PRODUCER_METHODS = new HashSet<>(
            Arrays.asList("sendToQueue", "publish"));
    private static final Set<String> AMQP_CONSUMER_METHODS = new HashSet<>(
            Arrays.asList("consume", "assertQueue"));

    private static final Set<String> BULL_PRODUCER_METHODS = new HashSet<>(
            Arrays.asList("add", "addBulk"));
    private static final Set<String> BULL_CONSUMER_METHODS = new HashSet<>(
            Arrays.asList("process"));

    String displayName = "Find Node.js messaging";

    String description = "Identify messaging patterns in Node.js applications. " +
            "Detects KafkaJS, amqplib, and Bull/BullMQ usage.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Each getVisitor call builds a new visitor and with it a new seen set, so deduplication
        // only spans the trees that one visitor instance visits.
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            private final Set<String> seen = new HashSet<>();

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                String methodName = method.getSimpleName();
                Expression select = method.getSelect();
                // A call without a receiver, such as a bare send(), passes a null type into each
                // type helper.
                JavaType selectType = select != null ? select.getType() : null;

                // Check for KafkaJS producer methods on Kafka's Producer type
                if (isKafkaProducerType(selectType) && KAFKA_PRODUCER_METHODS.contains(methodName)) {
                    String sourcePath = getSourcePath();
                    String topic = extractTopicFromArgs(method.getArguments());
                    record(ctx, sourcePath, methodName, topic, "producer", "Kafka");
                    return super.visitMethodInvocation(method, ctx);
                }

                // Check for KafkaJS consumer methods on Kafka's Consumer type
                if (isKafkaConsumerType(selectType) && KAFKA_CONSUMER_METHODS.contains(methodName)) {
                    String sourcePath = getSourcePath();
                    String topic = extractTopicFromArgs(method.getArguments());
                    record(ctx, sourcePath, methodName, topic, "consumer", "Kafka");
                    return super.visitMethodInvocation(method, ctx);
                }

                // Check for amqplib channel methods on Channel or ConfirmChannel
                if (isAmqpChannelType(selectType)) {
                    if (AMQP_PRODUCER_METHODS.contains(methodName)) {
                        String sourcePath = getSourcePath();
                        String queue = extractStringArg(method.getArguments());
                        record(ctx, sourcePath, methodName, queue, "producer", "AMQP");
                        return super.visitMethodInvocation(method, ctx);
                    }
                    if (AMQP_CONSUMER_METHODS.contains(methodName)) {
                        String sourcePath = getSourcePath();
                        String queue = extractStringArg(method.getArguments());
                        record(ctx, sourcePath, methodName, queue, "consumer", "AMQP");
                        return super.visitMethodInvocation(method, ctx);
                    }
                }

                // Check for Bull/BullMQ methods on Queue or Worker
                if (isBullQueueType(selectType)) {
                    if (BULL_PRODUCER_METHODS.contains(methodName)) {
                        String sourcePath = getSourcePath();
                        String jobName = extractStringArg(method.getArguments());
                        record(ctx, sourcePath, methodName, jobName, "producer", "Bull");
                        return super.visitMethodInvocation(method, ctx);
                    }
                    // Bull consumers read no argument, so their destination is always written as
                    // unknown.
                    if (BULL_CONSUMER_METHODS.contains(methodName)) {
                        String sourcePath = getSourcePath();
                        record(ctx, sourcePath, methodName, null, "consumer", "Bull");
                        return super.visitMethodInvocation(method, ctx);
                    }
                }

                // Descend into the select and arguments, so `channel.assertQueue(...).then(...)` and a
                // send inside a consumer's callback are seen too.
                return super.visitMethodInvocation(method, ctx);
            }

            private boolean isKafkaProducerType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "kafkajs.Producer");
            }

            private boolean isKafkaConsumerType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "kafkajs.Consumer");
            }

            private boolean isAmqpChannelType(@Nullable JavaType type) {
                // isOfClassType matches these exact names only; subtypes of Channel are not
                // detected here.
                // amqplib ships no types of its own: with @types/amqplib they carry that name
                return TypeUtils.isOfClassType(type, "amqplib.Channel") ||
                        TypeUtils.isOfClassType(type, "amqplib.ConfirmChannel") ||
                        TypeUtils.isOfClassType(type, "@types/amqplib.Channel") ||
                        TypeUtils.isOfClassType(type, "@types/amqplib.ConfirmChannel");
            }

            private boolean isBullQueueType(@Nullable JavaType type) {
                return TypeUtils.isOfClassType(type, "bull.Queue") ||
                        TypeUtils.isOfClassType(type, "bullmq.Queue") ||
                        TypeUtils.isOfClassType(type, "bullmq.Worker");
            }

            // Walks the cursor up to the enclosing source file and throws when none encloses the
            // current call.
            private String getSourcePath() {
                return getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();
            }

            private void record(ExecutionContext ctx, String sourcePath, String methodName,
                               @Nullable String destination, String role, String messagingType) {
                // Deduplicates on path, broker and role, not on method or destination: in
                // src/jobs.js, queue.add('email') followed by queue.addBulk(...) builds
                // src/jobs.js#Bull#producer twice, so only the add row is written, with
                // destination email.
                String key = sourcePath + "#" + messagingType + "#" + role;
                if (!seen.add(key)) {
                    return;
                }

                // The id keeps the first method name seen for that role, e.g.
                // messaging:src/jobs.js#add:producer.
                String entityId = "messaging:" + sourcePath + "#" + methodName + ":" + role;
                // The path fills both the second and third columns, a null destination becomes the
                // text unknown, and the last column is always null.
                messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                        entityId, sourcePath, sourcePath, methodName,
                        destination != null ? destination : "unknown",
                        role, messagingType, null));
            }

            // Gives a destination only when the first argument is a string literal; an empty
            // argument list, a variable, or a non-string literal such as 42 all give null.
            private @Nullable String extractStringArg(List<Expression> args) {
                if (args.isEmpty()) {
                    return null;
                }
                if (args.get(0) instanceof J.Literal) {
                    Object value = ((J.Literal) args.get(0)).getValue();
                    return value instanceof String ? (String) value : null;
                }
                return null;
            }

            private @Nullable String extractTopicFromArgs(List<Expression> args) {
                // The topic is only recognised when the first argument is a string literal
                return extractStringArg(args);
            }
        };
    }
}
