// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here: only the members the app calls. The consent-information update succeeds, no
// form is required and ads may be requested; it writes no IABTCF_ values.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        // Calls back before returning; the SDK answers later, and may fail.
        successListener.onConsentInfoUpdateSuccess();
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public boolean canRequestAds() {
        return true;
    }
}
