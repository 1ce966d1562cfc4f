/*
 * A plain mutable bean for module messages: each field has a getter and setter pair, and toString
 * prints every field. Jackson can therefore build one from JSON by calling the no-argument
 * constructor and then the setters, as the tests do with their own ObjectMapper.
 */
package io.bitbucket.avalanchelaboratory.async.domain;

import java.util.List;
import java.util.UUID;

/**
 * The message modules exchange as JSON. Each new message gets its own uuid; a reply names that
 * uuid in its result.
 */
public class ModuleMessage {

    /**
     * A message read from JSON has this random uuid only until setUuid overwrites it with the uuid
     * in the JSON. That overwrite is why a copy received in MessagePublisherTest compares equal to
     * the sent message.
     */
    private String uuid = UUID.randomUUID().toString();
    private String sourceModule;
    /**
     * Null until set. In MessagePublisherTest it holds the names of the queues the message is
     * routed to.
     */
    private List<String> destinationModule;
    private String operation;
    private String topic;
    private String message;
    /**
     * Null on requests. Replies such as the one ExampleServiceApplication.echo builds carry a
     * Result naming the request's uuid.
     */
    private Result result;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSourceModule() {
        return this.sourceModule;
    }

    public void setSourceModule(String sourceModule) {
        this.sourceModule = sourceModule;
    }

    public List<String> getDestinationModule() {
        return this.destinationModule;
    }

    public void setDestinationModule(List<String> destinationModule) {
        this.destinationModule = destinationModule;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Result getResult() {
        return this.result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The list and the Result are printed through their own toString, and unset fields show as
        // "null".
        return "ModuleMessage{uuid=" + uuid + ", sourceModule=" + sourceModule + ", destinationModule=" + destinationModule
                + ", operation=" + operation + ", topic=" + topic + ", message=" + message + ", result=" + result + "}";
    }
}
