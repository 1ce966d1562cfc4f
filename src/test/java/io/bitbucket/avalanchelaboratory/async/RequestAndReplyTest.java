/*
 * Exercises request and reply against this process's own ECHO handler. Concurrent requests must
 * each receive their own upper-cased reply through one task each on the async executor. A request
 * nobody answers must end with 408 while others still complete. The response cache must be
 * replaced by a RESPONSE event only.
 */
package io.bitbucket.avalanchelaboratory.async;

import static org.assertj.core.api.Assertions.assertThat;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.domain.Operation;
import io.bitbucket.avalanchelaboratory.async.domain.Response;
import io.bitbucket.avalanchelaboratory.async.domain.Result;
import io.bitbucket.avalanchelaboratory.async.event.ModuleMessageEvent;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.ModuleMessageClient;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.ModuleMessageResponseService;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.annotation.DirtiesContext;

/**
 * One context for the class, discarded afterwards. Since the executor and cache are shared across
 * the tests, the tests measure differences and clean up their entries.
 */
@SpringBootTest
@DirtiesContext
class RequestAndReplyTest {

    @Autowired
    private ModuleMessageClient moduleMessageClient;

    @Autowired
    private RabbitQueueNameHelper rabbitQueueNameHelper;

    @Autowired
    private ModuleMessageResponseService moduleMessageResponseService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Injected by its bean name, so the test can read this pool's task count.
     */
    @Autowired
    private ThreadPoolTaskExecutor rabbitMessagingAsyncThreadExecutor;

    @Test
    void eachRequestGetsItsOwnReplyThroughTheExecutor() {
        String ownQueue = rabbitQueueNameHelper.getQueueName();
        // The count is cumulative over the context's life, so only the difference from this value
        // is checked.
        long tasksBefore = rabbitMessagingAsyncThreadExecutor.getThreadPoolExecutor().getTaskCount();

        // Run on the common pool, so both requests are in flight at the same time.
        CompletableFuture<Response> first = CompletableFuture.supplyAsync(() -> moduleMessageClient.sendAndReceive("first", "ECHO", ownQueue, "echo"));
        CompletableFuture<Response> second = CompletableFuture.supplyAsync(() -> moduleMessageClient.sendAndReceive("second", "ECHO", ownQueue, "echo"));

        assertThat(first.join().getStatusCode()).isEqualTo("200");
        // "FIRST" back for "first", and "SECOND" for "second", shows each caller got the reply to
        // its own request and not the other's.
        assertThat(first.join().getMessage()).isEqualTo("FIRST");
        assertThat(second.join().getStatusCode()).isEqualTo("200");
        assertThat(second.join().getMessage()).isEqualTo("SECOND");
        // A difference of exactly 2 means each sendAndReceive submitted one task to this executor.
        assertThat(rabbitMessagingAsyncThreadExecutor.getThreadPoolExecutor().getTaskCount() - tasksBefore).isEqualTo(2);
    }

    @Test
    void unansweredRequestTimesOutWith408WithoutHoldingUpOthers() throws InterruptedException {
        String ownQueue = rabbitQueueNameHelper.getQueueName();

        // UNANSWERED matches no listener in this context, so no reply ever comes. With the extra
        // argument, the test expects the 408 response shown below.
        CompletableFuture<Response> unanswered = CompletableFuture.supplyAsync(() -> moduleMessageClient.sendAndReceive("nobody", "UNANSWERED", ownQueue, "echo", 1));
        // Gives the unanswered request time to be sent and to start waiting before the echo
        // request goes out.
        TimeUnit.MILLISECONDS.sleep(200);
        // Answered while the other request is still waiting, so one pending request does not block
        // the pool.
        assertThat(moduleMessageClient.sendAndReceive("meanwhile", "ECHO", ownQueue, "echo").getMessage()).isEqualTo("MEANWHILE");
        assertThat(unanswered).isNotDone();

        // Waits until the timeout produces the response, which carries no text, only the status
        // and error.
        Response response = unanswered.join();
        assertThat(response.getStatusCode()).isEqualTo("408");
        assertThat(response.getErrorMessage()).isEqualTo("Request timed out");
        assertThat(response.getMessage()).isNull();
    }

    @Test
    void onlyAResponseEventReplacesThePendingRequest() {
        // Never sent. It only gets a cache entry, so no reply can arrive from the broker.
        ModuleMessage request = new ModuleMessage();
        moduleMessageResponseService.addModuleMessageToRequestCache(request);

        // Has the matching uuid but operation OTHER, so the cache must still hold the original
        // request object.
        applicationEventPublisher.publishEvent(new ModuleMessageEvent(this, replyTo(request, "OTHER")));
        assertThat(moduleMessageResponseService.getModuleMessageFromRequestCache(request.getUuid())).isSameAs(request);

        ModuleMessage response = replyTo(request, Operation.RESPONSE.returnString());
        applicationEventPublisher.publishEvent(new ModuleMessageEvent(this, response));
        // isSameAs proves the cache now holds the reply object itself.
        assertThat(moduleMessageResponseService.getModuleMessageFromRequestCache(request.getUuid())).isSameAs(response);
        // Removed so the entry does not stay behind in the context shared with the other tests.
        moduleMessageResponseService.deleteModuleMessageFromRequestCache(request.getUuid());
    }

    /**
     * Builds the smallest reply the response service can match: only an operation and a Result
     * naming the request's uuid with status 200.
     */
    private ModuleMessage replyTo(ModuleMessage request, String operation) {
        Result result = new Result();
        result.setRequestUuid(request.getUuid());
        result.setStatusCode("200");
        ModuleMessage reply = new ModuleMessage();
        reply.setOperation(operation);
        reply.setResult(result);
        return reply;
    }
}
