package billing;

import android.os.Handler;
import android.os.SystemClock;

import app.util.DateTimeUtils;

/**
 * Runs the callback on the handler. An attempt with no recordSuccess afterward counts as failed,
 * and waits grow 20% per failure up to the maximum. After success it waits refreshInterval, or
 * stops when there is none.
 */
public final class RetryTimer {

	private final long refreshInterval;			// the refresh interval when the last request was successful
	private final long minFailureDelay;  		// the delay time to wait initially when a request fails
	private final long maxFailureDelay;  		// the maximum time to wait when the request fails
	private long currentFailureDelay;			// will be modified depending on the number of failures

	private final Handler handler;
	private final Runnable callback;			// called when the request needs to be made
	private boolean idle = true;				// true if the attempt was cancelled and no longer running

	private long lastAttemptTime;				// the last attempt time
	private long lastSuccessTime;				// the last success time

	private final Runnable attemptTask = this::runAttempt;


	// region Handler Callback Methods
	void noteFailure() {
	}

	/**
	 * The time is recorded before the callback, and a failure retry is queued right away. A later
	 * recordSuccess replaces that retry.
	 */
	private void runAttempt() {
		idle = false;
		lastAttemptTime = SystemClock.elapsedRealtime();
		callback.run();

		scheduleNext();
	}
	//endregion

	void recordSuccess() {
		lastSuccessTime = SystemClock.elapsedRealtime();
		currentFailureDelay = minFailureDelay;

		handler.removeCallbacks(attemptTask);
		// With no refresh interval, success leaves nothing scheduled.
		if (refreshInterval != Builder.NO_REFRESH) {
			scheduleNext();
		}
	}

	public void reset() {
		// Idle makes the next scheduleNext fire after the 125 ms floor. The attempt and success
		// times are kept.
		idle = true;
		currentFailureDelay = minFailureDelay;
		handler.removeCallbacks(attemptTask);
	}

	// schedule the next attempt at the specific time. If currently idle then schedule the next attempt
	void scheduleNext() {
		handler.removeCallbacks(attemptTask);

		if (idle) {
			schedule(Builder.MIN_DELAY);
			return;
		}

		long nextAttemptTime;

		if (lastAttemptTime > lastSuccessTime) {
			// failure
			nextAttemptTime = lastAttemptTime + currentFailureDelay;

			// increase the failure delay and cap it at the max value
			currentFailureDelay = currentFailureDelay + 20L * currentFailureDelay / 100L;
			currentFailureDelay = Math.min(currentFailureDelay, maxFailureDelay);
		} else {
			// success
			if (refreshInterval == Builder.NO_REFRESH) {
				// no interval
				return;
			}

			nextAttemptTime = lastSuccessTime + refreshInterval;
		}

		// Uses elapsedRealtime, so wall-clock changes do not move the schedule. A time already
		// passed still waits the 125 ms floor.
		long delay = nextAttemptTime - SystemClock.elapsedRealtime();
		delay = Math.max(delay, Builder.MIN_DELAY);

		schedule(delay);
	}

	private void schedule(long delay) {
		// Removing first keeps at most one attempt queued.
		handler.removeCallbacks(attemptTask);
		handler.postDelayed(attemptTask, delay);
	}

	private RetryTimer(long refreshInterval, long minFailureDelay, long maxFailureDelay, Handler handler, Runnable callback) {
		this.refreshInterval = refreshInterval;
		this.minFailureDelay = minFailureDelay;
		this.maxFailureDelay = maxFailureDelay;
		this.handler = handler;
		this.callback = callback;
		currentFailureDelay = minFailureDelay;
	}

	// region class declarations
	public static final class Builder {
		private static final long MIN_DELAY = 125;
		private static final long NO_REFRESH = -1;

		private long refreshInterval = NO_REFRESH;
		private long minFailureDelay = DateTimeUtils.minutesToMillis(2);
		private long maxFailureDelay = DateTimeUtils.minutesToMillis(30);
		private Handler handler;
		private Runnable callback;


		RetryTimer build() {
			// Refresh must be NO_REFRESH or positive, and 0 is rejected. The minimum failure delay
			// must be at least 1 and no more than the maximum.
			if (refreshInterval == NO_REFRESH || refreshInterval > 0) {
				if (minFailureDelay < 1 || minFailureDelay > maxFailureDelay) {
					throw new IllegalArgumentException("Please provide a valid values for minimum and maximum failure delays");
				}

				if (handler == null) {
					throw new IllegalArgumentException("Please provide a Handler instance");
				}

				if (callback == null) {
					throw new IllegalArgumentException("Please provide a Runnable reference");
				}

				return new RetryTimer(refreshInterval, minFailureDelay, maxFailureDelay, handler, callback);
			}

			throw new IllegalArgumentException("Please provide a retry interval (either NO_REFRESH or > 0");
		}

		public Builder setHandler(Handler handler) {
			this.handler = handler;
			return this;
		}

		Builder setRefreshInterval(long refreshInterval) {
			this.refreshInterval = refreshInterval;
			return this;
		}

		Builder setCallback(Runnable callback) {
			this.callback = callback;
			return this;
		}
	}
	// endregion
}
