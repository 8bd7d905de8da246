// Stand-in for the Firebase Realtime Database used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

/**
 * A location to listen to, optionally with its children ordered by one child's value. A listener
 * gets the current data at once, then (for addValueEventListener) again after every change to it,
 * until it is removed. Callbacks are posted to the main looper, never run inside the caller, and
 * hand on the data as it is when they run.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** Path below each child whose value orders getChildren(), or null for key order. */
    final List<String> orderBy;

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    /** Removes the listener from this same location and ordering; queued callbacks are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy);
    }
}
