/*
 * Styles a popup view from the current theme. It sets a rounded callout background in the theme's
 * fill and stroke colours, colours the view's direct TextView children with the theme text colour,
 * and fills the popupTitle view when a title resource is given.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This class holds some static theme-related utility methods.
 */
public abstract class ThemeUtils {

    public static void applyTheme(
            Context context,
            View view,
            int titleResource) {

        ThemeManager.Theme.Colors currentTheme = ThemeManager
                .getCurrentThemeFor(context).currentTheme;

        view.setBackground(new CalloutDrawable(context)
                .setStyle(CalloutDrawable.BubbleStyle.REGULAR)
                .setFillColor(currentTheme.fillColor)
                .setStrokeColor(currentTheme.strokeColor)
                .setShadowColor(Color.argb(0x1F, 0, 0, 0))
                .setCornerRadiusDp(16f)
                .setPaddingDp(16)
        );

        // Update the contents.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only direct children are recoloured; TextViews nested deeper keep their colour.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView) {
                    // Style the text.
                    TextView tv = (TextView) child;
                    tv.setTextColor(currentTheme.textColor);
                }
            }
            // A resource of 0 means no title. findViewById searches the whole subtree, and a
            // layout without popupTitle is skipped.
            if (titleResource != 0) {
                // Fill in the title.
                TextView titleText = group.findViewById(R.id.popupTitle);
                if (titleText != null) {
                    titleText.setText(titleResource);
                }
            }
        }
    }
}
