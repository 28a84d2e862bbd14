/*
 * Called after each transition batch, pause or resume, with the resumed flag at that moment.
 */
package statemachine;

public interface StateChangeListener {
    void onStateChanged(StateCallbacks previousState, StateCallbacks currentState, boolean isResumed);
}
