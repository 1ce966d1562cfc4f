/*
 * Builds the RabbitMQ queue name from the application name in Spring Boot's build info, so each
 * application gets its own queue.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

@Component
public class RabbitQueueNameHelper {

    private static final Logger log = LoggerFactory.getLogger(RabbitQueueNameHelper.class);

    @Autowired
    private BuildProperties buildProperties;

    public String getQueueName() {
        // For a build name of orders this returns async_orders_que.
        return "async_" + buildProperties.getName() + "_que";
    }
}
