/*
 * Finds messaging integrations in C# trees and writes MessagingConnections rows. Class
 * declarations are checked through their extends and implements types against known handler, saga
 * and pipeline base types, and each matching base type gives one consumer row. Method invocations
 * are checked by their declaring type against a table of client types and the Marten events
 * namespace. Each such call is given a producer, consumer or client role from its type and method
 * name. Type names match with or without the .NET generic arity suffix, so both IConsumer and
 * IConsumer`1 match. The matching rules live in the static helpers below.
 */
package io.moderne.prethink.calm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.MessagingConnections;

/**
 * Detect async/messaging integrations in .NET: MassTransit, NServiceBus,
 * MediatR and Wolverine handlers by their base types, and calls on
 * Confluent.Kafka, Azure Service Bus, Event Hubs, Event Grid, RabbitMQ.Client
 * and Marten event store types.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetMessagingConnections extends Recipe {
    /**
     * Output table shared by both visit methods; because it is transient, Lombok leaves it out of
     * equals and hashCode.
     */
    @Getter
    transient MessagingConnections messagingConnections = new MessagingConnections(this)
            .withGroup("architecture");

    String displayName = "Find .NET messaging connections";
    String description = "Detect MassTransit IConsumer<T>, NServiceBus IHandleMessages<T>, " +
            "MediatR IRequestHandler/INotificationHandler, Confluent.Kafka producers/consumers, " +
            "Azure Service Bus, and RabbitMQ.Client usage.";

    /**
     * These markers are compared through isOrParameterized, except ISaga, which must match
     * exactly.
     */
    private static final String MASSTRANSIT_CONSUMER = "MassTransit.IConsumer";
    private static final String MASSTRANSIT_SAGA = "MassTransit.ISaga";
    private static final String MASSTRANSIT_STATE_MACHINE = "MassTransit.MassTransitStateMachine";
    private static final String NSERVICEBUS_HANDLER = "NServiceBus.IHandleMessages";
    private static final String NSERVICEBUS_SAGA = "NServiceBus.Saga";
    private static final String MEDIATR_REQUEST_HANDLER = "MediatR.IRequestHandler";
    private static final String MEDIATR_NOTIFICATION_HANDLER = "MediatR.INotificationHandler";
    private static final String MEDIATR_PIPELINE_BEHAVIOR = "MediatR.IPipelineBehavior";
    private static final String MARTEN_EVENT_STORE_PREFIX = "Marten.Events.";
    private static final String WOLVERINE_HANDLER_PREFIX = "Wolverine.";

    /**
     * Maps a client type name to its framework label. No key contains a backtick, so a name can
     * match at most one key, and the HashMap's iteration order never changes the label that is
     * found.
     */
    private static final Map<String, String> METHOD_DECLARING_TYPE_TO_FRAMEWORK = new HashMap<>();

    static {
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Confluent.Kafka.IProducer", "Confluent.Kafka");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Confluent.Kafka.IConsumer", "Confluent.Kafka");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.ServiceBus.ServiceBusClient", "Azure Service Bus");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.ServiceBus.ServiceBusProcessor", "Azure Service Bus");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.ServiceBus.ServiceBusSender", "Azure Service Bus");
        // Azure Event Hubs.
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.EventHubs.EventHubProducerClient", "Azure Event Hubs");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.EventHubs.Consumer.EventHubConsumerClient", "Azure Event Hubs");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.EventHubs.Processor.EventProcessorClient", "Azure Event Hubs");
        // Azure Event Grid.
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("Azure.Messaging.EventGrid.EventGridPublisherClient", "Azure Event Grid");
        // RabbitMQ.Client.
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("RabbitMQ.Client.IConnection", "RabbitMQ");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("RabbitMQ.Client.IModel", "RabbitMQ");
        METHOD_DECLARING_TYPE_TO_FRAMEWORK.put("RabbitMQ.Client.IChannel", "RabbitMQ");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // Classes without a resolved type are only traversed.
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type == null) {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                }
                String classFqn = type.getFullyQualifiedName();

                // Each matching base type adds its own row, and all of them share the id
                // "messaging:<class>:consumer"; a class that implements both IConsumer<A> and
                // IConsumer<B> gives two rows with one id.
                for (JavaType baseType : collectBaseTypes(classDecl)) {
                    JavaType.FullyQualified baseFq = TypeUtils.asFullyQualified(baseType);
                    if (baseFq == null) continue;
                    String baseFqn = baseFq.getFullyQualifiedName();
                    String framework = consumerFramework(baseFqn);
                    if (framework == null) continue;
                    // The message type is the base type's first type argument, e.g.
                    // MassTransit.IConsumer<Orders.OrderPlaced> records "Orders.OrderPlaced",
                    // while a raw base type records null.
                    messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                            "messaging:" + classFqn + ":consumer",
                            sourcePath(),
                            classFqn,
                            null,
                            firstTypeArgument(baseType),
                            "consumer",
                            framework,
                            null
                    ));
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                    // Only calls whose declaring type is in the table or under Marten.Events.
                    // produce rows.
                    String framework = invocationFramework(declaringFqn);
                    if (framework != null) {
                        String role = inferRole(declaringFqn, method.getSimpleName());
                        // The id joins the source path, declaring type and method name, so
                        // repeated calls of the same method on the same type in one file share an
                        // id; the method type's string form goes in the last column.
                        messagingConnections.insertRow(ctx, new MessagingConnections.Row(
                                "messaging:" + sourcePath() + "#" + declaringFqn + "#" + method.getSimpleName(),
                                sourcePath(),
                                enclosingClassFqn(),
                                method.getSimpleName(),
                                declaringFqn,
                                role,
                                framework,
                                mt.toString()
                        ));
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }
        };
    }

    /**
     * Adds the extends type first and then each implements type, skipping entries without a type;
     * a class with neither gives an empty list.
     */
    private static List<JavaType> collectBaseTypes(J.ClassDeclaration classDecl) {
        List<JavaType> baseTypes = new ArrayList<>();
        if (classDecl.getExtends() != null && classDecl.getExtends().getType() != null) {
            baseTypes.add(classDecl.getExtends().getType());
        }
        if (classDecl.getImplements() != null) {
            for (TypeTree impl : classDecl.getImplements()) {
                if (impl.getType() != null) {
                    baseTypes.add(impl.getType());
                }
            }
        }
        return baseTypes;
    }

    private static @Nullable String consumerFramework(String fqn) {
        // Checks run in this order and the first match wins; request handlers and notification
        // handlers both get the "MediatR" label, and Wolverine types need both the namespace
        // prefix and the "MessageHandler" suffix.
        if (isOrParameterized(fqn, MASSTRANSIT_CONSUMER)) return "MassTransit";
        if (MASSTRANSIT_SAGA.equals(fqn)) return "MassTransit Saga";
        if (isOrParameterized(fqn, MASSTRANSIT_STATE_MACHINE)) return "MassTransit StateMachine";
        if (isOrParameterized(fqn, NSERVICEBUS_HANDLER)) return "NServiceBus";
        if (isOrParameterized(fqn, NSERVICEBUS_SAGA)) return "NServiceBus Saga";
        if (isOrParameterized(fqn, MEDIATR_REQUEST_HANDLER)) return "MediatR";
        if (isOrParameterized(fqn, MEDIATR_NOTIFICATION_HANDLER)) return "MediatR";
        if (isOrParameterized(fqn, MEDIATR_PIPELINE_BEHAVIOR)) return "MediatR Pipeline";
        // Wolverine message handlers.
        if (fqn.startsWith(WOLVERINE_HANDLER_PREFIX) && fqn.endsWith("MessageHandler")) return "Wolverine";
        // A base type that matches no marker gives null, and the caller skips it.
        return null;
    }

    /**
     * Accepts the marker itself or the marker followed by a backtick, the .NET generic arity form,
     * e.g. "NServiceBus.IHandleMessages`1"; "MassTransit.IConsumerFactory" does not match
     * "MassTransit.IConsumer".
     */
    private static boolean isOrParameterized(String fqn, String marker) {
        return fqn.equals(marker) || fqn.startsWith(marker + "`");
    }

    private static @Nullable String invocationFramework(String declaringFqn) {
        for (Map.Entry<String, String> e : METHOD_DECLARING_TYPE_TO_FRAMEWORK.entrySet()) {
            if (isOrParameterized(declaringFqn, e.getKey())) return e.getValue();
        }
        // Marten is checked only after the table, and by namespace prefix, so any type under
        // Marten.Events. counts.
        if (declaringFqn.startsWith(MARTEN_EVENT_STORE_PREFIX)) return "Marten event store";
        return null;
    }

    private static String inferRole(String declaringFqn, String methodName) {
        // The declaring type decides first, e.g. "Confluent.Kafka.IConsumer`2" contains
        // ".IConsumer" and becomes a consumer whatever the method is called.
        if (declaringFqn.contains(".IConsumer") || declaringFqn.contains("ServiceBusProcessor")) {
            return "consumer";
        }
        if (declaringFqn.contains(".IProducer") || declaringFqn.contains("ServiceBusSender")) {
            return "producer";
        }
        // Method names are compared in lower case: ServiceBusClient.SendMessageAsync becomes
        // "sendmessageasync" and is a producer, while RabbitMQ IModel.BasicPublish becomes
        // "basicpublish", matches no prefix, and falls through to "client".
        String lower = methodName.toLowerCase();
        if (lower.startsWith("send") || lower.startsWith("publish") || lower.startsWith("produce")) {
            return "producer";
        }
        if (lower.startsWith("consume") || lower.startsWith("subscribe") || lower.startsWith("receive")) {
            return "consumer";
        }
        return "client";
    }

    /**
     * Returns the first type parameter's fully qualified name, or its toString form when that
     * parameter is not fully qualified; a type that is not parameterized, or has an empty
     * parameter list, gives null.
     */
    private static @Nullable String firstTypeArgument(JavaType type) {
        if (type instanceof JavaType.Parameterized) {
            JavaType.Parameterized p = (JavaType.Parameterized) type;
            if (!p.getTypeParameters().isEmpty()) {
                JavaType firstArg = p.getTypeParameters().get(0);
                JavaType.FullyQualified firstFq = TypeUtils.asFullyQualified(firstArg);
                return firstFq != null ? firstFq.getFullyQualifiedName() : firstArg.toString();
            }
        }
        return null;
    }
}
