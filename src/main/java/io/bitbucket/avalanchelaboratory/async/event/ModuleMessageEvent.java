/*
 * Spring application event that wraps one consumed ModuleMessage. The operation is copied out at
 * construction so event-listener conditions can read it as a property; a null message fails here
 * with NullPointerException.
 */
package io.bitbucket.avalanchelaboratory.async.event;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;

import org.springframework.context.ApplicationEvent;

public class ModuleMessageEvent extends ApplicationEvent {

    private ModuleMessage message;
    private String operation;

    public ModuleMessageEvent(Object source, ModuleMessage message) {
        super(source);
        this.message = message;
        this.operation = this.message.getOperation();
    }

    public ModuleMessage getMessage() {
        return this.message;
    }

    public String getOperation() {
        return this.operation;
    }
}
