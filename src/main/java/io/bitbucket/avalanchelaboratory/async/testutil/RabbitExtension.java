/*
 * Test base class that starts a RabbitMQ container through Testcontainers and points the Spring
 * test context's RabbitMQ host and port at it while the context is being set up. Subclasses
 * inherit both the container and the initializer.
 */
package io.bitbucket.avalanchelaboratory.async.testutil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.testcontainers.containers.RabbitMQContainer;
import org.testcontainers.junit.jupiter.Container;
import org.testcontainers.junit.jupiter.Testcontainers;

@Testcontainers
@ContextConfiguration(initializers = RabbitExtension.Initializer.class)
public abstract class RabbitExtension {

    private static final Logger log = LoggerFactory.getLogger(RabbitExtension.class);

    /**
     * Static, so the Testcontainers extension starts it once per test class and shares it across
     * all test methods.
     */
    @Container
    static RabbitMQContainer rabbitMQContainer = new RabbitMQContainer("rabbitmq:3.11.9");

    public static class Initializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        public void initialize(ConfigurableApplicationContext applicationContext) {
            // Uses the host port mapped to AMQP port 5672, which is only known once the container
            // is running.
            TestPropertyValues values = TestPropertyValues.of(
                    "spring.rabbitmq.host=" + rabbitMQContainer.getContainerIpAddress(),
                    "spring.rabbitmq.port=" + rabbitMQContainer.getMappedPort(5672)
            );
            // These properties take precedence over the application's own spring.rabbitmq settings
            // in this context.
            values.applyTo(applicationContext);
        }
    }
}
