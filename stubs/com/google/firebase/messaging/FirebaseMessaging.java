/*
 * Stand-in for Firebase Cloud Messaging, a Google service that can't be had here. It keeps a
 * random registration token and the subscribed topics in memory; nothing leaves the device.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The same token on each call until deleteToken(), then a new one. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    /**
     * Clears only the local token, while Firebase also deletes it on its servers.
     */
    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    /**
     * Only records the topic in memory, while Firebase sends the subscription to its servers.
     */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
