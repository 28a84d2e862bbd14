// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here: only the members the app calls. The consent-information update succeeds, no
// form is required and ads may be requested; it writes no IABTCF_ values.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    /** Nothing is shown: the listener is told at once that the form was dismissed. */
    public void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener) {
        onConsentFormDismissedListener.onConsentFormDismissed(null);
    }
}
