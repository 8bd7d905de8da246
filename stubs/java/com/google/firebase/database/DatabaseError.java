// Stand-in for the Firebase Realtime Database used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.database;

/** Handed to onCancelled. The in-memory tree has no rules or network, so nothing raises one. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
