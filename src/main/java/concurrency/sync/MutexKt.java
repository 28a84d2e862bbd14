/*
 * Creates OwnerLock instances backed by OwnerMutex and exposes the shared NO_OWNER marker.
 */
package concurrency.sync;

import concurrency.Symbol;

public abstract class MutexKt {

    private static final Symbol NO_OWNER = new Symbol("NO_OWNER");
    private static final Symbol ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER");

    public static final OwnerLock createMutex(boolean locked) {
        return new OwnerMutex(locked);
    }

    /**
     * Follows the Kotlin default-argument pattern: when bit 0 of i is set, locked was omitted and
     * becomes false. obj is ignored.
     */
    public static OwnerLock createMutex$default(boolean locked, int i, Object obj) {
        if ((i & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }

    public static final Symbol getNoOwner() {
        return NO_OWNER;
    }
}
