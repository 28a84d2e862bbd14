// Stand-in for Amazon Publisher Services (APS) with its AdMob adapter, which is not served here:
// only the members the app calls.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    /**
     * Only CUSTOM; APS's enum has more values.
     */
    CUSTOM
}
