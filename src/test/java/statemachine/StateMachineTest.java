/*
 * Drives StateMachine with callbacks that log by name and a lifecycle registry built by hand. One
 * test checks that a guarded transition fires only once its guard turns true. The other checks
 * that pushing a state calls onPushed on the state below and that popping calls onPopped, with no
 * exit or re-entry of the state underneath.
 */
package statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    enum Event implements StateEvent { GO, MENU }

    private final List<String> log = new ArrayList<>();
    private LifecycleRegistry lifecycle;

    /**
     * Each hook appends its kind and the state's name to log, so a test can compare the exact
     * order of callbacks.
     */
    private class Named implements StateCallbacks {
        final String name;
        Named(String name) { this.name = name; }
        @Override public String getName() { return name; }
        @Override public void onEnterState(StateMachine sm) { log.add("enter " + name); }
        @Override public void onExitState(StateMachine sm) { log.add("exit " + name); }
        @Override public void onPushed(StateMachine sm) { log.add("pushed " + name); }
        @Override public void onPopped(StateMachine sm) { log.add("popped " + name); }
    }

    private final Named play = new Named("play");
    private final Named done = new Named("done");
    private final Named menu = new Named("menu");
    /**
     * Read by the guard on play's GO transition; it stays false until a test sets it.
     */
    private boolean finished;

    @Before
    public void setUp() {
        // getLifecycle reads the field when it is called, so it returns the registry assigned on
        // the next line.
        LifecycleOwner owner = new LifecycleOwner() {
            @NonNull @Override public Lifecycle getLifecycle() { return lifecycle; }
        };
        lifecycle = new LifecycleRegistry(owner);
    }

    private StateMachine started() {
        StateMachine sm = new StateMachine.Builder().setConfigurator(m -> {
            m.getConfig(play).addGuardedTransition(Event.GO, done, () -> finished);
            m.getConfig(play).addTransition(Event.MENU, menu);
        }).build();
        sm.start(lifecycle, play); // as an activity does in onCreate
        // Moves the registry to RESUMED before any test sends an event or pushes a state.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        return sm;
    }

    @Test
    public void guardedTransitionWaitsForItsGuard() {
        StateMachine sm = started();
        // With finished still false the guard blocks GO: play stays current and nothing new is
        // logged.
        sm.handleEvent(Event.GO);
        assertSame(play, sm.getCurrentState());
        finished = true;
        // Now the guard passes: play exits and done enters, which gives the three log entries
        // checked below.
        sm.handleEvent(Event.GO);
        assertSame(done, sm.getCurrentState());
        assertEquals(List.of("enter play", "exit play", "enter done"), log);
    }

    @Test
    public void pushedStateIsPoppedBackWithoutReenteringTheOneBelow() {
        StateMachine sm = started();
        sm.pushState(menu);
        assertSame(menu, sm.getCurrentState());
        // The back stack holds play, under menu.
        assertEquals(1, sm.getBackStack().size());
        // Popping play while menu is current leaves menu current and logs nothing.
        sm.popState(play);
        assertSame(menu, sm.getCurrentState());
        // Exits menu and calls play's onPopped without calling its onEnterState, which leaves the
        // back stack empty.
        sm.popCurrentState();
        assertSame(play, sm.getCurrentState());
        assertEquals(0, sm.getBackStack().size());
        assertEquals(List.of("enter play", "pushed play", "enter menu", "exit menu", "popped play"), log);
    }
}
