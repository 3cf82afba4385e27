package com.google.firebase.database;

/*
 * Stand-in for the Firebase realtime database client's ValueEventListener (see FirebaseDatabase).
 * onDataChange is called on the main looper; onCancelled is never called by the stand-in.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
