package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for a Firestore collection (see FirebaseFirestore): get() reads its documents from the
 * database file and hands back their fields as Firestore does, whole numbers as Long and maps as
 * HashMap.
 */
public class CollectionReference {
    private final String databaseFile;
    private final String path;

    CollectionReference(String databaseFile, String path) {
        this.databaseFile = databaseFile;
        this.path = path;
    }

    /**
     * This get() completes at once from the file, while Firestore's get() completes later, after a
     * server or cache read.
     */
    public Task<QuerySnapshot> get() {
        if (databaseFile == null) {
            return Tasks.forException(new IOException("Firestore is unreachable: no firestore.data"));
        }
        try {
            JSONObject database = new JSONObject(new String(Files.readAllBytes(Paths.get(databaseFile)), StandardCharsets.UTF_8));
            JSONObject collection = database.optJSONObject(path);
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            if (collection != null) {
                Iterator<String> ids = collection.keys();
                while (ids.hasNext()) {
                    documents.add(new QueryDocumentSnapshot(toMap(collection.getJSONObject(ids.next()))));
                }
            }
            return Tasks.forResult(new QuerySnapshot(documents));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        // JSON arrays stay JSONArray here, whereas Firestore gives arrays as a List.
        return value == JSONObject.NULL ? null : value;
    }
}
