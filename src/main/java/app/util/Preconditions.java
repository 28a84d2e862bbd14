package app.util;

/**
 * Simple static method on the lines of Guava's Preconditions class.
 *
 */
abstract public class Preconditions
    {
    /**
     * Returns the argument so the check can be used inline in an assignment.
     */
    public static <T> T requireNonNull(T object, String message)
        {
        if (object == null)
            {
            throw new NullPointerException(message);
            }
        return object;
        }
    }
