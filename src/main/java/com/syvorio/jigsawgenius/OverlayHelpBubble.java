/*
 * Shows a help menu in a bubble next to an anchor view, on a full-screen overlay added to the
 * anchor's root frame, and allows only one bubble at a time through the static current. show
 * builds the overlay and posts showMenu, which inflates the enabled items, picks a gravity and
 * margins from the anchor's bounds and the chosen placement, then slides and fades the menu in.
 * Tapping the overlay hides the bubble, tapping a MORE item steps through the item levels, and
 * tapping any other item hides the bubble and reports it to the Callback. The dismissed flag stops
 * a second hide or click once the bubble is closing.
 */
package com.syvorio.jigsawgenius;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AnchorPosition;
import app.util.ViewGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

public final class OverlayHelpBubble implements View.OnClickListener {

    /**
     * Inner padding handed to the callout background.
     */
    private static final Rect    bubblePadding = new Rect(16, 16, 16, 16);
    private static final Interpolator showInterpolator = new DecelerateInterpolator();
    private static final Interpolator hideInterpolator = new DecelerateInterpolator();

    /**
     * enabled can be changed by the Callback in onItemsUpdated, which runs before show counts
     * enabled items.
     */
    public static class MenuItem {

        final ItemType type;
        final int      titleRes;
        final int      iconRes;
                boolean enabled      = true;

        MenuItem(ItemType type, int titleRes, int iconRes) {
            this.type     = type;
            this.titleRes = titleRes;
            this.iconRes  = iconRes;
        }

        static int countEnabled(ArrayList<MenuItem> items) {
            var number = 0;
            for   (var i : items) {
                if (i.enabled) {
                    number++;
                }
            }
            return number;
        }

        /**
         * FIXED and MORE items are shown at every level; a level item only at its own level.
         */
        boolean isVisibleAt(ItemType level) {
            return type == level || type == ItemType.MORE || type == ItemType.FIXED;
        }
    }

    enum ItemType {
        // non-level items
        FIXED,
        MORE,
        // level items
        LEVEL1,
        LEVEL2,
        LEVEL3;

        /**
         * Decided by the name prefix, but cycleLevel only steps through LEVEL1 to LEVEL3.
         */
        boolean isLevel() {
            return name().startsWith("LEVEL");
        }
    }

    /**
     * onItemPreview runs as the hide animation starts; onItemChosen runs after it ends and the
     * overlay is removed.
     */
    public interface Callback {
        default void onItemPreview(MenuItem item) {}

        void onItemsUpdated(Collection menuItems);
        void onItemChosen(MenuItem item);
    }

    private final ArrayList<MenuItem> items = new ArrayList<>();
    private final Callback       callback;
    private       AnchorPosition placement;
    private       FrameLayout    overlay;
    private       LinearLayout   menuLayout    = null;
    private       boolean        dismissed     = false;
    private       boolean        hasMoreItems  = false;
    /**
     * Slide distance of the show animation, multiplied by density, and the translation the hide
     * animation ends on.
     */
    private       float          offsetX;
    private       float          offsetY;
    private       View           anchorView;
    /**
     * The level types found among the items; cycleLevel only stops on these.
     */
    private final EnumSet visibleLevels = EnumSet.noneOf(ItemType.class);
    private       ItemType currentLevel;

    /**
     * The bubble now on screen, so opening another one can close it first.
     */
    private static OverlayHelpBubble current = null;

    public OverlayHelpBubble(Collection menuItems, Callback listener) {
        currentLevel = ItemType.LEVEL1;
        callback     = listener;
        items.addAll(menuItems);
    }

    /**
     * Expects show to have created overlay. The listener is cleared before cancel so that
     * cancelling does not call onAnimationEnd, which would dismiss again and report the chosen
     * item twice.
     */
    private void dismiss() {
        current   = null;
        dismissed = true;
        if (menuLayout != null) {
            menuLayout.animate().setListener(null).cancel();
        }
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * Closes at once, without animation, and reports whether a bubble was open.
     */
    public static boolean dismissCurrent() {
        if (current != null) {
            current.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Unlike dismissCurrent, this animates out and reports no item.
     */
    public static void hideCurrent() {
        if (current != null) {
            current.hide(null);
        }
    }

    private void hide(MenuItem itemChosen) {
        // Setting dismissed before animating makes later clicks and hides do nothing while the
        // bubble fades.
        if (dismissed) return;
        dismissed = true;
        // If the overlay is detached or showMenu has not run yet, there is nothing to animate, so
        // it is removed at once.
        if (overlay.getParent() == null || menuLayout == null) {
            dismiss();
        } else {
            if (itemChosen != null) callback.onItemPreview(itemChosen);
            menuLayout.animate()
                    .setInterpolator(hideInterpolator)
                .setStartDelay(0)
                .setDuration(350)
                .translationX(offsetX)
                .translationY(offsetY)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dismiss();
                        // dismiss runs first, so the callback sees no current bubble.
                        if (itemChosen != null) callback.onItemChosen(itemChosen);
                    }
                });
        }
    }

    private void onOverlayClick(View v) {
        hide(null);
    }

    private void cycleLevel() {
        // Without this guard the loop below would never end, since no level would match.
        if (visibleLevels.isEmpty()) return;
        // Steps LEVEL1 to LEVEL2 to LEVEL3 and back, skipping levels with no items; e.g. with
        // LEVEL1, LEVEL3 and MORE items, tapping MORE at LEVEL1 skips LEVEL2 and lands on LEVEL3.
        do  switch (currentLevel) {
                case LEVEL1: currentLevel = ItemType.LEVEL2; break;
                case LEVEL2: currentLevel = ItemType.LEVEL3; break;
                case LEVEL3: currentLevel = ItemType.LEVEL1; break;
            }
        while (!visibleLevels.contains(currentLevel));
        // Only children tagged with a MenuItem are toggled, so other views in the menu layout keep
        // their visibility.
        for (var i = 0; i < menuLayout.getChildCount(); i++) {
            var view = menuLayout.getChildAt(i);
            var item = view.getTag();
            if (item instanceof MenuItem) {
                if (((MenuItem) item).isVisibleAt(currentLevel)) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showMenu() {
        var context    = overlay.getContext();
        // The icon scale comes from a string resource, and icons are only rescaled when it is not
        // 1.
        var styleScale = Float.parseFloat(context.getResources().getString(R.string.scale_helpbubbles));
        var colors     = ThemeManager.getCurrentThemeFor(context).currentTheme;
        var inflater   = LayoutInflater.from(context);

        menuLayout = (LinearLayout) inflater.inflate(R.layout.help_menu, null);
        for (var menuItem : items) {
            // Disabled items get no view at all, so cycleLevel never shows them.
            if (!menuItem.enabled) continue;
            var menuItemLayout = (ViewGroup) inflater.inflate(R.layout.help_menu_item, menuLayout, false);
            menuItemLayout.setTag(menuItem);
            var icon = (ImageView) menuItemLayout.findViewById(R.id.help_item_icon);
            var text = (TextView ) menuItemLayout.findViewById(R.id.help_item_text);
            icon.setImageResource(menuItem.iconRes);
            if (styleScale != 1f) {
                icon.setScaleX(styleScale);
                icon.setScaleY(styleScale);
            }
            text.setText(menuItem.titleRes);
            text.setTextColor(colors.textColor);
            menuItemLayout.setOnClickListener(this);
            // Levels only filter the items when a MORE item exists; otherwise every enabled item
            // shows.
            if (hasMoreItems) {
                if (!menuItem.isVisibleAt(currentLevel)) {
                    menuItemLayout.setVisibility(View.GONE);
                }
            }
            menuLayout.addView(menuItemLayout);
        }

        // Anchor content bounds in the overlay parent's coordinates, which match the overlay's
        // because it fills that frame from its origin.
        var anchorRect  = computeBoundsIn(anchorView, (View) overlay.getParent());
        var overlayRect = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
        int targetCenterX = anchorRect.centerX();
        int targetCenterY = anchorRect.centerY();
        int viewportWidth = overlay.getWidth();
        int viewportHeight = overlay.getHeight();
        // Largest rectangle centred on the anchor that still fits the overlay; e.g. overlay width
        // 1000 and anchor centre x 300 give half width min(300, 700) = 300, so left 0 and right
        // 600.
        int centeredHalfWidth = Math.min(targetCenterX, viewportWidth - targetCenterX);
        int centeredHalfHeight = Math.min(targetCenterY, viewportHeight - targetCenterY);
        Rect centeredTargetRect = new Rect(
                targetCenterX - centeredHalfWidth,
                targetCenterY - centeredHalfHeight,
                targetCenterX + centeredHalfWidth,
                targetCenterY + centeredHalfHeight);

        // The help menu's rounded bounds and arrow tail are drawn by this callout background.
        var callout = new CalloutDrawable(context)
                .setStyle(CalloutDrawable.BubbleStyle.REGULAR)
                .setFillColor(colors.fillColor)
                .setStrokeColor(colors.strokeColor)
                .setShadowColor(Color.argb(0x1f, 0x0, 0x0, 0x0))
                .setCornerRadiusDp(28)
                .setArrowSize(48, 18)
                .setPaddingRect(bubblePadding);

        var gravity     = Gravity.NO_GRAVITY;
        var margin      = new Rect();
        // AUTO and NONE placements are resolved from where the anchor sits in the overlay; the
        // result may still be AUTO or NONE, which the cases below handle.
        var actualAnchor= placement.isAutoOrNone() ? AnchorPosition.getAnchorPosition(anchorRect, overlayRect) : placement;

        callout.setTailSide(actualAnchor);
        // Margins shrink the inner frame the menu is placed in by gravity. Offsets always point
        // away from the anchor, so the menu slides in toward it.
        switch (actualAnchor) {
            case NONE: {
                gravity     = Gravity.CENTER;
                margin.left = centeredTargetRect.left;
                margin.top  = centeredTargetRect.top;
                margin.right= viewportWidth - centeredTargetRect.right;
                margin.bottom=viewportHeight- centeredTargetRect.bottom;
                offsetX     = 0;
                offsetY     = 0;
                break;
            }
            case AUTO:  {
                gravity     = Gravity.CENTER;
                offsetX     = 0;
                offsetY     = 0;
                break;
            }

            // Any other position centres the menu in the whole overlay with no margins.
            default: {
                gravity     = Gravity.CENTER;
                offsetX     =-4;
                offsetY     =-4;
                break;
            }
            // BOTTOM positions put the menu above the anchor, its bottom edge at the anchor's top.
            case BOTTOM_CENTER: {
                gravity     = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                margin.left = centeredTargetRect.left;
                margin.bottom=viewportHeight- anchorRect.top;
                margin.right= viewportWidth - centeredTargetRect.right;
                offsetX     = 0;
                offsetY     =-4;
                break;
            }
            case BOTTOM_LEFT: {
                gravity     = Gravity.LEFT |Gravity.BOTTOM;
                // The menu's edge sits getTailSize() from the anchor's centre.
                margin.left = anchorRect.centerX() - callout.getTailSize();
                margin.bottom=viewportHeight- anchorRect.top;
                offsetX     = 4;
                offsetY     =-4;
                break;
            }
            case BOTTOM_RIGHT: {
                gravity     = Gravity.RIGHT|Gravity.BOTTOM;
                margin.right= viewportWidth - anchorRect.centerX() - callout.getTailSize();
                margin.bottom=viewportHeight- anchorRect.top;
                offsetX     =-4;
                offsetY     =-4;
                break;
            }
            // LEFT positions put the menu to the right of the anchor; RIGHT positions put it to
            // the left.
            case LEFT_BOTTOM: {
                gravity     = Gravity.LEFT |Gravity.BOTTOM;
                margin.left = anchorRect.right;
                margin.bottom=viewportHeight- anchorRect.centerY()-callout.getTailSize();
                offsetX     = 4;
                offsetY     =-4;
                break;
            }
            case LEFT_CENTER: {
                gravity     = Gravity.LEFT |Gravity.CENTER_VERTICAL;
                margin.left = anchorRect.right;
                margin.top  = centeredTargetRect.top;
                margin.bottom=viewportHeight- centeredTargetRect.bottom;
                offsetX     = 4;
                offsetY     = 0;
                break;
            }
            case LEFT_TOP: {
                gravity     = Gravity.LEFT |Gravity.TOP;
                margin.left = anchorRect.right;
                margin.top  = anchorRect.centerY()-callout.getTailSize();
                offsetX     = 4;
                offsetY     = 4;
                break;
            }
            case RIGHT_BOTTOM: {
                gravity     = Gravity.RIGHT|Gravity.BOTTOM;
                margin.right= viewportWidth - anchorRect.left;
                margin.bottom=viewportHeight- anchorRect.centerY()-callout.getTailSize();
                offsetX     =-4;
                offsetY     =-4;
                break;
            }
            case RIGHT_CENTER: {
                gravity     = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                margin.right= viewportWidth - anchorRect.left;
                margin.top  = centeredTargetRect.top;
                margin.bottom=viewportHeight- centeredTargetRect.bottom;
                offsetX     =-4;
                offsetY     = 0;
                break;
            }
            case RIGHT_TOP: {
                gravity     = Gravity.RIGHT|Gravity.TOP;
                margin.right= viewportWidth - anchorRect.left;
                margin.top  = anchorRect.centerY()-callout.getTailSize();
                offsetX     =-4;
                offsetY     = 4;
                break;
            }
            // TOP positions put the menu below the anchor, its top edge at the anchor's bottom.
            case TOP_CENTER: {
                gravity     = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                margin.left = centeredTargetRect.left;
                margin.top  = anchorRect.bottom;
                margin.right= viewportWidth - centeredTargetRect.right;
                offsetX     = 0;
                offsetY     = 4;
                break;
            }
            case TOP_LEFT: {
                gravity     = Gravity.LEFT |Gravity.TOP;
                margin.left = anchorRect.centerX() - callout.getTailSize();
                margin.top  = anchorRect.bottom;
                offsetX     = 4;
                offsetY     = 4;
                break;
            }
            case TOP_RIGHT: {
                gravity     = Gravity.RIGHT|Gravity.TOP;
                margin.right= viewportWidth - anchorRect.centerX() - callout.getTailSize();
                margin.top  = anchorRect.bottom;
                offsetX     =-4;
                offsetY     = 4;
                break;
            }
        }

        // A full-size frame with the margins applied gives the menu's gravity a region bounded by
        // the anchor.
        var layout = new FrameLayout(overlay.getContext());
        var frameLp= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP|Gravity.LEFT);
        frameLp.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        overlay.addView(layout, frameLp);

        menuLayout.setBackground(callout);
        var density = overlay.getResources().getDisplayMetrics().density;
        // Starts transparent and moved out by the offset so the animation below slides and fades
        // it into place.
        menuLayout.setAlpha(0);
        menuLayout.setTranslationX(density * offsetX);
        menuLayout.setTranslationY(density * offsetY);

        var containerLp   = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        layout.addView(menuLayout, containerLp);

        menuLayout.animate()
                .setListener    (null)
                .setInterpolator(showInterpolator)
                .setDuration    (400)
                .translationX   (0)
                .translationY   (0)
                .alpha          (1);
    }

    /**
     * Adds each ancestor's position up to, but not including, parent, giving the rectangle inside
     * v's padding; e.g. v at x 10 with left padding 4 in a container at x 100 gives left 114.
     */
    private Rect computeBoundsIn(View v, View parent) {
        float x = v.getX() + v.getPaddingLeft();
        float y = v.getY() + v.getPaddingTop ();
        var  p = v.getParent();
        while (p instanceof View && p != parent) {
              x+= ((View) p).getX();
              y+= ((View) p).getY();
              p = p.getParent();
        }
        int w = v.getWidth () - (v.getPaddingLeft() + v.getPaddingRight ());
        int h = v.getHeight() - (v.getPaddingTop () + v.getPaddingBottom());
        return new Rect((int) x, (int) y, (int) (x + w), (int) (y + h));
    }

    public void show(View root, AnchorPosition placement) {
        // only one helpbubble at a time ...
        dismissCurrent();
        // An anchor with no parent has no root frame to show in.
        if  (root.getParent() == null) {
            return;
        }
        anchorView             = root;
        this.placement         = placement;

        // Lets the callback enable or disable items first; if none stay enabled nothing is shown.
        callback.onItemsUpdated(this.items);
        if  (MenuItem.countEnabled(this.items) == 0) {
            return;
        }
        // If no root frame is found nothing is shown and current stays unset.
        var frame = (FrameLayout) ViewGeometry.findRootFrame(root);
        if (frame != null) {
            current      = this;
            dismissed    = false;
            menuLayout   = null;
            hasMoreItems = false;
            for (var item:items) {
                if (item.type == ItemType.MORE) {
                       hasMoreItems = true;
                }
                if (item.type.isLevel()) {
                    visibleLevels.add(item.type);
                }
            }
            overlay = new FrameLayout(frame.getContext());
            var lp  = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frame.addView(overlay, lp);
            // Taps on the overlay outside the menu close the bubble.
            overlay.setOnClickListener( v -> onOverlayClick(v));
            // make sure the helpContainer is above this new overlay
            var container = frame.findViewWithTag("helpContainer");
            if (container != null) {
                container.bringToFront();
            }
            // Posted so the overlay has been laid out and has its size before showMenu measures
            // it.
            overlay.post(() -> showMenu());
        }
    }

    @Override public void onClick(View v) {
        // Ignores taps once the bubble is closing.
        if (dismissed) return;
        var hasMenuItem = v.getTag() instanceof MenuItem;
        if (!hasMenuItem) {
            hide(null);
        }
        // A MORE item changes the level and leaves the menu open; any other item closes it and is
        // reported to the Callback.
        if (  ((MenuItem) v.getTag()).type == ItemType.MORE) {
            cycleLevel();
        } else {
            hide((MenuItem) v.getTag());
        }
    }
}
