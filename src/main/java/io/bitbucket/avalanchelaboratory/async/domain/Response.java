package io.bitbucket.avalanchelaboratory.async.domain;

/**
 * What ModuleMessageClient.sendAndReceive returns: an HTTP-like status code, an error message and
 * the reply's text.
 */
public class Response {

    private String statusCode;
    private String errorMessage;
    private String message;

    /**
     * There are no setters, so a response is fixed once built; a timeout gives "408", "Request
     * timed out" and a null message.
     */
    public Response(String statusCode, String errorMessage, String message) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
        this.message = message;
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getMessage() {
        return this.message;
    }
}
