package billing;

/**
 * A billing step that could not be completed. It carries the BillingError that is reported to the
 * user and the listener; the message defaults to the error's text.
 */
public final class BillingException extends Exception {

    /**
     * Kept apart from the message, which a caller may set to other text.
     */
    private final BillingImplementation.BillingError error;

    public BillingException(BillingImplementation.BillingError error) {
        // The message defaults to the error's toString().
        this(error, error.toString());
    }

    public BillingException(BillingImplementation.BillingError error, String message) {
        super(message);
        this.error = error;
    }

    public BillingImplementation.BillingError getError() {
        return error;
    }
}
