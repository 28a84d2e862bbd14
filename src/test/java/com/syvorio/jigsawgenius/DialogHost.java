package com.syvorio.jigsawgenius;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** An activity that hosts a dialog and records what the dialog reports to it. */
public class DialogHost extends AppCompatActivity implements BaseDialogFragment.DialogListener {
    /**
     * Stays -1 until the dialog reports an action.
     */
    int requestCode = -1;
    Bundle result;

    @Override
    public void onDialogAction(int requestCode, Bundle result) {
        this.requestCode = requestCode;
        this.result = result;
    }

    /**
     * A cancel is not recorded, so requestCode stays -1.
     */
    @Override
    public void onDialogCancelled(int requestCode) {
    }
}
