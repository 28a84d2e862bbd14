/*
 * Moves the dialog's state machine on when the opening layout transition ends; only the end
 * callback does anything.
 */
package com.syvorio.jigsawgenius;

import android.transition.Transition;

import androidx.annotation.NonNull;

import com.syvorio.jigsawgenius.state_machine.StateMachine;

class TransitionEndListener implements Transition.TransitionListener {
    final StateMachine machine;
    final PuzzleEndDialog dialog;

    TransitionEndListener(@NonNull PuzzleEndDialog dialog, @NonNull StateMachine machine) {
        this.dialog = dialog;
        this.machine = machine;
    }

    @Override
    public void onTransitionStart(Transition transition) { }

    @Override
    public void onTransitionEnd(Transition transition) {
        // The reward manager may start loading before RewardAdsState runs its ad request; the
        // inner state is built with dialog.new because it needs the enclosing dialog.
        dialog.maybeShowRewardAd();
        machine.transitionTo(dialog.new RewardAdsState());
    }

    @Override
    public void onTransitionCancel(Transition transition) { }

    @Override
    public void onTransitionPause(Transition transition) { }

    @Override
    public void onTransitionResume(Transition transition) { }}
