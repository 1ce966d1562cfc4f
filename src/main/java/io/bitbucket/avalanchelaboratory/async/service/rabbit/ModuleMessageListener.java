/*
 * Consumes ModuleMessage objects from this instance's queue, and is only created when the property
 * rabbit.enabled is "true". Each message is republished in-process as a ModuleMessageEvent. With
 * Spring's default synchronous event publishing, the handlers run on this listener thread before
 * the ack.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit;

import com.rabbitmq.client.Channel;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.event.ModuleMessageEvent;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "rabbit", name = "enabled", havingValue = "true")
public class ModuleMessageListener {

    private static final Logger log = LoggerFactory.getLogger(ModuleMessageListener.class);

    @Autowired
    private RabbitQueueNameHelper rabbitQueueNameHelper;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * With ackMode MANUAL, the broker holds each message unacknowledged until basicAck or
     * basicReject is called here with its delivery tag.
     */
    @RabbitListener(queues = "#{rabbitQueueNameHelper.getQueueName()}", ackMode = "MANUAL")
    public void processModuleMessage(ModuleMessage message,
                        Channel channel,
                        @Header(AmqpHeaders.DELIVERY_TAG) long tag) throws IOException {
        try {
            log.info("Module message: {} consumed. Topic: {}", message, message.getTopic());
            ModuleMessageEvent event = new ModuleMessageEvent(this, message);
            this.applicationEventPublisher.publishEvent(event);
            // The ack comes only after publishEvent returns, so a message whose handler throws is
            // never acked; multiple=false acks this tag alone.
            channel.basicAck(tag, false);
        } catch (Exception e) {
            // With requeue=false the broker does not redeliver the message and instead
            // dead-letters it to the parking-lot queue set up in GeneralRabbitConfig.
            channel.basicReject(tag, false);
            throw e;
        }
    }
}
