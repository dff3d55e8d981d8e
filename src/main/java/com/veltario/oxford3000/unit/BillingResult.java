/*
 * Pairs a billing response code with a message; only response 0 counts as success, and any other
 * code, negatives included, counts as failure.
 */
package com.veltario.oxford3000.unit;

public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() { return message; }

    public boolean isSuccess() { return response == 0; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "BillingResult: " + message + " (response " + response + ")"; }
}
