/*
 * Tests what a tap on a module row starts: a bundled module's own activity, a cloud module's
 * runConfig entries, the fixed fallback classes when remote config enables them, and
 * AppDB.cloudLaunchModule called directly. The helpers build cloud JSON by string concatenation,
 * and each test reads started intents from the application shadow in the order they were started.
 * Failed launches are checked through the error dialog and the launch counter.
 */
package com.quaveren.nicelock3;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Launching a module from its row: the cloud launch order, the fixed fallbacks and AppDB's own launch. */
public class LaunchTest extends AppHost {

    /** Only activities that exist start. */
    @Before
    public void onlyExistingActivitiesStart() {
        // With this on, an intent for a class no installed package declares does not start, which
        // is what lets each launch path fall through to its next choice.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Builds one NewDB document keyed by its name. A null runConfig leaves the field out, giving a
     * module with no launch entries. Nothing is escaped, so names and classes must not contain
     * quotes.
     */
    static String module(String name, String packageName, String className, int position, String runConfig) {
        return "\"" + name + "\": {\"AppName\": \"" + name + "\", \"PackageName\": \"" + packageName + "\", \"ClassName\": \""
                + className + "\", \"defaultPosition\": " + position + (runConfig == null ? "" : ", \"runConfig\": " + runConfig) + "}";
    }

    /**
     * Builds one runConfig entry under the given number; the action is always p.OPEN and the
     * package always p.
     */
    static String entry(String number, String className) {
        return "\"" + number + "\": {\"intent\": \"p.OPEN\", \"package\": \"p\", \"class\": \"" + className + "\"}";
    }

    @Test
    public void tapStartsTheModuleAndCountsTheLaunch() {
        // Only the first bundled row's package and activity are installed, so the tap starts it
        // with ACTION_MAIN and the count goes from 0 to 1.
        install("com.samsung.android.multistar", "1", "com.samsung.android.multistar.view.MainActivity");
        MainActivity activity = start();
        tapRow(activity, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("com.samsung.android.multistar.view.MainActivity", started.getComponent().getClassName());
        assertEquals(1, activity.app_launch_count_pers);
    }

    @Test
    public void cloudLaunchTriesRunConfigNumbersInOrderThenShowsTheError() throws Exception {
        // A lists entry 2 before entry 1, B has entries 1 and 3, and C has none. Entries are tried
        // by number from 1 upward: A fails on 1 and starts p.Second from 2. B fails on 1 and, with
        // no entry 2, never reaches 3, so it fails although p.Second exists.
        serve("firestore.data", "{\"NewDB\": {"
                + module("A", "p", "p.Gone", 0, "{" + entry("2", "p.Second") + ", " + entry("1", "p.Missing") + "}") + ", "
                + module("B", "p", "p.Gone", 1, "{" + entry("1", "p.Missing") + ", " + entry("3", "p.Second") + "}") + ", "
                + module("C", "p", "p.Gone", 2, null) + "}}");
        // Only p.Second is declared, so each document's own class p.Gone and every p.Missing entry
        // fail.
        install("p", "1", "p.Second");
        MainActivity activity = start();

        tapRow(activity, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("p.OPEN", started.getAction());
        assertEquals("p.Second", started.getComponent().getClassName());
        // Only the successful start is counted; the two failures below leave the count at 1.
        assertEquals(1, activity.app_launch_count_pers);

        for (int row = 1; row <= 2; row++) {
            // Clearing dialogs before each tap makes assertErrorDialog see only the dialog from
            // this tap.
            ShadowDialog.reset();
            tapRow(activity, row);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertErrorDialog();
        }
        assertEquals(1, activity.app_launch_count_pers);
    }

    @Test
    public void fallbackLaunchTriesTheFixedClassesByCasePosition() throws Exception {
        // With the fallback on, the fixed class is picked by the module's defaultPosition, not by
        // its row: 0 gives the multistar class, 1 the lockstar one and 10 the goodcatch one, while
        // 4 has none. Position 6 is paired here with the statsd package, which also starts
        // nothing.
        serve("remoteconfig.data", "{\"fallback_cloud_launch\": true}");
        // The rows sort by position into A, B, E, D, C, so rows 2 and 3 are E (position 4) and D
        // (position 6), the two null entries below.
        serve("firestore.data", "{\"NewDB\": {"
                + module("A", "a", "a.Gone", 0, null) + ", " + module("B", "b", "b.Gone", 1, null) + ", "
                + module("C", "c", "c.Gone", 10, null) + ", " + module("D", "com.samsung.android.statsd", "d.Gone", 6, null) + ", "
                + module("E", "e", "e.Gone", 4, null) + "}}");
        // Each package declares only the class the fallback picks for its module's position, so a
        // start proves the position mapping was used.
        install("a", "1", "com.samsung.android.multistar.view.MainActivity");
        install("b", "1", "com.samsung.systemui.lockstar.settings_legacy.main.MainActivity");
        install("c", "1", "com.samsung.android.app.goodcatch.main.activity.MainActivity");
        MainActivity activity = start();

        String[] fallbacks = {"com.samsung.android.multistar.view.MainActivity",
                "com.samsung.systemui.lockstar.settings_legacy.main.MainActivity", null, null,
                "com.samsung.android.app.goodcatch.main.activity.MainActivity"};
        for (int row = 0; row < fallbacks.length; row++) {
            ShadowDialog.reset();
            tapRow(activity, row);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (fallbacks[row] == null) {
                assertNull(started);
                assertErrorDialog();
            } else {
                assertEquals(fallbacks[row], started.getComponent().getClassName());
                // The action is built from the row's package name; row 0, for example, gives
                // "a.action.SETTINGS".
                assertEquals(activity.apps_active.get(row).getPackageName() + ".action.SETTINGS", started.getAction());
            }
        }
        // Three modules started; statsd's failure still counts, the module without fallback does not.
        assertEquals(4, activity.app_launch_count_pers);
    }

    @Test
    public void appDbLaunchFallsBackToItsRunConfig() {
        // This AppDB is built directly, outside any list. Its own class p.Gone is not declared at
        // first.
        AppDB module = new AppDB("A", "p", "p.Gone", 0, 0);
        Map<String, Map<String, String>> runConfig = new HashMap<>();
        runConfig.put("1", Map.of("intent", "p.OPEN", "package", "p", "class", "p.Missing"));
        runConfig.put("2", Map.of("intent", "p.OPEN", "package", "p", "class", "p.Second"));
        module.setRunConfig(runConfig);
        install("p", "1", "p.Second");
        MainActivity activity = start();
        // cloudLaunchModule first tries the module's class. With p.Gone missing, it walks
        // runConfig from 1: p.Missing fails and p.Second starts.
        module.cloudLaunchModule(activity);
        assertEquals("p.Second", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once p.Gone is declared, the module's own class wins over runConfig and starts with
        // ACTION_MAIN.
        install("p", "1", "p.Gone");
        module.cloudLaunchModule(activity);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("p.Gone", started.getComponent().getClassName());
    }

    void assertErrorDialog() {
        // Checks only the title of the latest dialog. If no dialog was shown since the last reset,
        // the dialog is null and the check fails with an exception.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.not_installed_dialog_title), title.getText().toString());
    }
}
