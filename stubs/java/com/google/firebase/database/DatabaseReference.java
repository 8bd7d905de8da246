// Stand-in for the Firebase Realtime Database used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A location in the tree: "/" for the root, otherwise a list of keys. */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    /** pathString may hold several keys separated by '/'. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(keys(pathString));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.newPushKey());
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the data here. null (or an empty map or object) removes it, and parents left
     * empty disappear.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public Query orderByChild(String key) {
        return new Query(database, path, keys(key));
    }

    /** Splits a '/' separated path, skipping empty segments. */
    static List<String> keys(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(checkKey(key));
            }
        }
        return Collections.unmodifiableList(keys);
    }

    /** Keys may not be empty or hold '/', '.', '#', '$', '[', ']' or control characters. */
    static String checkKey(String key) {
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Invalid key: empty");
        }
        for (char c : key.toCharArray()) {
            if ("/.#$[]".indexOf(c) >= 0 || c < 0x20 || c == 0x7f) {
                throw new IllegalArgumentException("Invalid key: " + key);
            }
        }
        return key;
    }
}
