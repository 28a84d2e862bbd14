// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which is not served: called members only.
package com.samsung.android.sdk.iap.lib.listener;

/**
 * No callback declared here; the SDK's listener reports the plan change result.
 */
public interface OnChangeSubscriptionPlanListener {
}
