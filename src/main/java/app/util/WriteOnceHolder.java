package app.util;

/**
 * A simple 'Write Once' variable object which maybe assigned once and subsequent assignments
 * are ignored.
 *
 */
@SuppressWarnings("WeakerAccess")
public class WriteOnceHolder
    {
    private Object value = null;

    public WriteOnceHolder()
        {
        }

    /**
     * A null proposal leaves the holder unset, so a later non-null value can still be stored. This
     * method is not synchronized.
     */
    public Object getOrSet(Object proposed)
        {
        if (value == null)
            {
            value = proposed;
            }

        return value;
        }
    }
