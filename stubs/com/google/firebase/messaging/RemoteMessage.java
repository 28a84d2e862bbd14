// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (not served):
// a received message's data, read from the Bundle it arrives in, as the real class does.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    // The data payload: every string entry of the message other than the messaging service's own
    // ("google."/"gcm." keys, "from", "collapse_key", "message_type").
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }
}
