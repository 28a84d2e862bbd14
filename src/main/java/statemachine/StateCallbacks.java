/*
 * Hooks that a StateMachine state implements. getName is the only required method; every other
 * hook does nothing by default, and handleEvent returns false. StateMachine calls a hook only when
 * the state's StateConfig holds no callback that replaces it.
 */
package statemachine;

import android.os.Bundle;
import android.view.View;

public interface StateCallbacks {

    /**
     * StateMachine keys configs by this name, so two states that return the same name share one
     * StateConfig.
     */
    String getName();

    default boolean handleEvent(StateMachine stateMachine, StateEvent event, Bundle bundle) { return false; }
    default void onEnterState(StateMachine stateMachine) {}
    default void onExitState(StateMachine stateMachine) { }

    default void onPushed(StateMachine stateMachine){}
    default void onPopped(StateMachine stateMachine){}

    default void onPaused(StateMachine stateMachine){}
    default void onResumed(StateMachine stateMachine){}

    default void onStart(StateMachine stateMachine){}
    default void onStop(StateMachine stateMachine){}

    default void onViewAttached(StateMachine stateMachine, View view) {}
    default void onTimeout(StateMachine stateMachine) {}
}
