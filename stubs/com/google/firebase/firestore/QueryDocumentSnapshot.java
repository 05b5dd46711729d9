package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for one Firestore document (see FirebaseFirestore): its fields. */
public class QueryDocumentSnapshot {
    private final Map<String, Object> data;

    QueryDocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
