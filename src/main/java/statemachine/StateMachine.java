/*
 * Drives a set of states through replace, push and pop transitions, tied to an Android Lifecycle.
 * Transition requests are queued in pendingTransitions and drained by processQueue. Each step runs
 * the exit or push callback on the old state, swaps currentState, then runs the enter or pop
 * callback on the new one, with StateConfig callbacks taking the place of StateCallbacks hooks.
 * After a batch the listener is told, and a per-state timeout is posted on a Handler while
 * resumed. Most public calls throw until start has run.
 */
package statemachine;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;

public class StateMachine implements DefaultLifecycleObserver {

    private enum TransitionType {
        Replace,
        Push,
        Pop
    }
    private enum State { NOT_STARTED, RUNNING, TERMINATED }

    /**
     * FIFO of requested transitions. Pop entries carry the state the caller expects to be active.
     */
    private final List<Pair<StateCallbacks, TransitionType> > pendingTransitions = new ArrayList<>();
    /**
     * States suspended by Push, with the most recent on top. A Pop returns to the top one.
     */
    private final Stack<StateCallbacks> backStack = new Stack<>();

    /**
     * Keyed by StateCallbacks.getName and filled lazily by getConfig.
     */
    private final Map<String, StateConfig> configs = new HashMap<>();
    private final StateChangeListener listener;
    /**
     * Run once by start and then cleared.
     */
    private Consumer<StateMachine> configurator;

    private State lifecycleState = State.NOT_STARTED;

    private StateCallbacks currentState = null;

    /**
     * Set when a queue drain finishes. It holds Long.MAX_VALUE until the first state is entered.
     */
    private long stateEnteredTime = Long.MAX_VALUE;

    /**
     * False only while exit or push callbacks run. A transition requested in that window throws
     * instead of being queued.
     */
    private boolean transitionReady = true;

    private boolean resumed = false;

    /**
     * Set while the queue drains or a pause or resume callback runs. A transition requested from
     * inside a callback is then queued and picked up by the running loop, or right after the
     * callback, instead of running re-entrantly.
     */
    private volatile boolean processing = false;

    private final Handler handler = new Handler();

    /**
     * Prefers the StateConfig callback. The default hook runs only when none was set.
     */
    private void runCallback(StateAction customCallback, StateAction defaultCallback) {
        StateAction callback = customCallback != null ? customCallback : defaultCallback;
        callback.run();
    }

    private void checkStarted() {
        if(lifecycleState == State.NOT_STARTED) {
            throw new IllegalStateException("StateMachine not started");
        }
    }

    private void notifyAndScheduleTimeout(StateCallbacks previousState) {
        if(listener != null) {
            listener.onStateChanged(previousState, currentState, resumed);
        }

        // Cancels any timeout posted for an earlier state before deciding whether to post a new
        // one.
        handler.removeCallbacksAndMessages(null);
        StateConfig stateConfig = getConfig(currentState);

        // Posts only while resumed. The delay is the timeout minus the time already spent in the
        // state, with a floor of 10 ms. For example, a 5000 ms timeout with 1200 ms elapsed posts
        // after 3800 ms, and with 6000 ms elapsed it posts after 10 ms.
        if(resumed && stateConfig.timeout > 0) {
            long elapsed = System.currentTimeMillis() - stateEnteredTime;
            long remaining = stateConfig.timeout - elapsed;
            handler.postDelayed(() -> onTimeoutElapsed(stateConfig), Math.max(10, remaining));
        }
    }

    private void dispatchTimeout() {currentState.onTimeout(this);}

    private void onTimeoutElapsed(StateConfig capturedConfig) {
        // Drops a stale post: the machine must still be running, and the current state must map to
        // the config captured when the post was made.
        if(lifecycleState == State.RUNNING && getConfig(currentState) == capturedConfig) {
            runCallback(getConfig(currentState).timeoutCallback, this::dispatchTimeout);
        }
    }

    private void dispatchPause() {
        currentState.onPaused(this);
    }

    private void dispatchResume() {
        currentState.onResumed(this);
    }

    private void dispatchPushed() {
        currentState.onPushed(this);
    }

    private void dispatchExit() {
        currentState.onExitState(this);
    }

    private void dispatchEnter() {
        currentState.onEnterState(this);
    }

    private void dispatchPopped() {
        currentState.onPopped(this);
    }

    public void dispatchViewAttached(View view) {
        checkStarted();
        // Returns quietly after terminate, since checkStarted has already rejected the not-started
        // case.
        if (lifecycleState != State.RUNNING) {
            return;
        }
        currentState.onViewAttached(this, view);
    }

    private void processQueue() {
        // A nested call from inside a callback returns here. The outer loop's while condition then
        // drains whatever that call queued.
        if(processing || pendingTransitions.isEmpty()) {
            return;
        }

        processing = true;
        // Captured once, so the listener sees the state from before the whole batch rather than
        // before its last step.
        StateCallbacks previousState = currentState;
        while (!pendingTransitions.isEmpty()) {

            Pair<StateCallbacks, TransitionType> transitionRequest = pendingTransitions.remove(0);
            StateCallbacks newState = transitionRequest.first;
            TransitionType transitionType = transitionRequest.second;

            if(transitionType == TransitionType.Pop) {
                // An invalid pop is logged and skipped without stopping the rest of the batch.
                if(backStack.isEmpty()) {
                    Log.w("StateMachine", "State Machine - No Pushed state to Pop");
                    continue;
                }
                // Only the active state may be popped. The state entered next is the top of the
                // back stack.
                if(newState != currentState) {
                    Log.w("StateMachine", "State Machine - Attempt to Pop state that is not the active state");
                    continue;
                }
                newState = backStack.pop();
            }

            transitionReady = false;
            switch (transitionType) {
                case Pop:
                case Replace:
                    // currentState is null only on the first transition from start, which has
                    // nothing to exit.
                    if(currentState != null) {

                        runCallback(getConfig(currentState).exitCallback, this::dispatchExit);
                    }
                    break;
                case Push:
                    // Push keeps the old state without running its exit callback. A later Pop
                    // returns to it through the pop callback, not the enter callback.
                    backStack.push(currentState);
                    runCallback(getConfig(currentState).pushCallback, this::dispatchPushed);
                    break;
            }
            transitionReady = true;

            currentState = newState;

            switch (transitionType) {
                case Replace:
                case Push:
                    runCallback(getConfig(currentState).enterCallback, this::dispatchEnter);
                    break;
                case Pop:
                    runCallback(getConfig(currentState).popCallback, this::dispatchPopped);
                    break;
            }
        }
        // The timeout is measured from the end of the batch, not from each step.
        stateEnteredTime = System.currentTimeMillis();
        processing = false;
        notifyAndScheduleTimeout(previousState);
    }

    public void handleEvent(StateEvent event) {
        handleEventWithData(event, null);
    }

    public void handleEventWithData(StateEvent event, Bundle bundle) {
        checkStarted();

        if(lifecycleState != State.RUNNING) {
            return;
        }

        StateConfig config = getConfig(currentState);

        // Order of precedence: a matching transition, then an event handler, then the config's
        // default callback, and only then the state's own handleEvent, whose return value is
        // ignored.
        StateConfig.Transition rule = config.findTransition(event);
        if (rule != null) {
            transitionTo(rule.target);
            return;
        }

        StateConfig.EventHandler eventHandler = config.findEventHandler(event);
        if (eventHandler != null) {
            if(eventHandler.callback != null) {
                eventHandler.callback.run();
            } else {
                eventHandler.consumer.accept(event, bundle);
            }
            return;
        }

        if(config.defaultCallback != null) {
            config.defaultCallback.accept(event, bundle);
            return;
        }

        currentState.handleEvent(this, event, bundle);
    }

    public void pushState( StateCallbacks state) {
        checkStarted();

        if (lifecycleState != State.RUNNING) {
            Log.e("StateMachine", "pushState: Cannot attempt to transition unless State Machine is RUNNING");
            return;
        }

        if (!transitionReady) {
            throw new IllegalStateException("State Machine - already in transition");
        }

        if (currentState == null) {
            throw new IllegalStateException("State Machine - No active state to Push from");
        }

        // For example, from A, pushState(B) pushes A, runs A's push callback, makes B current and
        // runs B's enter callback.
        pendingTransitions.add(new Pair<>(state, TransitionType.Push));
        processQueue();
    }

    /**
     * Replaces the stack with the given list in order, so the last element becomes the top.
     * currentState is left unchanged.
     */
    public void restoreBackStack(ArrayList<StateCallbacks> restoredBackStack) {
        backStack.clear();
        backStack.addAll(restoredBackStack);
    }

    public void start(Lifecycle lifecycle, StateCallbacks startingState) {
        if(lifecycleState != State.NOT_STARTED) {
            throw new IllegalStateException("StateMachine already started");
        }

        // Runs before the machine is RUNNING and before the first transition, so getConfig already
        // holds any rules the configurator set.
        if(configurator != null) {
            configurator.accept(this);
            configurator = null;
        }
        lifecycleState = State.RUNNING;
        transitionTo(startingState);
        // Added after the first transition. An androidx Lifecycle replays events up to its current
        // state to a new observer, so onStart and onResume may follow at once.
        lifecycle.addObserver(this);
    }

    public void terminate() {
        if(lifecycleState == State.TERMINATED) {
            return;
        }
        if(lifecycleState == State.RUNNING) {
            // Calls the state's onExitState directly, bypassing any configured exit callback.
            // Timeouts still posted are later ignored by onTimeoutElapsed because the state is
            // TERMINATED.
            currentState.onExitState(this);
        }
        currentState = null;
        lifecycleState = State.TERMINATED;
        configs.clear();
        pendingTransitions.clear();
        backStack.clear();
    }
    public void transitionTo( StateCallbacks state) {
        checkStarted();

        if (lifecycleState != State.RUNNING) {
            Log.e("StateMachine", "transitionTo: Cannot attempt to transition unless State Machine is RUNNING");
            return;
        }

        if (!transitionReady) {
            throw new IllegalStateException("State Machine - already in transition");
        }

        pendingTransitions.add(new Pair<>(state, TransitionType.Replace));
        processQueue();
    }

    public StateCallbacks getCurrentState() {
        return currentState;
    }

    /**
     * Creates an empty config on first use, so this never returns null. States are matched by
     * name, not by identity.
     */
    public StateConfig getConfig(StateCallbacks state) {
        return configs.computeIfAbsent(state.getName(), k -> new StateConfig(state));
    }

    /**
     * Returns the live stack, so the caller's changes affect later pops.
     */
    public Stack<StateCallbacks> getBackStack() {
        return backStack;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        checkStarted();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Stop receiving lifecycle events
        owner.getLifecycle().removeObserver(this);
        // terminate returns at once when already TERMINATED, so a second destroy does nothing
        // more.
        terminate();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        checkStarted();
        // Cleared before the callback, so notifyAndScheduleTimeout only cancels the pending
        // timeout and posts none while paused.
        resumed = false;
        if(lifecycleState == State.RUNNING) {
            // A transition requested by the pause callback is queued rather than run inside it,
            // then drained just below.
            processing = true;
            runCallback(getConfig(currentState).pauseCallback, this::dispatchPause);
            processing = false;

            if(pendingTransitions.isEmpty()) {
                notifyAndScheduleTimeout(currentState);
            } else {
                processQueue();
            }
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        checkStarted();
        // stateEnteredTime is not reset here, so paused time still counts. For example, a 5000 ms
        // timeout with 3000 ms elapsed before a 10 s pause fires 10 ms after resume.
        resumed = true;
        if(lifecycleState == State.RUNNING) {
            processing = true;
            runCallback(getConfig(currentState).resumeCallback, this::dispatchResume);
            processing = false;

            if (pendingTransitions.isEmpty()) {
                notifyAndScheduleTimeout(currentState);
            } else {
                processQueue();
            }

        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        checkStarted();
        if(lifecycleState == State.RUNNING) {
            // onStart and onStop go straight to the state, because StateConfig has no callbacks
            // for them.
            currentState.onStart(this);
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        checkStarted();
        if(lifecycleState == State.RUNNING) {
            currentState.onStop(this);
        }
    }

    public void popCurrentState() {
        checkStarted();
        // After terminate, currentState is null, so this returns before reaching popState.
        if(currentState == null) {
            return;
        }
        popState(currentState);
    }

    public void popState( StateCallbacks state){
        checkStarted();

        if (lifecycleState != State.RUNNING) {
            Log.e("StateMachine", "pushState: Cannot attempt to transition unless State Machine is RUNNING");
            return;
        }

        if (!transitionReady) {
            throw new IllegalStateException("State Machine - already in transition");
        }
        pendingTransitions.add(new Pair<>(state, TransitionType.Pop));
        processQueue();
    }

    /**
     * Private; instances come from Builder.
     */
    private StateMachine(Consumer<StateMachine> configurator, StateChangeListener listener) {
        this.configurator = configurator;
        this.listener = listener;

    }

    public static class Builder {
        private Consumer<StateMachine> configurator = null;
        private StateChangeListener listener = null;

        public StateMachine build() {
            // A missing configurator only logs a warning. States then run with empty configs and
            // their own hooks.
            if(configurator == null) {
                Log.w("StateMachine", "State Machine Configuration not set");
            }
            return new StateMachine(configurator, listener);
        }

        public Builder setConfigurator(Consumer<StateMachine> configurator) {
            this.configurator = configurator;
            return this;
        }

        public Builder setListener(StateChangeListener listener) {
            this.listener = listener;
            return this;
        }
    }

}
