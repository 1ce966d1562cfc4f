package io.bitbucket.avalanchelaboratory.async.domain;

/**
 * The outcome a reply carries: the uuid of the request it answers, its status code and error
 * message.
 */
public class Result {

    /**
     * Must equal the request's uuid: the reply is stored under it, in place of the pending
     * request.
     */
    private String requestUuid;
    /**
     * Kept as text, such as "200" or "408".
     */
    private String statusCode;
    private String errorMessage;

    public String getRequestUuid() {
        return this.requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "Result{requestUuid=" + requestUuid + ", statusCode=" + statusCode + ", errorMessage=" + errorMessage + "}";
    }
}
