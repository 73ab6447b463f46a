// Stand-in for the live database and its client (neither is served here): one tree in this process.
// Like the real client, an object is stored as a map of its public fields and setting null deletes;
// a value listener gets the data when added and after each change on its path, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<>();
    /**
     * Listeners are never removed, and onCancelled is never called.
     */
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        Map<String, Object> node = root;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new TreeMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        Object stored = copy(value);
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
        } else if (stored == null) {
            // An emptied parent map stays, so the parent then reads as an empty map, while in the
            // library a node with no children does not exist.
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], stored);
        }
        for (Map.Entry<ValueEventListener, String> listener : listeners.entrySet()) {
            String at = listener.getValue();
            if (path.startsWith(at) || at.startsWith(path)) notify(listener.getKey(), at);
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        notify(listener, path);
    }

    private void notify(ValueEventListener listener, String path) {
        Object value = root;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        DataSnapshot snapshot = new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), copy(value));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    /** The stored form of a value: a deep copy, with other objects as maps of their public fields. */
    private static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        try {
            // A List or array is not a Map and has no public instance fields, so it is stored as
            // an empty map, while the library stores lists by index.
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) map.put(field.getName(), copy(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
