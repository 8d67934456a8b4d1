// Stand-in for the Firebase Realtime Database client: a request that could not be answered.
package com.google.firebase.database;

/**
 * This class is empty and has no getCode or getMessage, unlike the real DatabaseError.
 */
public class DatabaseError {
}
