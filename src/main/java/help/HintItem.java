package help;

import android.view.View;

import app.util.AnchorPosition;

/**
 * Hint item to be displayed on an anchor with specified placement and scale.
 */
public final class HintItem {

    final AnchorPosition placement;
    final float scale;
    final CharSequence text;
    int textResId;
    private View anchor;
    /**
     * Extra milliseconds to wait after this hint is dismissed before the next one is shown.
     */
    long delay = 0;

    /**
     * Constructs a HintItem.
     *
     * @param textResId Id of string to be displayed.
     * @param anchor    View where to draw attention to.
     * @param scale     Scale applied to the highlight.
     * @param placement Where on the screen the hint should be placed relative
     *                  to its anchor.
     */
    public HintItem(int textResId, View anchor, float scale,
                    AnchorPosition placement) {
        this.textResId = textResId;
        // The text is resolved once, at construction, through the anchor's resources, so anchor
        // must not be null here.
        this.text = anchor.getResources().getText(textResId);
        this.anchor = anchor;
        this.scale = scale;
        this.placement = placement;
    }

    public View getAnchor() {
        return anchor;
    }

    public int getTextResId() {
        return textResId;
    }

    /**
     * Changing the anchor does not reload the text, which stays as resolved from the first anchor.
     */
    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }
}
