/*
 * Sends messages through RabbitTemplate, which converts each payload with the configured
 * converter. Both methods remove the __TypeId__ header after conversion, so sent messages carry no
 * sender class name.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit;

import io.bitbucket.avalanchelaboratory.async.config.GeneralRabbitConfig;
import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessagePublisher {

    private static final Logger log = LoggerFactory.getLogger(MessagePublisher.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Sends one copy per entry in modules, each to EXCHANGE with the module name as routing key.
     * For example, ["x","y"] gives two sends, and an empty list sends nothing.
     */
    public void publishModuleMessage(ModuleMessage moduleMessage, List<String> modules) {
        for (String module : modules) {
            log.debug("Publishing ModuleMessage: {} to specific module(s): {}", moduleMessage, module);
            // The post-processor runs after conversion and before the send, so the header it
            // removes is already set.
            rabbitTemplate.convertAndSend(GeneralRabbitConfig.EXCHANGE, module, moduleMessage, m -> {
                m.getMessageProperties().getHeaders().remove("__TypeId__");
                return m;
            });
        }
    }

    public void publishMessage(String exchange, String routingKey, Object message) {
        log.debug("Publishing message {} to exchange: {} with routing key: {}", message, exchange, routingKey);
        rabbitTemplate.convertAndSend(exchange, routingKey, message, m -> {
            m.getMessageProperties().getHeaders().remove("__TypeId__");
            return m;
        });
    }
}
