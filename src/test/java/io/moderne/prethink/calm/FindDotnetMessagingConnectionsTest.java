/*
 * Checks that FindDotnetMessagingConnections writes MessagingConnections rows for message consumer
 * types and producer calls. Each row carries its role, broker, destination and class.
 */
package io.moderne.prethink.calm;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.MessagingConnections;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetMessagingConnectionsTest {

    @Test
    void findsConsumerTypesAndClientCalls() {
        // OrderConsumer implements IConsumer<OrderPlaced>, so it is a MassTransit consumer with
        // the type argument as destination. GetOrderHandler is a MediatR consumer with the first
        // of its two type arguments, GetOrder, as destination. producer.ProduceAsync("orders") in
        // Publisher is a Confluent.Kafka producer. Its destination is the IProducer interface FQN,
        // not the topic literal.
        assertThat(rows(new FindDotnetMessagingConnections(), MessagingConnections.class, cs("src/Messaging/Orders.cs", """
                package Shop.Messaging;
                import MassTransit.IConsumer;
                import MediatR.IRequestHandler;
                import Confluent.Kafka.IProducer;
                class OrderPlaced { }
                class GetOrder { }
                class OrderConsumer implements IConsumer<OrderPlaced> { }
                class GetOrderHandler implements IRequestHandler<GetOrder, Object> { }
                class Publisher { void Publish(IProducer<String, String> producer) { producer.ProduceAsync("orders"); } }
                """,
                "package MassTransit; public interface IConsumer<T> {}",
                "package MediatR; public interface IRequestHandler<T, R> {}",
                "package Confluent.Kafka; public interface IProducer<K, V> { Object ProduceAsync(String topic); }"))
        ).extracting(r -> r.getRole() + " " + r.getBroker() + " " + r.getDestination() + " " + r.getClassName())
                .containsExactly(
                        "consumer MassTransit Shop.Messaging.OrderPlaced Shop.Messaging.OrderConsumer",
                        "consumer MediatR Shop.Messaging.GetOrder Shop.Messaging.GetOrderHandler",
                        "producer Confluent.Kafka Confluent.Kafka.IProducer Shop.Messaging.Publisher");
    }
}
