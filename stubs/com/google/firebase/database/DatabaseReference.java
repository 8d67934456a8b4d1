// Stand-in for the Firebase Realtime Database client: a path in the tree that the JSON file named
// by the system property firebase.database.json (default stubs/database.json) holds, read anew at
// each request.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    /** Hands the value at this path (null where there is none) to the listener on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Object value;
        try {
            // The file is read synchronously on the caller's thread, and only the callback is
            // posted to the main thread. The real client fetches over the network off the main
            // thread.
            value = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("firebase.database.json", "stubs/database.json"))), "UTF-8"));
        } catch (Exception e) {
            main.post(() -> listener.onCancelled(new DatabaseError()));
            return;
        }
        for (String key : path.split("/")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(value);
        main.post(() -> listener.onDataChange(snapshot));
    }
}
