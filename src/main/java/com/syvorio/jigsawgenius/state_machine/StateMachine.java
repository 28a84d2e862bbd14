package com.syvorio.jigsawgenius.state_machine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import state.StateListener;

/**
 * Forwards lifecycle callbacks and input to the current StateListener only while RUNNING. Posted
 * work runs on the main thread.
 */
public class StateMachine implements DefaultLifecycleObserver {

    private StateListener listener;
    private RunState state = RunState.NOT_STARTED;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean inTransition = false;


    public void handleInput(View v) {
        if (state == RunState.RUNNING) {
            this.listener.onInput(this, v);
        }
    }

    /**
     * Transitions to the provided {@link StateListener} on the next Looper cycle. This method can
     * only be called when the {@link StateMachine} is RUNNING.
     * @param nextState will receive the {@link StateMachine}'s lifecycle methods and perform any
     *                  actions from here until the next transition.
     */
    public void transitionTo(StateListener nextState) {
        if (state != RunState.RUNNING) {
            Log.e("StateMachine", "transitionTo: Cannot attempt to transition unless State Machine is RUNNING");
            return;
        }

        // This flag is set only while the outgoing state's onExit runs, so calling transitionTo
        // from inside onExit throws.
        if (inTransition) {
            throw new IllegalStateException("Already in transition");
        }

        // Clear any queued transitions in favour of the new one
        handler.removeCallbacksAndMessages(null);

        StateListener prevState = listener;
        // The listener is swapped immediately, so callbacks and input that arrive before the
        // posted transition runs already reach nextState, ahead of its onEnter.
        listener = nextState;
        handler.post(() -> performTransition(prevState, nextState));
    }

    private void enterState() {
        this.listener.onEnter(this);
    }

    private void performTransition(StateListener prevState, StateListener nextState) {
        if (state != RunState.RUNNING) return;
        inTransition = true;
        prevState.onExit(this);
        // The flag is cleared before onEnter, so the entered state may call transitionTo itself.
        inTransition = false;
        nextState.onEnter(this);
    }

    /**
     * Completely tears down this {@link StateMachine} and it's current {@link StateListener} if
     * there is one.
     */
    public void terminate() {
        if (state == RunState.TERMINATED) return;

        // Drops a pending onEnter or transition so that none runs after termination.
        handler.removeCallbacksAndMessages(null);

        if (state == RunState.RUNNING) {
            listener.onExit(this);
        }

        state = RunState.TERMINATED;
        listener = null;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        terminate();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (state == RunState.RUNNING)
            this.listener.onPause(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The first resume starts the machine and posts onEnter. The first onStart came while
        // NOT_STARTED, so it was not forwarded.
        if (state == RunState.NOT_STARTED) {
            state = RunState.RUNNING;
            handler.post(this::enterState);
        } else if (state == RunState.RUNNING) {
            this.listener.onResume(this);
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (state == RunState.RUNNING)
            this.listener.onStart(this);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (state == RunState.RUNNING)
            this.listener.onStop(this);
    }

    public StateMachine(@NonNull Lifecycle lifecycle, @NonNull StateListener initialState) {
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
