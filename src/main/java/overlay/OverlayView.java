package overlay;

import android.widget.FrameLayout;

import com.syvorio.jigsawgenius.SnackBar;

/**
 * A frame that messages can be shown over, registered with OverlayManager while its screen is in
 * the foreground. Messages shown through it stay for the duration set here, when one is set.
 */
public final class OverlayView {

    private final FrameLayout frame;
    /** 0 keeps SnackBar's own duration. */
    private long durationMillis = 0;
    /** The SnackBar shown here that holds the shared message container, if any. */
    private SnackBar owner = null;

    public OverlayView(FrameLayout frame) {
        this.frame = frame;
    }

    public FrameLayout getFrame() {
        return frame;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /**
     * Shows the SnackBar, which was created over this frame. The first one shown while no other
     * is up builds the shared container here.
     */
    public void show(SnackBar snackBar) {
        // Only a positive duration is applied. 0 or a negative value leaves SnackBar's own
        // duration.
        if (durationMillis > 0) snackBar.setDuration(durationMillis);
        snackBar.show();
        // This view becomes the owner only if show made this bar the current one. If another bar
        // was already up, owner keeps its old value.
        if (SnackBar.current == snackBar) owner = snackBar;
    }

    /**
     * Takes the messages down when their container was built over this frame, so none outlives
     * the screen's pause.
     */
    public void destroy() {
        // Dismisses only while its own bar still holds the container. A container a later bar now
        // holds is left alone.
        if (owner != null && SnackBar.current == owner) SnackBar.dismissAll();
        owner = null;
    }
}
