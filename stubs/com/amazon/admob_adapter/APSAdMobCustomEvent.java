// Stand-in for Amazon Publisher Services (APS) with its AdMob adapter, which is not served here:
// only the members the app calls.
package com.amazon.admob_adapter;

/** The AdMob custom-event adapter class; only its name is used, as the extras' key. */
public class APSAdMobCustomEvent {
}
