// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging,
// com.google.firebase:firebase-messaging), which is served only from Google's Maven repository.
// Topic (un)subscriptions are only recorded in memory; the real methods return a Task, these
// return nothing. getTopics() exists only in this stand-in.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** Topics subscribed so far (stand-in only). */
    public Set<String> getTopics() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }
}
