package errors;

/**
 * A stored or bound value that doesn't have the expected form.
 */
public class BindFormatException extends Exception {
    /**
     * Carries only a message, never a cause.
     */
    public BindFormatException(String message) {
        super(message);
    }
}
