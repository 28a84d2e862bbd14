/*
 * Tracks one current State and the time it was entered, and reports each transition to an optional
 * listener as (previous, next). isIn and isInWhen first ask the current state whether it is still
 * valid for its entry time. If it is not, the machine moves to that state's nextState, so
 * time-based transitions happen on query rather than on a timer.
 */
package app.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Simple State Machine core class.
 */
public class StateMachine {

    /**
     * The elapsed-realtime clock is monotonic, so a wall-clock change cannot alter how long a
     * state appears to have lasted.
     */
    private long enteredAt = SystemClock.elapsedRealtime();
    private State current;
    private final Stack history = new Stack();
    private final BiConsumer<State, State> listener;
    private boolean debug = false;
    private String tag = "";

    public StateMachine(State initial, BiConsumer<State, State> listener) {
        this.listener = listener;
        // The listener receives the initial state with a null previous state.
        if(listener!=null) listener.accept(null, initial);
        this.current = initial;
    }

    private String logPrefix() {
        return tag.isEmpty() ? tag : tag + ":";
    }

    private void validate() {
        if(!current.isValid(enteredAt)) {
            if (debug) Log.d("SimpleFSM", logPrefix()+"validate: - "+current + " invalid");
            // Only one step is taken per query. moveTo resets the entry time, so if the next state
            // is also invalid, that is caught on a later query. nextState must return a State, or
            // the cast throws.
            moveTo((State) current.nextState());
        }
    }

    public boolean isIn(State state) {
        validate();
        return this.current == state;
    }

    public boolean isInWhen(State state, BooleanSupplier condition) {
        validate();
        return this.current == state && condition.getAsBoolean();
    }

    public void moveTo(State state) {
        if(debug) Log.d("SimpleFSM", logPrefix() +"moveTo: - "+state + " from " + this.current);
        State previous = this.current;
        this.current = state;
        enteredAt = SystemClock.elapsedRealtime();
        BiConsumer<State, State> callback = this.listener;
        if (callback != null) {
            callback.accept(previous, this.current);
        }
    }

    public void configure(boolean debug, String tag) {
        this.debug = debug;
        this.tag = tag;
    }

    /** Defines a State */
    public static interface State {
        public boolean isValid(long enteredAt);
        public Object nextState();
    }

}
