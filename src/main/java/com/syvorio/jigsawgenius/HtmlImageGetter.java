package com.syvorio.jigsawgenius;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.core.content.ContextCompat;

/**
 * Loads the inline images of HTML text: each {@code src=} names a drawable resource of the app,
 * e.g. {@code <img src="ic_dialog_info"/>}; a path or extension around the name is ignored. An
 * unknown name gives no image.
 */
public final class HtmlImageGetter implements Html.ImageGetter {

    private final Context context;

    public HtmlImageGetter(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        String name = source;
        int slash = name.lastIndexOf('/');
        // Path and extension are dropped: "img/ic_dialog_info.png" gives "ic_dialog_info".
        if (slash >= 0) name = name.substring(slash + 1);
        // The first dot cuts, so "a.b.png" gives "a".
        int dot = name.indexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // 0 means no drawable of that name.
        if (resId == 0) return null;
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable != null) {
            // Html draws an image only within the bounds it is given, so its intrinsic size is set
            // here.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
