// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served
// here: only the members the app calls, showing plain placeholders.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
