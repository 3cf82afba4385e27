package com.google.firebase.database;

/*
 * Stand-in for the Firebase realtime database client's DatabaseError (see FirebaseDatabase). The
 * in-memory tree never refuses a read, so no instance is ever made; callers only name the type.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
