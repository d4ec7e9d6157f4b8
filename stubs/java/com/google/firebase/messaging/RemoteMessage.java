// Stand-in for Firebase's RemoteMessage (firebase-messaging): a push message's data. Nothing
// delivers pushes here; a caller builds one with RemoteMessage.Builder and hands it to the
// service's onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The sender; a message built here has none. */
    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The recipient is ignored, whereas Firebase's builder keeps it in the message it builds.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
