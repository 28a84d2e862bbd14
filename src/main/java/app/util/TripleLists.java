/*
 * Wraps three values in a fixed-size list backed by Arrays.asList.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

public abstract class TripleLists {

    public static List of(Object e1, Object e2, Object e3) {
        return Arrays.asList(e1, e2, e3);
    }

}
