package com.syvorio.jigsawgenius;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import overlay.OverlayManager;
import overlay.OverlayView;
import app.util.WriteOnceHolder;

/**
 * Abstract base for the app's activities. It inflates the layout supplied by the subclass
 * edge-to-edge, pads the content by the system insets, applies the immersive preference and
 * attaches the progress and user-info overlays while the activity is resumed.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements Handler.Callback {

    /** Resumed (foreground) flag. */
    private boolean resumed = false;

    /** Flag saved and restored across recreation under "baseActivity". */
	private boolean isBaseActivity = false;

    // Helper to apply mirrored spacing
    private Insets mirrorInsets(Insets insets) {
        // The larger of the left and right insets is used on both sides so content stays
        // horizontally centred, e.g. left 0 and right 48 give 48 on each side.
        int safePadding = Math.max(insets.left, insets.right);
        return Insets.of(
                safePadding,
                insets.top,
                safePadding,
                insets.bottom
        );
    }

    /** Original left/top/right/bottom padding, captured on the first insets pass. */
    private final WriteOnceHolder leftPadder = new WriteOnceHolder();
    /**
     * Each holder keeps the first padding it sees, so repeated insets passes add insets to the
     * original padding instead of stacking on the padding set last time.
     */
    private final WriteOnceHolder topPadder = new WriteOnceHolder();
    private final WriteOnceHolder rightPadder = new WriteOnceHolder();
    private final WriteOnceHolder bottomPadder = new WriteOnceHolder();

    // Opt-in flag for mirrored horizontal insets. False by default.
    private boolean insetsAdjusted;

    // SharedPreference access and associated state
    public SharedPreferences prefs;
    public ConsentManager consentManager;

    private Handler m_handler;

    /** Returns the layout resource id inflated as the activity's content view. */
    protected abstract int getLayoutResId();

    @Override
	public void finish()
	{
        super.finish();
	}

    /** Consumes every message. */
    public boolean handleMessage(Message message)
    {
        int what = message.what;

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the window background
        Window window = this.getWindow();
        int bcol = R.color.XbackgroundTheme;
        window.setBackgroundDrawableResource(bcol);

        // Inflate the content layout
        final int layoutId = getLayoutResId();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent so the layout is handed whole to setContentView below.
        View contentView = inflater.inflate(layoutId, null, false);

        // Then explicitly set the view
        setContentView(contentView);

        // Configure Edge-to-Edge behavior
        WindowCompat.setDecorFitsSystemWindows(window, false); // Enable edge-to-edge

        // Apply the insets to the inner container when there is one
        View container = contentView.findViewById(R.id.baseContainer);
        if (container instanceof ViewGroup) {
            // Insets go to the inner container when present so the window background still draws
            // behind the system bars.
            ViewCompat.setOnApplyWindowInsetsListener((ViewGroup) container, this::onApplyInsets);
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, this::onApplyInsets);
        }

        // Check restore state
        restoreState(savedInstanceState);

        // Load parameters
        m_handler = new Handler(this);
        // prefs must be set before applyImmersiveMode and before any insets pass, which both read
        // it.
        prefs = PreferenceDefaults.getPreferences(this);
        consentManager = ConsentManager.getInstance(this);

        // Also reapplied on every focus gain, since the bars can reappear after dialogs or other
        // windows.
        applyImmersiveMode();
    }

    protected void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    protected void onPause()
	{
		// Indicate immediately not resumed
		resumed = false;

		// Dismiss any visible help bubble
		OverlayHelpBubble.dismissCurrent();

		// Make sure no messages are delivered
		m_handler.removeCallbacksAndMessages(null);

		// Clean up
		OverlayManager.detach(this, overlay);

        // Clean up
        if (overlay != null) {
            // The overlay is destroyed and rebuilt each resume, so one overlay never outlives a
            // pause.
            overlay.destroy();
            overlay = null;
        }

		// Now run the superclass method
		super.onPause();
	}

    @Override
    protected void onPostResume()
	{
		super.onPostResume();
	}

    @Override
    protected void onRestart()
	{
		super.onRestart();
	}

    private OverlayView overlay = null;

    @Override
    protected void onResume()
	{
        super.onResume();

        // Set resumed
        resumed = true;
        // Attaching both overlay types to one view means detaching that view in onPause removes
        // both.
        overlay = new OverlayView((FrameLayout) findViewById(android.R.id.content));
        OverlayManager.attach(this, overlay, OverlayManager.OverlayType.PROGRESS);
        OverlayManager.attach(this, overlay, OverlayManager.OverlayType.USER_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
	{
		// Save the info
	    outState.putBoolean("baseActivity", isBaseActivity);

		// standard behaviour
		super.onSaveInstanceState(outState);
	}

    void setBaseActivity(boolean isBase) {
        isBaseActivity = isBase;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Retrieve the bundle
        isBaseActivity = savedInstanceState.getBoolean("baseActivity", isBaseActivity);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

	@Override
    public void startActivity(Intent starter)
	{
		super.startActivity(starter);
	}

	@Override
    public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
	}

    /**
     * Hook for subclasses. Default: false.
     */

    public boolean isAdFree() {
        return false;
    }

    /**
     * Hook for subclasses. Default: does nothing and returns {@code false}.
     */

    public boolean onImagePicked(final ThemePack inputPack, final int selectedWidth, final Bitmap bitmap, final String filePath, final String fileName) {
        return false;
    }

    /**
     * Reapplies the immersive mode when the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveMode();
    }

    protected void applyImmersiveMode() {
        // Get the window directly from the activity
        Window window = getWindow();
        if (window == null) return;

        // Read active state from preferences
        boolean isActive = prefs.getBoolean("pImmersive", true);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        // The default for "pImmersive" is true, so a fresh install starts with bars hidden.
        if (isActive) {
            // Set the behavior once
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            // Hide the bars
            controller.hide(
                    WindowInsetsCompat.Type.systemBars()
            );
        } else {
            // Show the bars when not in immersive mode
            controller.show(
                    WindowInsetsCompat.Type.systemBars()
            );
        }
    }

    /**
     * True while the activity is in the resumed state.
     */
    boolean isActivityResumed() {
        return resumed;
    }

    // Pads the view by the system insets on top of its original padding
    protected WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {

        // 1) Read system-bar opinion
        boolean immersive = prefs.getBoolean("pImmersive", true);

        // In immersive mode only the first inset type is padded for; otherwise the hidden-bar type
        // is added so content is not drawn under visible bars.
        int typesToInclude =
                immersive
                        ? WindowInsetsCompat.Type.displayCutout()
                        : WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars();

        // 2) Read measured insets
        Insets measured = insets.getInsets(typesToInclude);

        // 3) Optionally mirror horizontal insets (opt-in; default OFF)
        Insets baseInsets = measured;
        if (insetsAdjusted) {
            baseInsets = mirrorInsets(measured);
        }

        // 4) Persist-per-instance padders
        v.setPadding(
                (int) leftPadder.getOrSet(v.getPaddingLeft()) + baseInsets.left,
                (int) topPadder.getOrSet(v.getPaddingTop()) + baseInsets.top,
                (int) rightPadder.getOrSet(v.getPaddingRight()) + baseInsets.right,
                (int) bottomPadder.getOrSet(v.getPaddingBottom()) + baseInsets.bottom
        );

        // Returning the consumed constant stops child views from receiving these insets again.
        return WindowInsetsCompat.CONSUMED; // consume
    }

    public void setInsetsAdjusted(boolean mirror) {
        this.insetsAdjusted = mirror;
    }
}
