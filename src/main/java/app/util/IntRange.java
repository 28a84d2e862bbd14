/*
 * Holds an inclusive low..high integer range, built from two bounds or parsed from text such as
 * "3-7", "5", "-7" or "3-". A reversed or unparseable input becomes the full int span, with valid
 * set false. Static helpers check and clamp values against separate bounds.
 */
package app.util;

import android.util.Log;

/**
 * A data class for representing integer valued ranges.
 *
 */
public final class IntRange
    {
    public final int low;
    public final int high;
    boolean valid;

    public IntRange(int low, int high)
        {
        // Reversed bounds such as (5, 2) store MIN_VALUE..MAX_VALUE, so contains accepts
        // everything while isValid reports false.
        if (low > high)
            {
            // disable this range
            this.low = Integer.MIN_VALUE;
            this.high = Integer.MAX_VALUE;
            valid = false;
            }
        else
            {
            this.low = low;
            this.high = high;
            valid = true;
            }
        }

    public IntRange(String s)
        {
        int mask_low = Integer.MIN_VALUE;
        int mask_high = Integer.MAX_VALUE;
        boolean v = true;
        if (s != null && !s.isEmpty())
            {
            try
                {
                // Remove all white space
                s = s.replaceAll("\\s", "");
                // Look for '-' which delimites low and high
                int sep = s.indexOf('-');
                // Without a separator, "42" parses to the single-value range 42..42.
                if (sep == -1)
                    {
                    // Assume low == high
                    int val = Integer.parseInt(s);
                    mask_low = val;
                    mask_high = val;
                    }
                else
                    {
                    if (sep < 1)
                        {
                        // '-' is first character => missing low
                        mask_low = Integer.MIN_VALUE;
                        }
                    else
                        {
                        mask_low = Integer.parseInt(s.substring(0, sep));
                        }
                    // For "3-", sep is 1 and the length is 2, so the high side is empty and left
                    // open at MAX_VALUE.
                    if (sep + 1 >= s.length())
                        {
                        // missing high
                        mask_high = Integer.MAX_VALUE;
                        }
                    else
                        {
                        mask_high = Integer.parseInt(s.substring(sep + 1));
                        }
                    }

                // Reversed parsed bounds such as "9-2" are thrown, so the catch below treats them
                // like any parse error.
                if (mask_low > mask_high)
                    {
                    throw new NumberFormatException("Low must be <= high");
                    }
                }
            catch (Exception e)
                {
                // reset range.  invalidate
                mask_low = Integer.MIN_VALUE;
                mask_high = Integer.MAX_VALUE;
                v = false;
                Log.e("Range", "Range Number exception - " + e.getMessage());
                }
            }
        low = mask_low;
        high = mask_high;
        valid = v;
        }

    public static final IntRange parse(String s)
        {
        // Null or empty text returns the shared ALL instance rather than a new object, which
        // toString recognises by identity.
        return ((s == null || s.isEmpty()) ? ALL : new IntRange(s));
        }

    public static boolean inRange(int value, int low, int high)
        {
        // Unlike contains, the upper bound here is exclusive, so inRange(5, 0, 5) is false.
        return (value >= low && value < high);
        }

    public static int clamp(int value, int low, int high)
        {
        // clamp(12, 0, 10) gives 10, and clamp(-3, 0, 10) gives 0.
        return (value < low ? low : Math.min(value, high));
        }

    public static final IntRange ALL =
        new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

    public boolean contains(int value)
        {
        return (low <= value && value <= high);
        }

    public boolean isValid()
        {
        return valid;
        }

    @Override
    public String toString()
        {
        return ((this == ALL) ? "Range(Min:Max)" : "Range(" + low + ":" + high + ")");
        }
    }
