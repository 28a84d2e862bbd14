/*
 * Owner-keyed lock: lock receives a continuation, and unlock releases the hold for that owner.
 */
package concurrency.sync;

import coroutines.Continuation;

public interface OwnerLock {
    Object lock(Object owner, Continuation cont);

    void unlock(Object owner);
}
