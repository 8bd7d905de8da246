// Stand-in for FirebaseAuth used by this app in tests/host runs, kept in memory for the life of the process.
package com.google.firebase.auth;

/** com.calravel.DataBase only declares a field of this type; nothing is called on it. */
public class FirebaseAuth {
}
