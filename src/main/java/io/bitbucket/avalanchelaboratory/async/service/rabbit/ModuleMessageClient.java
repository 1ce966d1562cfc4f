/*
 * Lets other code send a string payload to one module, either without waiting (send) or as request
 * and reply (sendAndReceive). Both wrap the payload in a ModuleMessage whose source is this
 * instance's queue name. sendAndReceive hands the message to ModuleMessageService, blocks on the
 * returned future, and turns every outcome into a Response with a status code string instead of
 * throwing.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.domain.Response;
import io.bitbucket.avalanchelaboratory.async.exception.ModuleMessageException;
import io.bitbucket.avalanchelaboratory.async.exception.ModuleMessageTimeoutException;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleMessageClient {

    private static final Logger log = LoggerFactory.getLogger(ModuleMessageClient.class);

    @Autowired
    private ModuleMessageService moduleMessageService;

    @Autowired
    private RabbitQueueNameHelper rabbitQueueNameHelper;

    @Autowired
    MessagePublisher messagePublisher;

    public Response sendAndReceive(String message, String operation, String module, String topic) {
        // Defaults the timeout to 5 seconds, which is 50 polls of 100 ms in ModuleMessageService.
        return sendAndReceive(message, operation, module, topic, 5);
    }

    public Response sendAndReceive(String message, String operation, String module, String topic, int timeoutSec) {
        try {
            ModuleMessage moduleMessage = new ModuleMessage();
            moduleMessage.setMessage(message);
            moduleMessage.setOperation(operation);
            moduleMessage.setDestinationModule(Collections.singletonList(module));
            moduleMessage.setTopic(topic);
            // This instance's queue name is also its routing key on the exchange, so it names
            // where this instance receives messages.
            moduleMessage.setSourceModule(rabbitQueueNameHelper.getQueueName());
            CompletableFuture<ModuleMessage> returnMessageFuture = moduleMessageService.performAsyncMessageRequestAndGetResponse(moduleMessage,
                    timeoutSec);
            if (returnMessageFuture == null) {
                // Thrown inside the try so the catch below turns it into a 503 Response.
                throw new ModuleMessageException("Error during module message request");
            }
            // Blocks the caller until the async poll completes. Its exception arrives wrapped in
            // ExecutionException; a timeout is unwrapped for the 408 handler below.
            ModuleMessage returnMessage;
            try {
                returnMessage = returnMessageFuture.get();
            } catch (ExecutionException ee) {
                if (ee.getCause() instanceof ModuleMessageTimeoutException) {
                    throw (ModuleMessageTimeoutException) ee.getCause();
                }
                // Any other failure of the async call, such as a publish error, is rethrown and
                // reaches the generic 500 branch with the ExecutionException's message.
                throw ee;
            }
            // Status and error text come from the reply's result; the body comes from the reply's
            // message.
            return new Response(returnMessage.getResult().getStatusCode(), returnMessage.getResult().getErrorMessage(), returnMessage.getMessage());
        } catch (ModuleMessageTimeoutException mmte) {
            log.warn("Module message request with operation {} to module: {} timed out after {} seconds", operation, module, timeoutSec);
            return new Response("408", "Request timed out", null);
        } catch (ModuleMessageException mme) {
            log.warn("ModuleMessageService->performAsyncMessageRequestAndGetResponse returned null future, it indicates error");
            return new Response("503", "Could not fulfill request", null);
        } catch (Exception exc){
            log.error("Error in ModuleMessageClient->sendAndReceive()", exc);
            // Reached for ExecutionException, for InterruptedException from get, and for runtime
            // errors such as a reply without a result.
            return new Response("500", exc.getMessage(), null);
        }
    }

    /**
     * Publishes without waiting for a reply. Failures are only logged, so the caller gets no sign
     * that the send failed.
     */
    public void send(String message, String operation, String module, String topic) {
        try {
            ModuleMessage moduleMessage = new ModuleMessage();
            moduleMessage.setMessage(message);
            moduleMessage.setOperation(operation);
            moduleMessage.setDestinationModule(Collections.singletonList(module));
            moduleMessage.setTopic(topic);
            moduleMessage.setSourceModule(rabbitQueueNameHelper.getQueueName());
            messagePublisher.publishModuleMessage(moduleMessage, moduleMessage.getDestinationModule());
        } catch (Exception exc) {
            log.error("Error in ModuleMessageClient->send()", exc);
        }
    }
}
