package com.google.firebase.firestore;

/**
 * Stand-in for the Cloud Firestore client (Firebase can't be had here, see README). The database is
 * a local JSON file named by the system property "firestore.data", shaped
 * {"collection": {"documentId": {fields}}}. With no file named, every read fails as it does when
 * the server can't be reached.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(System.getProperty("firestore.data"), collectionPath);
    }
}
