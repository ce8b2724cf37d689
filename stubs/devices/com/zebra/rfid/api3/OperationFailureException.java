// Stand-in for the Zebra RFID API3 OperationFailureException: the reader failed an operation.
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {
    private final String results;

    public OperationFailureException(String results, String message) {
        super(message);
        this.results = results;
    }

    public String getVendorMessage() {
        return getMessage();
    }

    public String getResults() {
        return results;
    }
}
