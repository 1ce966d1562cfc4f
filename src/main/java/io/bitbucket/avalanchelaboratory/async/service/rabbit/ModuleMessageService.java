/*
 * Runs one request-and-reply exchange on the rabbitMessagingAsyncThreadExecutor pool. It registers
 * the request in ModuleMessageResponseService, publishes it, then polls the cache until the entry
 * under the request UUID is a reply whose result points back to that UUID. The prototype scope
 * with a class proxy gives each call through the proxy a fresh target instance.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.exception.ModuleMessageTimeoutException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ModuleMessageService {

    private static final Logger log = LoggerFactory.getLogger(ModuleMessageService.class);

    @Autowired
    private ModuleMessageResponseService moduleMessageResponseService;

    @Autowired
    private MessagePublisher messagePublisher;

    @Async(value = "rabbitMessagingAsyncThreadExecutor")
    public CompletableFuture<ModuleMessage> performAsyncMessageRequestAndGetResponse(ModuleMessage moduleMessage, int timeoutSec) throws InterruptedException {
        // Stored before publishing, so the entry exists before any reply can be consumed.
        moduleMessageResponseService.addModuleMessageToRequestCache(moduleMessage);
        messagePublisher.publishModuleMessage(moduleMessage, moduleMessage.getDestinationModule());
        // Polls every 100 ms, timeoutSec * 10 times. A timeoutSec of 5 gives 50 polls, about 5
        // seconds; 0 or a negative value gives no poll and an immediate timeout.
        for (int i = 0; i < timeoutSec * 10; i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            ModuleMessage resultModuleMessage = moduleMessageResponseService.getModuleMessageFromRequestCache(moduleMessage.getUuid());
            // Until a reply arrives, the entry is the request itself; while its result is null the
            // loop keeps waiting.
            if (resultModuleMessage.getResult() != null
                    && resultModuleMessage.getResult().getRequestUuid().equalsIgnoreCase(moduleMessage.getUuid())) {
                log.debug("Found result ModuleMessage from request cache ");
                // Removes the entry once the reply has been taken.
                moduleMessageResponseService.deleteModuleMessageFromRequestCache(moduleMessage.getUuid());
                return CompletableFuture.completedFuture(resultModuleMessage);
            }
        }
        // Thrown from an @Async method, this completes the returned future exceptionally;
        // ModuleMessageClient unwraps it into a 408 Response.
        throw new ModuleMessageTimeoutException("Did not get any result for module message within timeout time");
    }
}
