/*
 * Checks two static helpers of MainActivity, called directly without starting the activity: the
 * version comparison that decides whether the server offers an update, and the conversion of a run
 * config JSON object into a map of string maps.
 */
package com.quaveren.nicelock3;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The version comparison and run config conversion that the update and launch jobs rest on. */
public class RulesTest extends AppHost {

    @Test
    public void updateIsAvailableOnlyForANewerServerVersion() {
        // Parts compare as numbers, so 1.10 is newer than 1.2 even though "10" sorts before "2" as
        // text.
        assertTrue(MainActivity.isUpdateAvailable("1.2", "1.10"));
        // A longer version is newer only if its extra part is above zero: 1.2.1 beats 1.2, but
        // 1.2.0 ties with it.
        assertTrue(MainActivity.isUpdateAvailable("1.2", "1.2.1"));
        assertFalse(MainActivity.isUpdateAvailable("1.2", "1.2.0"));
        assertFalse(MainActivity.isUpdateAvailable("1.2.1", "1.2"));
        assertFalse(MainActivity.isUpdateAvailable("2.1", "1.9.9"));
        // A suffix such as -beta does not make a version newer than the same version without it.
        assertFalse(MainActivity.isUpdateAvailable("2.0", "2.0-beta"));
        assertTrue(MainActivity.isUpdateAvailable("2.0-beta", "2.1"));
        // A null version on either side never reports an update.
        assertFalse(MainActivity.isUpdateAvailable(null, "1.0"));
        assertFalse(MainActivity.isUpdateAvailable("1.0", null));
    }

    @Test
    public void runConfigKeepsObjectEntriesAsStrings() throws Exception {
        Map<String, Map<String, String>> map = MainActivity.convertRunConfigToMap(new JSONObject(
                "{\"1\": {\"intent\": \"a.OPEN\", \"package\": \"a\", \"class\": \"a.B\", \"tries\": 2}, \"2\": \"not an object\"}"));
        // The entry "2" is dropped because its value is not an object, and the number 2 under
        // "tries" comes back as the string "2".
        assertEquals(1, map.size());
        assertEquals("a.B", map.get("1").get("class"));
        assertEquals("2", map.get("1").get("tries"));
        assertTrue(MainActivity.convertRunConfigToMap(null).isEmpty());
    }
}
