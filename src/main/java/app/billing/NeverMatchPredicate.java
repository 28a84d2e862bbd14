/*
 * Predicate that rejects every input, including null, by returning false.
 */
package app.billing;

import java.util.function.Predicate;

public final class NeverMatchPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return false;
    }
}
