/*
 * Drives module messages through the running listener and watches the resulting Spring events
 * through a recording configuration. The tests check three things: a delivered message is raised
 * as an event and acknowledged; a listener that throws sends its message to the parking-lot queue
 * without stopping consumption; and with rabbit.enabled=false no listener or container exists. The
 * two broker tests share one context and one queue, so each uses random message text and leaves
 * the listener running when it ends.
 */
package io.bitbucket.avalanchelaboratory.async;

import static org.assertj.core.api.Assertions.assertThat;

import io.bitbucket.avalanchelaboratory.async.config.GeneralRabbitConfig;
import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.event.ModuleMessageEvent;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.ModuleMessageClient;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.ModuleMessageListener;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.ListenerContainerConsumerFailedEvent;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.test.annotation.DirtiesContext;

/**
 * One context serves all tests here and is discarded after the class.
 */
@SpringBootTest
@DirtiesContext
class ModuleMessageListenerTest {

    /**
     * Records the events the service's listeners get, by message text, and throws for operation
     * FAIL; also records consumers that the listener container had to restart.
     */
    @TestConfiguration
    static class Recorder {

        /**
         * Keyed by message text, so each test finds its own event by its random text. It is
         * written on whichever thread raises the event and read by the test thread, hence the
         * concurrent map.
         */
        final Map<String, ModuleMessage> received = new ConcurrentHashMap<>();
        /**
         * Copy-on-write, because it is appended from event threads while the test thread reads it.
         */
        final List<ListenerContainerConsumerFailedEvent> consumerFailures = new CopyOnWriteArrayList<>();

        @EventListener
        public void record(ModuleMessageEvent event) {
            // Recorded before the throw, so a failing message's uuid is still available to the
            // test.
            received.put(event.getMessage().getMessage(), event.getMessage());
            if ("FAIL".equals(event.getOperation())) {
                // The failure test expects this exception to move the message to the parking lot,
                // with no consumer-failure event.
                throw new IllegalStateException("listener failed");
            }
        }

        @EventListener
        public void record(ListenerContainerConsumerFailedEvent event) {
            consumerFailures.add(event);
        }

        /**
         * Polls at most 100 times at 50 ms, about 5 s in total. It returns null if the text never
         * arrives, and callers then fail on a null check or a NullPointerException.
         */
        ModuleMessage await(String text) throws InterruptedException {
            for (int i = 0; i < 100 && !received.containsKey(text); i++) {
                TimeUnit.MILLISECONDS.sleep(50);
            }
            return received.get(text);
        }
    }

    @Autowired
    private Recorder recorder;

    @Autowired
    private ModuleMessageClient moduleMessageClient;

    @Autowired
    private RabbitQueueNameHelper rabbitQueueNameHelper;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitAdmin rabbitAdmin;

    @Autowired
    private RabbitListenerEndpointRegistry registry;

    @Test
    void sentMessageReachesTheEventListenersAndIsAcknowledged() throws Exception {
        // Random text keeps this message apart from others on the shared queue.
        String text = UUID.randomUUID().toString();
        String ownQueue = rabbitQueueNameHelper.getQueueName();

        // Sends without waiting for any reply, so the only check is the recorded event.
        moduleMessageClient.send(text, "NOTIFY", ownQueue, "listener");

        ModuleMessage received = recorder.await(text);
        assertThat(received).isNotNull();
        assertThat(received.getOperation()).isEqualTo("NOTIFY");
        assertThat(received.getTopic()).isEqualTo("listener");
        assertThat(received.getSourceModule()).isEqualTo(ownQueue);
        assertThat(received.getUuid()).isNotBlank();
        // Stopping the consumer puts back what it left unacknowledged.
        registry.stop();
        // Zero after stopping means the message was acknowledged, not just delivered.
        assertThat(rabbitAdmin.getQueueInfo(ownQueue).getMessageCount()).isZero();
        // Restarted because the next test in this shared context needs the consumer running.
        registry.start();
        assertThat(recorder.consumerFailures).isEmpty();
    }

    @Test
    void failingListenerDeadLettersTheMessageAndLaterMessagesAreConsumed() throws Exception {
        String failing = UUID.randomUUID().toString();
        String later = UUID.randomUUID().toString();
        String ownQueue = rabbitQueueNameHelper.getQueueName();

        moduleMessageClient.send(failing, "FAIL", ownQueue, "listener");
        // The uuid comes from the recorded event. Awaiting here also ensures the failing message
        // is handled before the later one is sent.
        String uuid = recorder.await(failing).getUuid();
        moduleMessageClient.send(later, "NOTIFY", ownQueue, "listener");

        // Only the message with this uuid is taken, so leftovers from earlier runs in the parking
        // lot do not disturb the check.
        assertThat(parkedMessage(uuid)).isNotNull();
        // Proves the consumer kept working after the listener threw.
        assertThat(recorder.await(later)).isNotNull();
        assertThat(recorder.consumerFailures).isEmpty();
    }

    @Test
    void withTheFlagOffNothingIsConsumed() {
        // Starts a second, separate application with the flag off. Try-with-resources closes it
        // even when an assertion fails.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleServiceApplication.class)
                .run("--rabbit.enabled=false")) {
            // Neither a listener bean nor any listener container is created.
            assertThat(context.getBeansOfType(ModuleMessageListener.class)).isEmpty();
            assertThat(context.getBean(RabbitListenerEndpointRegistry.class).getListenerContainers()).isEmpty();
        }
    }

    /**
     * Takes the message with this uuid out of the parking-lot queue; others taken on the way are
     * put back.
     */
    private ModuleMessage parkedMessage(String uuid) throws Exception {
        // Messages taken that are not the match are held here and put back in the finally block,
        // whether the search finds one, runs dry or throws.
        List<Message> others = new ArrayList<>();
        try {
            Message message;
            // Each receive waits up to 5000 ms, so the loop ends only after the queue stays empty
            // that long. A missing message therefore costs at least 5 s.
            while ((message = rabbitTemplate.receive(GeneralRabbitConfig.PARKING_LOT, 5000)) != null) {
                ModuleMessage parked = new ObjectMapper().readValue(message.getBody(), ModuleMessage.class);
                if (uuid.equals(parked.getUuid())) {
                    return parked;
                }
                others.add(message);
            }
            return null;
        } finally {
            // Republishing appends the messages to the queue's tail, so they come after anything
            // published meanwhile.
            others.forEach(other -> rabbitTemplate.send("", GeneralRabbitConfig.PARKING_LOT, other));
        }
    }
}
