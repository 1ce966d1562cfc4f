/*
 * Checks what MessagePublisher puts on the wire. Two queues bound to the module exchange must each
 * get exactly one copy of a module message as plain JSON, and a third, unbound queue must get a
 * map sent through publishMessage. Each test queue is declared under a random name, so runs cannot
 * read each other's messages.
 */
package io.bitbucket.avalanchelaboratory.async;

import static org.assertj.core.api.Assertions.assertThat;

import io.bitbucket.avalanchelaboratory.async.config.GeneralRabbitConfig;
import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.MessagePublisher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Starts the full application context and discards it after the class, so brokers, listeners and
 * beans are not shared with other test classes.
 */
@SpringBootTest
@DirtiesContext
class MessagePublisherTest {

    @Autowired
    private MessagePublisher messagePublisher;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    /**
     * A fresh mapper, separate from the application's converter, so the assertions check the bytes
     * as any JSON reader would see them.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void publishesOneCopyPerModuleAndToAGivenExchange() throws Exception {
        Queue first = moduleQueue();
        Queue second = moduleQueue();
        // Has no binding to the module exchange, so a message reaching it shows that
        // publishMessage used the exchange and routing key it was given.
        Queue unbound = exclusiveQueue();
        ModuleMessage sent = new ModuleMessage();
        sent.setOperation("ECHO");
        sent.setTopic("publisher");
        sent.setMessage("hello");
        sent.setSourceModule("source");
        sent.setDestinationModule(Arrays.asList(first.getName(), second.getName()));

        // The destination list names both bound queues, so the publisher must send one copy per
        // entry.
        messagePublisher.publishModuleMessage(sent, sent.getDestinationModule());
        messagePublisher.publishMessage("", unbound.getName(), Collections.singletonMap("key", "value"));

        for (Queue queue : Arrays.asList(first, second)) {
            // Waits up to 5000 ms. On timeout this returns null, and the next line fails the test
            // with a NullPointerException.
            Message copy = rabbitTemplate.receive(queue.getName(), 5000);
            // Absence of the type header that Spring's JSON converter adds by default means
            // receivers need no Java class name to read the body.
            assertThat(copy.getMessageProperties().getHeaders()).doesNotContainKey("__TypeId__");
            ModuleMessage received = objectMapper.readValue(copy.getBody(), ModuleMessage.class);
            // The recursive comparison includes the uuid and the destination list, so both must
            // survive serialization unchanged.
            assertThat(received).usingRecursiveComparison().isEqualTo(sent);
            // A receive without a wait that returns null proves there was exactly one copy per
            // queue.
            assertThat(rabbitTemplate.receive(queue.getName())).isNull();
        }
        Message other = rabbitTemplate.receive(unbound.getName(), 5000);
        assertThat(other.getMessageProperties().getHeaders()).doesNotContainKey("__TypeId__");
        assertThat(objectMapper.readValue(other.getBody(), Map.class)).containsEntry("key", "value");
    }

    private Queue moduleQueue() {
        Queue queue = exclusiveQueue();
        // The routing key is the queue's own name on a direct exchange, matching how module
        // messages are addressed to a module by name.
        amqpAdmin.declareBinding(BindingBuilder.bind(queue).to(new DirectExchange(GeneralRabbitConfig.EXCHANGE)).with(queue.getName()));
        return queue;
    }

    /**
     * Gone with the connection, and kept when a receive's consumer leaves.
     */
    private Queue exclusiveQueue() {
        // The arguments are durable=false, exclusive=true and autoDelete=false. The UUID suffix
        // keeps names unique across runs.
        Queue queue = new Queue("publisher-test-" + UUID.randomUUID(), false, true, false);
        amqpAdmin.declareQueue(queue);
        return queue;
    }
}
