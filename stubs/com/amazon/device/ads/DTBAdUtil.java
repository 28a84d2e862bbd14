// Stand-in for Amazon Publisher Services (APS) with its AdMob adapter, which is not served here:
// only the members the app calls.
package com.amazon.device.ads;

import android.os.Bundle;

/** The AdMob extras bundles carry the slot and size; nothing reads them here. */
public final class DTBAdUtil {

    public static Bundle createAdMobBannerRequestBundle(String slotUUID, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("amazon_custom_event_slot_uuid", slotUUID);
        bundle.putInt("amazon_custom_event_width", width);
        bundle.putInt("amazon_custom_event_height", height);
        return bundle;
    }

    public static Bundle createAdMobInterstitialRequestBundle(String slotUUID) {
        Bundle bundle = new Bundle();
        bundle.putString("amazon_custom_event_slot_uuid", slotUUID);
        bundle.putBoolean("amazon_custom_event_is_interstitial", true);
        return bundle;
    }
}
