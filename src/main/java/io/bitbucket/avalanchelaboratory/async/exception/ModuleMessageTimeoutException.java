/*
 * Unchecked error raised when no reply arrives in time; ModuleMessageClient turns it into a 408
 * Response.
 */
package io.bitbucket.avalanchelaboratory.async.exception;

public class ModuleMessageTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModuleMessageTimeoutException(String message) {
        super(message);
    }

    public ModuleMessageTimeoutException(String message, Throwable cause) {
        super(message,cause);
    }
}
