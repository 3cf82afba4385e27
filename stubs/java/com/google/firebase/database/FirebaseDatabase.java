package com.google.firebase.database;

/*
 * Stand-in for the Firebase realtime database client (com.google.firebase:firebase-database),
 * which no registry here serves. Written from this app's callers: one in-memory tree shared by the
 * whole process. A node is a TreeMap of child key to node or leaf (String, Boolean, Long, Double);
 * empty nodes do not exist. Lasting value listeners get the value at their path at once and again
 * each time it changes; every callback is posted to the Android main looper, as the real client
 * delivers them.
 */

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private FirebaseDatabase() {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new ArrayList<String>()).child(path);
    }

    /**
     * Keys sort in the order they were made, like the real push ids: "-", 13 digits of epoch
     * milliseconds, then a 6-digit counter.
     */
    synchronized String nextPushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), pushCount++);
    }

    /**
     * Puts a value already turned into tree form (null deletes), drops the nodes left empty, then
     * tells every lasting listener above or below the path whose value changed.
     */
    @SuppressWarnings("unchecked")
    synchronized void set(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            List<TreeMap<String, Object>> parents = new ArrayList<>();
            TreeMap<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parents.add(node);
                Object child = node.get(path.get(i));
                if (!(child instanceof TreeMap)) {
                    child = new TreeMap<String, Object>();
                    node.put(path.get(i), child);
                }
                node = (TreeMap<String, Object>) child;
            }
            if (value == null) {
                node.remove(path.get(path.size() - 1));
            } else {
                node.put(path.get(path.size() - 1), value);
            }
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        for (Registration registration : registrations) {
            if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                Object current = get(registration.path);
                if (current == null ? registration.last != null : !current.equals(registration.last)) {
                    registration.last = current;
                    deliver(registration, current);
                }
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(path, listener);
        Object current = get(path);
        if (!single) {
            registration.last = current;
            registrations.add(registration);
        }
        deliver(registration, current);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    /**
     * A deep copy of the value at the path, or null when nothing is there.
     */
    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return copy(node);
    }

    private static Object copy(Object node) {
        if (node instanceof TreeMap) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy.isEmpty() ? null : copy;
        }
        return node;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(
                registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onDataChange(snapshot);
                }
            }
        });
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        /**
         * Cleared on removal, so callbacks already posted are dropped. A single read stays
         * active: it is never registered for changes.
         */
        volatile boolean active = true;
        Object last;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = new ArrayList<>(path);
            this.listener = listener;
        }
    }
}
