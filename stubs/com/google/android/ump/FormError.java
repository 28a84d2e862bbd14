// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here: only the members the app calls. The consent-information update succeeds, no
// form is required and ads may be requested; it writes no IABTCF_ values.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
