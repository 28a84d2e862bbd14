/*
 * Cancels a Future that has not yet finished, interrupting it, logs a warning, and then runs the
 * optional callback. A future that is already done or cancelled is left alone.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zze;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutTask(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        TimeoutTask timeoutTask = this;
        Future future = timeoutTask.future;
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        Runnable runnable = timeoutTask.onTimeout;
        // Cancelling before running the callback means the callback always finds the future
        // already cancelled.
        future.cancel(true);
        zze.zzl("BillingClient", "Async task is taking too long, cancel it!");
        if (runnable != null) {
            runnable.run();
        }
    }
}
