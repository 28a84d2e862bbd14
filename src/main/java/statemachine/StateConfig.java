/*
 * Holds the per-state rules that StateMachine consults: ordered transitions with optional guards,
 * ordered event handlers, lifecycle callbacks that replace the state's own hooks, and a timeout.
 * The setters return this, so calls can be chained. Both lookups scan in insertion order and
 * return the first match, so a rule added earlier shadows a later one for the same event.
 */
package statemachine;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public class StateConfig {
    static class Transition {

        /**
         * Shared guard for unguarded transitions, so findTransition can call guard without a null
         * check.
         */
        private static final BooleanSupplier ALWAYS_TRUE = () -> true;

        final StateEvent event;
        final StateCallbacks target;
        /**
         * Evaluated at lookup time. A false result makes findTransition skip this rule and keep
         * scanning. For example, with two rules for one event, if the first guard is false the
         * second rule fires.
         */
        final BooleanSupplier guard;

        public Transition(StateEvent event,  StateCallbacks target, BooleanSupplier guard) {
            this.event = event;
            this.target = target;
            this.guard = guard;
        }

        public Transition(StateEvent event,  StateCallbacks target) {
            this(event, target, ALWAYS_TRUE);
        }
    }

    /**
     * Exactly one of consumer and callback is non-null, depending on which constructor ran.
     * StateMachine runs callback when it is present and otherwise passes the event and bundle to
     * consumer.
     */
    static class EventHandler {
        final StateEvent event;
        final BiConsumer<StateEvent, Bundle> consumer;
        final StateAction callback;

        EventHandler(StateEvent event, BiConsumer<StateEvent, Bundle> consumer) {
            this.event = event;
            this.consumer = consumer;
            this.callback = null;
        }

        EventHandler(StateEvent event, StateAction callback) {
            this.event = event;
            this.consumer = null;
            this.callback = callback;
        }
    }

    private final List< Transition> transitions = new ArrayList<>();
    private final List<EventHandler> eventHandlers = new ArrayList<>();

    final StateCallbacks state;
    /**
     * When non-null, each of these runs in place of the matching StateCallbacks hook. When null,
     * the state's own hook runs.
     */
    StateAction enterCallback = null;
    StateAction exitCallback = null;
    StateAction pauseCallback = null;
    StateAction resumeCallback = null;
    StateAction pushCallback = null;

    StateAction popCallback = null;
    StateAction timeoutCallback = null;

    /**
     * StateMachine uses this only when no transition or event handler matches. When it runs, the
     * state's own handleEvent is not called.
     */
    BiConsumer<StateEvent, Bundle> defaultCallback = null;

    /**
     * Measured in milliseconds from when the state was entered. A value of 0 or less means no
     * timeout is scheduled.
     */
    long timeout = 0;

    StateConfig(StateCallbacks state) {
        this.state = state;
    }

    private void addRule( Transition rule) {
        transitions.add(rule);
    }

    public StateConfig addGuardedTransition(StateEvent event, StateCallbacks toState,  BooleanSupplier guard) {
        addRule(new Transition(event, toState, guard));
        return this;
    }


    public StateConfig addEventCallback(StateEvent event, StateAction eventHandler) {
        eventHandlers.add(new EventHandler(event, eventHandler));
        return this;
    }

    public StateConfig addEventConsumer(StateEvent event, BiConsumer<StateEvent, Bundle> eventConsumer) {
        eventHandlers.add(new EventHandler(event, eventConsumer));
        return this;
    }

    public StateConfig addTransition(StateEvent event,  StateCallbacks toState) {
        addRule(new Transition(event, toState));
        return this;
    }

    /**
     * Returns the first handler added for the event, or null. Later handlers for the same event
     * are never reached.
     */
    EventHandler findEventHandler(StateEvent event) {
        for(EventHandler eventHandler : eventHandlers) {
            if(eventHandler.event.equals(event)) {
                return eventHandler;
            }
        }
        return null;
    }

    Transition findTransition(StateEvent event) {
        for(Transition transition : transitions) {
            // The event must be equal and the guard must return true. The guard runs again for
            // each matching rule on every lookup.
            if(transition.event.equals(event) && transition.guard.getAsBoolean()) {
                return transition;
            }
        }
        return null;
    }

    public StateConfig setEnterCallback(StateAction enterCallback) {
        this.enterCallback = enterCallback;
        return this;
    }
    public StateConfig setExitCallback(StateAction exitCallback){
        this.exitCallback = exitCallback;
        return this;
    }

    public StateConfig setPauseCallback(StateAction pauseCallback){
        this.pauseCallback = pauseCallback;
        return this;
    }

    public StateConfig setResumeCallback(StateAction resumeCallback){
        this.resumeCallback = resumeCallback;
        return this;
    }
    public StateConfig setTimeoutCallback(StateAction timeoutCallback){
        this.timeoutCallback = timeoutCallback;
        return this;
    }
    public StateConfig setTimeout(long timeout){
        this.timeout = timeout;
        return this;
    }
}
