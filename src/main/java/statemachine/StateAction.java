package statemachine;

/**
 * A callback that a state runs on enter, exit, pause, resume, timeout or an event.
 */
public interface StateAction {
    /**
     * Takes no arguments, so an action gets whatever it needs by capture.
     */
    void run();
}
