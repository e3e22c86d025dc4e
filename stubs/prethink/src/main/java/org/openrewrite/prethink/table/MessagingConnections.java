package org.openrewrite.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Message producers and consumers: Kafka, RabbitMQ, JMS, SQS and similar.
 * <p>
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from
 * this library's callers, with only the columns they fill.
 */
public class MessagingConnections extends DataTable<MessagingConnections.Row> {

    public MessagingConnections(Recipe recipe) {
        super(recipe,
                "Messaging connections",
                "Producers and consumers of message destinations, with broker and role.");
    }

    @Value
    public static class Row {
        @Column(displayName = "Entity ID",
                description = "Stable identifier of the connection.")
        String entityId;

        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Class name",
                description = "The class producing or consuming.")
        String className;

        @Column(displayName = "Method name",
                description = "The producing or consuming method, if any.")
        @Nullable
        String methodName;

        @Column(displayName = "Destination",
                description = "The topic, queue, exchange or channel.")
        String destination;

        @Column(displayName = "Role",
                description = "producer or consumer.")
        String role;

        @Column(displayName = "Broker",
                description = "The messaging system or framework (Kafka, RabbitMQ, JMS, ...).")
        String broker;

        @Column(displayName = "Method signature",
                description = "The signature of the method, if any.")
        @Nullable
        String methodSignature;
    }

}
