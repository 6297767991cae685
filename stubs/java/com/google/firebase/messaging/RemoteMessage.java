// Stand-in for Firebase messaging RemoteMessage (firebase-messaging), which the registry serves only in androidx-built versions.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private String from;
    private String messageId;
    private long sentTime;
    private int ttl;
    private int priority;

    // A message as it comes in an intent: "from", "google.message_id", "google.sent_time",
    // "google.ttl" and "google.priority" ("high"/"normal") describe it, every other string extra is data.
    public RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            String text = value == null ? null : String.valueOf(value);
            if (key.equals("from")) {
                from = text;
            } else if (key.equals("google.message_id")) {
                messageId = text;
            } else if (key.equals("google.sent_time")) {
                sentTime = parseLong(text);
            } else if (key.equals("google.ttl")) {
                ttl = (int) parseLong(text);
            } else if (key.equals("google.priority")) {
                priority = "high".equals(text) ? 1 : "normal".equals(text) ? 2 : 0;
            } else if (text != null && !key.startsWith("google.")) {
                data.put(key, text);
            }
        }
    }

    // A message carrying only a data payload.
    public RemoteMessage(Map<String, String> payload) {
        if (payload != null) {
            data.putAll(payload);
        }
        sentTime = System.currentTimeMillis();
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public int getPriority() {
        return priority;
    }
}
