// Stand-in for the Firebase Realtime Database client: the value read at a path.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        // This returns whatever org.json parsed, such as a JSONObject or an Integer. The real
        // client gives a Map or a Long instead.
        return value;
    }
}
