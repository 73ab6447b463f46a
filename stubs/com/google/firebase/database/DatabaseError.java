// Stand-in for the live database's client (the database is not served here): see FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseError {
}
