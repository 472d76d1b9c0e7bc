// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging,
// firebase-messaging), written from this app's calls: getData(). Made with
// new RemoteMessage.Builder(to).addData(key, value).build(), as with the real API.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /**
     * Kept but never read; this stub has no getTo, which Google's RemoteMessage has.
     */
    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The message's data payload (never null). */
    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
