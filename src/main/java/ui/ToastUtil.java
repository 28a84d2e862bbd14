package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.SnackBar;

import app.util.TaskRunner;
import overlay.OverlayManager;
import overlay.OverlayView;

/**
 * Shows short messages and download progress as SnackBars over the overlay of the screen in the
 * foreground. Callable from any thread; with no screen in the foreground the message is dropped.
 */
public final class ToastUtil {

    public enum Level { INFO, WARNING, ERROR }

    /**
     * Bound to the main looper, so the OverlayManager lookups run on the main thread it requires.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    public static void show(Context context, int resId, Level level) {
        // The string is resolved on the caller's thread, before the post.
        showText(context, context.getString(resId), level);
    }

    public static void showText(Context context, CharSequence text, Level level) {
        TaskRunner.runOnHandler(handler, () -> {
            OverlayView overlay = OverlayManager.getOverlay(OverlayManager.OverlayType.USER_INFO);
            // With no USER_INFO overlay attached, the message is dropped and not queued.
            if (overlay == null) return;
            overlay.show(SnackBar.createInfo(overlay.getFrame(), text, level));
        });
    }

    /**
     * Shows the progress bar for the key, or moves the one already shown; fraction 0.5 is 50%.
     */
    public static void showProgress(Context context, String key, float fraction) {
        // Built on the caller's thread, with the key as the format argument.
        String msg = context.getString(R.string.msg_downloading, key);
        TaskRunner.runOnHandler(handler, () -> {
            // The bar for an existing key is reused, so repeated calls move one bar instead of
            // stacking new ones. This works even after the PROGRESS overlay is gone.
            SnackBar snackBar = SnackBar.findByKey(key);
            if (snackBar == null) {
                OverlayView overlay = OverlayManager.getOverlay(OverlayManager.OverlayType.PROGRESS);
                if (overlay == null) return;
                snackBar = SnackBar.createProgress(overlay.getFrame(), key, msg);
                overlay.show(snackBar);
            }
            // Set after show, so a new bar starts at the given fraction.
            snackBar.setProgress(fraction);
        });
    }
}
