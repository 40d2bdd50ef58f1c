/*
 * Declares the RabbitMQ topology as Spring beans: two durable exchanges, three durable work
 * queues, and a binding for each queue under a fixed routing key. Every work queue dead-letters
 * through the default exchange to a durable ".dlq" companion, giving six queues in all. The public
 * name constants let publishers and listeners elsewhere use the same names.
 */
package com.valbetix.common.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Because this is a configuration class, the queue and exchange method calls inside the binding
 * methods return the container's single bean instances rather than new objects.
 */
@Configuration
public class RabbitConfig {

    public static final String ARCHIVE_EXCHANGE = "archive.exchange";
    public static final String CONVERSATION_EXCHANGE = "conversation.exchange";

    /**
     * Each companion dead-letter queue name is built by appending ".dlq", e.g.
     * "archive.new_message.queue.dlq".
     */
    public static final String QUEUE_NEW_MESSAGE = "archive.new_message.queue";
    public static final String QUEUE_INTENT_ANALYZE = "conversation.intent_analyze.queue";
    public static final String QUEUE_RECOMMEND = "intent.recommend.queue";

    public static final String ROUTING_KEY_NEW_MESSAGE = "archive.message.new";
    /**
     * These keys contain no wildcards, so on the topic exchange they match only identical routing
     * keys.
     */
    public static final String ROUTING_KEY_INTENT_ANALYZE = "conversation.intent.analyze";
    public static final String ROUTING_KEY_RECOMMEND = "intent.recommend";

    @Bean
    public DirectExchange archiveExchange() {
        // Durable and not auto-deleted, so it survives broker restarts and stays when no queues
        // are bound to it.
        return new DirectExchange(ARCHIVE_EXCHANGE, true, false);
    }

    @Bean
    public TopicExchange conversationExchange() {
        return new TopicExchange(CONVERSATION_EXCHANGE, true, false);
    }

    // Rejected messages are dead-lettered via the default exchange to "<queue>.dlq"
    @Bean
    public Queue newMessageQueue() {
        // The default exchange delivers only to a queue named exactly by the routing key, so
        // each "<queue>.dlq" is declared beside its queue. The broker
        // rejects redeclaring an existing queue with different arguments.
        return QueueBuilder.durable(QUEUE_NEW_MESSAGE)
                .withArgument("x-dead-letter-exchange", "")
                .withArgument("x-dead-letter-routing-key", QUEUE_NEW_MESSAGE + ".dlq")
                .build();
    }

    @Bean
    public Queue newMessageDeadLetterQueue() {
        // Declares no dead-letter arguments of its own, so the chain ends here.
        return QueueBuilder.durable(QUEUE_NEW_MESSAGE + ".dlq").build();
    }

    @Bean
    public Queue intentAnalyzeQueue() {
        return QueueBuilder.durable(QUEUE_INTENT_ANALYZE)
                .withArgument("x-dead-letter-exchange", "")
                .withArgument("x-dead-letter-routing-key", QUEUE_INTENT_ANALYZE + ".dlq")
                .build();
    }

    @Bean
    public Queue intentAnalyzeDeadLetterQueue() {
        return QueueBuilder.durable(QUEUE_INTENT_ANALYZE + ".dlq").build();
    }

    @Bean
    public Queue recommendQueue() {
        // Although named with an "intent." prefix, this queue is bound to the conversation
        // exchange below.
        return QueueBuilder.durable(QUEUE_RECOMMEND)
                .withArgument("x-dead-letter-exchange", "")
                .withArgument("x-dead-letter-routing-key", QUEUE_RECOMMEND + ".dlq")
                .build();
    }

    @Bean
    public Queue recommendDeadLetterQueue() {
        return QueueBuilder.durable(QUEUE_RECOMMEND + ".dlq").build();
    }

    @Bean
    public Binding newMessageBinding() {
        return BindingBuilder.bind(newMessageQueue()).to(archiveExchange()).with(ROUTING_KEY_NEW_MESSAGE);
    }

    @Bean
    public Binding intentAnalyzeBinding() {
        // Two queues share the topic exchange and are told apart only by their routing keys.
        return BindingBuilder.bind(intentAnalyzeQueue()).to(conversationExchange()).with(ROUTING_KEY_INTENT_ANALYZE);
    }

    @Bean
    public Binding recommendBinding() {
        return BindingBuilder.bind(recommendQueue()).to(conversationExchange()).with(ROUTING_KEY_RECOMMEND);
    }
}
