// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here: only the members the app calls. The consent-information update succeeds, no
// form is required and ads may be requested; it writes no IABTCF_ values.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setForceTesting(boolean forceTesting) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
