/*
 * Runs one Spring Boot process that both sends requests through ModuleMessageClient and answers
 * ECHO events through its own listener, so it can exchange messages with itself over its own
 * queue. The tests start this same application, and its echo handler supplies the replies they
 * wait for.
 */
package io.bitbucket.avalanchelaboratory.async;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.domain.Operation;
import io.bitbucket.avalanchelaboratory.async.domain.Response;
import io.bitbucket.avalanchelaboratory.async.domain.Result;
import io.bitbucket.avalanchelaboratory.async.event.ModuleMessageEvent;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.MessagePublisher;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.ModuleMessageClient;
import io.bitbucket.avalanchelaboratory.async.service.rabbit.helper.RabbitQueueNameHelper;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;

/**
 * The example service, and the application the tests start: a module that takes the library in
 * and answers ECHO requests with their text in upper case.
 *
 * <p>Its main sends each argument after the first, with the first as operation, to its own queue
 * and prints each response.
 */
@SpringBootApplication
public class ExampleServiceApplication {

    /**
     * Injected only into the Spring bean, so echo can use it. The static main method reaches beans
     * through the context instead.
     */
    @Autowired
    private MessagePublisher messagePublisher;

    public static void main(String[] args) {
        // All arguments also go to Spring, so an option such as --rabbit.enabled=false sets
        // properties while the plain words are sent as requests.
        ConfigurableApplicationContext context = SpringApplication.run(ExampleServiceApplication.class, args);
        ModuleMessageClient client = context.getBean(ModuleMessageClient.class);
        // Every request is addressed to the queue this process itself listens on, so the echo
        // method below answers it.
        String ownQueue = context.getBean(RabbitQueueNameHelper.class).getQueueName();
        // Skips the operation. For ["ECHO", "a", "b"] this is subList(1, 3) = ["a", "b"]. With no
        // arguments it is subList(0, 0), which is empty, so args[0] is never read.
        for (String text : Arrays.asList(args).subList(Math.min(1, args.length), args.length)) {
            // Blocks until a reply or a timeout response arrives. With ECHO, the text "a" comes
            // back as "A".
            Response response = client.sendAndReceive(text, args[0], ownQueue, "example");
            System.out.println(response.getStatusCode() + " " + response.getErrorMessage() + " " + response.getMessage());
        }
        // Closing the context stops the Rabbit listener, and its exit code becomes the process
        // exit code.
        System.exit(SpringApplication.exit(context));
    }

    /**
     * The SpEL condition lets only ECHO events in. Events with any other operation are left to
     * other listeners or dropped.
     */
    @EventListener(condition = "#event.operation == 'ECHO'")
    public void echo(ModuleMessageEvent event) {
        ModuleMessage request = event.getMessage();
        Result result = new Result();
        // The reply has its own fresh uuid, so the requester can match it to its request only
        // through this requestUuid.
        result.setRequestUuid(request.getUuid());
        result.setStatusCode("200");
        ModuleMessage reply = new ModuleMessage();
        // RequestAndReplyTest shows that only a RESPONSE operation replaces the pending request in
        // the response cache.
        reply.setOperation(Operation.RESPONSE.returnString());
        reply.setTopic(request.getTopic());
        // Uses the default locale. A request without text throws a NullPointerException here.
        reply.setMessage(request.getMessage().toUpperCase());
        reply.setResult(result);
        // The reply goes only to the module named as the request's source.
        messagePublisher.publishModuleMessage(reply, Collections.singletonList(request.getSourceModule()));
    }
}
