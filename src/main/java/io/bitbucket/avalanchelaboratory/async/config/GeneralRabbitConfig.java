/*
 * Declares the RabbitMQ topology: one direct exchange, a durable parking-lot queue, and a durable
 * queue for this instance whose name comes from RabbitQueueNameHelper. The instance queue is bound
 * with its own name as routing key, so a message sent with that name as key lands on it. Messages
 * rejected from it are dead-lettered to the parking lot.
 */
package io.bitbucket.avalanchelaboratory.async.config;

import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GeneralRabbitConfig {

    private static final Logger log = LoggerFactory.getLogger(GeneralRabbitConfig.class);

    public static final String PARKING_LOT = "invalid_messages";
    public static final String EXCHANGE = "exchange";
    public static final String QUE_NAME = "asyncMessageQue";

    @Autowired
    private RabbitQueueNameHelper rabbitQueueNameHelper;

    @Bean
    public DirectExchange AsyncMessageExchange() {
        return new DirectExchange(EXCHANGE);
    }

    @Bean
    public Queue ParkingLotQueue() {
        return QueueBuilder.durable(PARKING_LOT).build();
    }

    @Bean
    public Queue AsyncMessageQueue() {
        // The empty dead-letter exchange is the broker's default exchange, which routes by queue
        // name, so a rejected message goes to the invalid_messages queue.
        return QueueBuilder.durable(rabbitQueueNameHelper.getQueueName())
                .withArgument("x-dead-letter-exchange", "")
                .withArgument("x-dead-letter-routing-key", PARKING_LOT)
                .build();
    }

    @Bean
    public Binding AsyncMessageBinding(@Qualifier("AsyncMessageExchange")DirectExchange exchange,
                                     @Qualifier("AsyncMessageQueue") Queue asyncMessageQueue) {
        log.info("Starting to bind que: {} to exchange: {}, with routing key: {}",
                asyncMessageQueue.getName(), exchange.getName(), asyncMessageQueue.getName());
        // The routing key equals the queue name. Publishers address a module by passing that name
        // as the key, and ModuleMessageListener reads this same queue.
        return BindingBuilder.bind(asyncMessageQueue).to(exchange).with(asyncMessageQueue.getName());
    }

    @Bean
    public Jackson2JsonMessageConverter converter() {
        return new Jackson2JsonMessageConverter();
    }

}
