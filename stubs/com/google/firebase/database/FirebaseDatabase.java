// Stand-in for the Firebase Realtime Database client, which no registry here serves: the database
// tree is read from a JSON file (see DatabaseReference).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        // This needs no FirebaseApp setup, unlike the real getInstance, which throws when no app
        // is initialized.
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
