package com.veltario.oxford3000.unit;

public class IabException extends Exception {
    BillingResult Result;

    /**
     * Instantiates a new Iab exception.
     */
    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * Instantiates a new Iab exception.
     *
     * @param response the response code
     * @param message  the message
     */
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * Instantiates a new Iab exception.
     *
     * @param cause the cause
     */
    public IabException(BillingResult r, Exception cause) {
        // The message comes from r, so r must not be null; cause may be null, and only the
        // one-argument constructor passes null explicitly.
        super(r.getMessage(), cause);
        Result = r;
    }

    /**
     * Instantiates a new Iab exception.
     *
     * @param response the response code
     * @param message  the message
     * @param cause    the cause
     */
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Gets the result.
     */
    public BillingResult getResult() { return Result; }
}
