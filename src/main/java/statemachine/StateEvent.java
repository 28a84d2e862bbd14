package statemachine;

/**
 * Marks the events a {@link StateMachine} handles; an enum of the caller's implements it.
 */
public interface StateEvent {
}
