/*
 * Unchecked error for a failed module message request; ModuleMessageClient turns it into a 503
 * Response.
 */
package io.bitbucket.avalanchelaboratory.async.exception;

public class ModuleMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModuleMessageException(String message) {
        super(message);
    }

    public ModuleMessageException(String message, Throwable cause) {
        super(message,cause);
    }
}
