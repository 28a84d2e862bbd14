package com.syvorio.jigsawgenius.state_machine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.function.Consumer;

/**
 * Forwards lifecycle callbacks and input to the current State only while RUNNING: a pause
 * suspends it and a resume restarts it. Posted work runs on the main thread.
 */
public class StateMachine implements DefaultLifecycleObserver {

    /**
     * One state of the machine. Every hook does nothing unless overridden.
     */
    public abstract static class State {
        public void onEnter(StateMachine machine) {
        }

        public void onExit(StateMachine machine) {
        }

        public void onClick(StateMachine machine, View view) {
        }

        public void onSuspend(StateMachine machine) {
        }

        public void onRestart(StateMachine machine) {
        }
    }

    public static class Builder {
        private Consumer<StateMachine> listener;

        /**
         * Told after each state has been entered.
         */
        public Builder listener(Consumer<StateMachine> listener) {
            this.listener = listener;
            return this;
        }

        public StateMachine build() {
            return new StateMachine(listener);
        }
    }

    private State listener;
    // The state whose onEnter ran last: the one owed the next onExit.
    private State entered;
    private Consumer<StateMachine> changeListener;
    private RunState state = RunState.NOT_STARTED;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inTransition = false;


    public void dispatchClick(View v) {
        if (state == RunState.RUNNING) {
            this.listener.onClick(this, v);
        }
    }

    /**
     * Observes the lifecycle and runs at once, entering initialState on the next Looper cycle.
     */
    public void start(@NonNull Lifecycle lifecycle, @NonNull State initialState) {
        this.listener = initialState;
        lifecycle.addObserver(this);
        // Registering with a resumed Lifecycle has already started the machine in onResume.
        if (state == RunState.NOT_STARTED) {
            state = RunState.RUNNING;
            handler.post(this::enterState);
        }
    }

    /**
     * Transitions to the provided {@link State} on the next Looper cycle. This method can
     * only be called when the {@link StateMachine} is RUNNING.
     * @param nextState will receive the {@link StateMachine}'s lifecycle methods and perform any
     *                  actions from here until the next transition.
     */
    public void transitionTo(State nextState) {
        if (state != RunState.RUNNING) {
            Log.e("StateMachine", "transitionTo: Cannot attempt to transition unless State Machine is RUNNING");
            return;
        }

        // This flag is set only while the outgoing state's onExit runs, so calling transitionTo
        // from inside onExit throws.
        if (inTransition) {
            throw new IllegalStateException("Already in transition");
        }

        // Clear any queued transitions in favour of the new one; the state last entered (not a
        // cancelled target that was never entered) gets the onExit.
        handler.removeCallbacksAndMessages(null);

        // The listener is swapped immediately, so callbacks and input that arrive before the
        // posted transition runs already reach nextState, ahead of its onEnter.
        listener = nextState;
        handler.post(() -> performTransition(nextState));
    }

    private void enterState() {
        enter(this.listener);
    }

    private void enter(State nextState) {
        entered = nextState;
        nextState.onEnter(this);
        if (changeListener != null) {
            changeListener.accept(this);
        }
    }

    private void performTransition(State nextState) {
        if (state != RunState.RUNNING) return;
        inTransition = true;
        if (entered != null) {
            entered.onExit(this);
        }
        // The flag is cleared before onEnter, so the entered state may call transitionTo itself.
        inTransition = false;
        enter(nextState);
    }

    /**
     * Completely tears down this {@link StateMachine} and it's current {@link State} if
     * there is one.
     */
    public void stop() {
        if (state == RunState.TERMINATED) return;

        // Drops a pending onEnter or transition so that none runs after termination.
        handler.removeCallbacksAndMessages(null);

        if (state == RunState.RUNNING && entered != null) {
            entered.onExit(this);
        }

        state = RunState.TERMINATED;
        listener = null;
        entered = null;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        stop();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (state == RunState.RUNNING)
            this.listener.onSuspend(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Without start(), the first resume starts the machine and posts onEnter; later resumes
        // restart the current state.
        if (state == RunState.NOT_STARTED) {
            state = RunState.RUNNING;
            handler.post(this::enterState);
        } else if (state == RunState.RUNNING) {
            this.listener.onRestart(this);
        }
    }

    private StateMachine(Consumer<StateMachine> changeListener) {
        this.changeListener = changeListener;
    }

    public StateMachine(@NonNull Lifecycle lifecycle, @NonNull State initialState) {
        // Set before addObserver, because registering with an already-started Lifecycle dispatches
        // the catch-up events straight away, onResume included.
        this.listener = initialState;
        lifecycle.addObserver(this);
    }

    private enum RunState {
        NOT_STARTED,
        RUNNING,
        TERMINATED
    }

}
