/*
 * A time gate on the monotonic elapsedRealtime clock: a tick succeeds once at least interval
 * milliseconds have passed since the last successful tick, and it then records the current time.
 * startOffset sets how soon the first tick can pass, and reset or setLastTickTime restart the
 * wait.
 */
package app.util;

import android.os.SystemClock;

public final class RateLimiter {
    private final long interval;
    private long lastTickTime;
    private final long startOffset;

    public RateLimiter(long startOffset, long interval) {
        this.startOffset = startOffset;
        this.interval = interval;
        // Backdates the last tick so the first tick passes after startOffset ms: interval 1000 and
        // startOffset 200 give now - 800, which is due in 200 ms. An offset equal to interval
        // passes at once.
        this.lastTickTime = SystemClock.elapsedRealtime() - (interval - startOffset);
    }

    public void runIfElapsed(Runnable action) {
        if (tickIfElapsed(0L)) {
            action.run();
        }
    }

    public boolean tick() {
        return tickIfElapsed(0L);
    }

    public boolean tickIfElapsed(long offset) {
        if (isElapsed(offset)) {
            this.lastTickTime = SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    public boolean isElapsed(long offset) {
        // A positive offset moves the clock forward, letting a check pass that many milliseconds
        // early.
        return (SystemClock.elapsedRealtime() + offset) - this.lastTickTime >= this.interval;
    }

    public void setLastTickTime(long lastTickTime) {
        this.lastTickTime = lastTickTime;
    }

    public void reset() {
        setLastTickTime(SystemClock.elapsedRealtime());
    }
}
