/*
 * Operation names carried in a ModuleMessage; RESPONSE's string is the value
 * ModuleMessageResponseService's event condition matches.
 */
package io.bitbucket.avalanchelaboratory.async.domain;

public enum Operation {
    RESPONSE("RESPONSE");

    private String operationName;

    Operation(String operationName) {
        this.operationName = operationName;
    }

    public String returnString() {
        return this.operationName;
    }
}
