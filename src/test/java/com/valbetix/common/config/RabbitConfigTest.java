/*
 * Checks the RabbitMQ topology from RabbitConfig against a live broker, loading only that class
 * plus Spring's Rabbit auto-configuration. One test redeclares each exchange and queue with exact
 * properties, and routes() feeds two parameterized tests that check delivery and dead-lettering
 * per route on the shared durable queues.
 */
package com.valbetix.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = RabbitConfig.class)
@ImportAutoConfiguration(RabbitAutoConfiguration.class)
class RabbitConfigTest {

    /**
     * Order matters: routes() refers to these entries by index, and the routing test scans all of
     * them for stray messages.
     */
    static final String[] QUEUES = {"archive.new_message.queue", "conversation.intent_analyze.queue", "intent.recommend.queue"};

    static String[][] routes() {
        return new String[][] {
            {"archive.exchange", "archive.message.new", QUEUES[0]},
            {"conversation.exchange", "conversation.intent.analyze", QUEUES[1]},
            {"conversation.exchange", "intent.recommend", QUEUES[2]}};
    }

    @Autowired
    RabbitTemplate rabbit;

    @Autowired
    AmqpAdmin admin;

    /** Redeclaring with other properties or arguments than the broker holds fails. */
    @Test
    void declaresTopology() {
        rabbit.execute(channel -> {
            // Arguments are name, type, durable, autoDelete and extra arguments; any mismatch with
            // the broker closes the channel and fails the test.
            channel.exchangeDeclare("archive.exchange", "direct", true, false, null);
            channel.exchangeDeclare("conversation.exchange", "topic", true, false, null);
            for (String queue : QUEUES) {
                // Durable, not exclusive and not auto-deleted, with dead-letter arguments naming
                // the key as the queue name plus .dlq.
                channel.queueDeclare(queue, true, false, false,
                        Map.of("x-dead-letter-exchange", "", "x-dead-letter-routing-key", queue + ".dlq"));
            }
            return null;
        });
    }

    @ParameterizedTest
    @MethodSource("routes")
    void routesEachKeyToItsQueueOnly(String exchange, String key, String queue) {
        for (String each : QUEUES) {
            // Queues outlive each test, so leftovers would break the ordered receives and the
            // empty checks below.
            admin.purgeQueue(each, false);
        }
        rabbit.convertAndSend(exchange, key, "first");
        rabbit.convertAndSend(exchange, key, "second");
        // A longer key must reach no queue, which the final loop proves with short waits.
        rabbit.convertAndSend(exchange, key + ".other", "stray");
        assertEquals("first", rabbit.receiveAndConvert(queue, 5000));
        assertEquals("second", rabbit.receiveAndConvert(queue, 5000));
        for (String each : QUEUES) {
            assertNull(rabbit.receiveAndConvert(each, 500));
        }
    }

    @ParameterizedTest
    @MethodSource("routes")
    void deadLettersRejectedMessageToItsDlq(String exchange, String key, String queue) {
        admin.purgeQueue(queue, false);
        admin.purgeQueue(queue + ".dlq", false);
        rabbit.execute(channel -> {
            channel.basicPublish(exchange, key, null, "rejected".getBytes());
            // Fetching without auto-ack, then rejecting with requeue false, makes the broker
            // dead-letter the message rather than requeue it.
            channel.basicReject(channel.basicGet(queue, false).getEnvelope().getDeliveryTag(), false);
            return null;
        });
        assertEquals("rejected", new String(rabbit.receive(queue + ".dlq", 5000).getBody()));
    }
}
