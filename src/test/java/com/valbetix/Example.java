/*
 * Starts the application context, then for each command-line argument publishes it through the
 * archive exchange with the new-message routing key and prints what the new-message queue yields
 * within five seconds, or null when nothing arrives.
 */
package com.valbetix;

import com.valbetix.common.config.RabbitConfig;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Example {

    public static void main(String[] args) {
        try (var context = SpringApplication.run(Example.class, args)) {
            RabbitTemplate rabbit = context.getBean(RabbitTemplate.class);
            for (String arg : args) {
                rabbit.convertAndSend(RabbitConfig.ARCHIVE_EXCHANGE, RabbitConfig.ROUTING_KEY_NEW_MESSAGE, arg);
                System.out.println(rabbit.receiveAndConvert(RabbitConfig.QUEUE_NEW_MESSAGE, 5000));
            }
        }
    }
}
