/*
 * Tests how MainActivity merges cloud module documents, served as JSON through the firestore.data
 * property, into its module list, and how served remote config values set the review trigger and
 * launch fallback. Each test starts activities through AppHost, so the privacy policy is already
 * agreed. A second start() in the same test reads the prefs the first one saved, which is how
 * saved choices are checked. Update notices come from comparing an installed package's version
 * with the module's latest one.
 */
package com.quaveren.nicelock3;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud module data, update notices and remote config. */
public class CloudTest extends AppHost {
    /**
     * There are two documents under NewDB. zeta carries every optional field, while edge has only
     * an image resource name and a date, so one start checks both filled and defaulted fields.
     * defaultPosition sets the row order, which puts edge (0) before zeta (1) even though zeta
     * comes first in the JSON.
     */
    static final String CLOUD = "{\"NewDB\": {"
            + "\"zeta\": {\"AppName\": \"Zeta Module\", \"PackageName\": \"org.example.zeta\", \"ClassName\": \"org.example.zeta.Main\","
            + " \"defaultPosition\": 1, \"Version\": 2.5, \"Drawables\": \"file:///zeta.png\", \"changelog\": \"Faster\","
            + " \"InfoOverride\": \"Beta\", \"minSDK\": 33, \"runConfig\": {\"1\": {\"intent\": \"i\", \"package\": \"p\", \"class\": \"c\"}}},"
            + "\"edge\": {\"AppName\": \"Edge Lighting+\", \"PackageName\": \"org.example.edge\", \"ImgRes\": \"module_edge_lighting\","
            + " \"defaultPosition\": 0, \"Drawables\": \"file:///edge.png\", \"lastUpdated\": \"2024-06-01\"}}}";

    @Test
    public void cloudDocumentsReplaceTheBundledRowsFieldByField() throws Exception {
        serve("firestore.data", CLOUD);
        MainActivity activity = start();
        assertTrue(activity.isCloudupdated());
        // The bundled modules are gone, and only the two cloud rows remain, in defaultPosition
        // order.
        assertEquals(Arrays.asList("Edge Lighting+", "Zeta Module"), names(activity.getAppsDB()));
        assertEquals(2, activity.lAdapter.getCount());

        AppDB zeta = activity.apps_active.get(1);
        assertEquals("2.5", zeta.getLatestVersion());
        assertEquals("file:///zeta.png", zeta.getDrawableURL());
        // zeta gives a Drawables URL and no ImgRes, so it shows the generic cloud drawable and
        // keeps the URL.
        assertEquals(R.drawable.cloud, zeta.getImage());
        assertEquals("Faster", zeta.getChangeLog());
        assertEquals("Beta", zeta.getInfoText());
        assertEquals(33, zeta.getMinSdk());
        // The document gives no target SDK, so 35 comes from a default outside the JSON; "-" is
        // what a missing lastUpdated gives.
        assertEquals(35, zeta.getTargetSdk());
        assertEquals("-", zeta.getUpdateDate());
        assertEquals("c", zeta.getRunConfig().get("1").get("class"));
        AppDB edge = activity.apps_active.get(0);
        // edge names an ImgRes, and its Drawables URL is then not kept: the named resource wins
        // over the URL.
        assertNull(edge.getDrawableURL());
        assertEquals(R.drawable.module_edge_lighting, edge.getImage());
        assertEquals("2024-06-01", edge.getUpdateDate());
        // A missing Version reads as "0" and a missing changelog as an empty string, which
        // ChangelogsFragment skips.
        assertEquals("0", edge.getLatestVersion());
        assertEquals("", edge.getChangeLog());
    }

    @Test
    public void hideFilterAndInstallCheckApplyToTheCloudRows() throws Exception {
        prefs().edit().putBoolean("hideNotInstalled", true).commit();
        // The hide filter applies after the cloud merge. edge drops out as not installed. zeta
        // counts as installed by its package name alone, since the installed package declares no
        // activities.
        install("org.example.zeta", "2.5");
        serve("firestore.data", CLOUD);
        MainActivity activity = start();
        assertEquals(Arrays.asList("Zeta Module"), names(activity.apps_active));
        assertTrue(activity.apps_active.get(0).getInstall_status());
    }

    @Test
    public void topicsAreSubscribedUntilTheUserSavesHisOwn() throws Exception {
        // The pref is set under the spelling "Edge Lightning+_sub" before the first start; the
        // start is expected to leave the pref under the module's own name and
        // edgelighting_sub_typofix both true.
        prefs().edit().putBoolean("Edge Lightning+_sub", true).commit();
        serve("firestore.data", CLOUD);
        start();
        // With no user choice saved, start subscribes topics by itself. Each topic is the name
        // with spaces and plus signs removed, plus the language suffix; "Edge Lighting+", for
        // example, becomes EdgeLighting_en. There is also one topic for the Android version. The
        // trailing comma keeps a check from matching a longer topic name that begins the same way.
        String topics = topicLog();
        assertTrue(topics.contains("subscribed MultiWindow_en,"));
        assertTrue(topics.contains("subscribed EdgeLighting_en,"));
        assertTrue(topics.contains("subscribed AndroidSDK35_en,"));
        assertTrue(prefs().getBoolean("Edge Lighting+_sub", false));
        assertTrue(prefs().getBoolean("edgelighting_sub_typofix", false));
        assertEquals(35, prefs().getInt("androidVerSub", 0));

        // NotificationsFragment sets notification_subs_savedbyuser on any row tap. With it set,
        // the next start must change no topic; the log is cleared first, so only that start's
        // calls count.
        prefs().edit().putBoolean("notification_subs_savedbyuser", true).putBoolean("Edge Lightning+_sub", false).commit();
        org.robolectric.shadows.ShadowLog.clear();
        start();
        assertEquals("", topicLog());
    }

    @Test
    public void olderInstalledVersionShowsUpdateNoticeUntilIgnored() {
        // 8.1.9 is below the latest Lock Screen version, which the ignore key below shows to be
        // 8.2.0, so the row gets the update notice and the snackbar appears.
        install(MainScreenTest.LOCK_SCREEN, "8.1.9");
        MainActivity activity = start();
        AppDB lockScreen = activity.apps_active.get(1);
        assertEquals(app.getString(R.string.update_available_cloud), lockScreen.getInfoText());
        // The adapter shows the notice in the view that otherwise holds the install state.
        View row = activity.lAdapter.getView(1, null, activity.lView);
        assertEquals(lockScreen.getInfoText(), ((TextView) row.findViewById(R.id.aIsInstalled)).getText().toString());
        assertTrue(activity.snackbar.isShownOrQueued());
        activity.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://forum."));

        activity = start();
        View snackbarView = activity.snackbar.getView();
        // A 140-pixel horizontal move between down and up swipes the snackbar away.
        snackbarView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        snackbarView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150));
        idle();
        assertFalse(activity.snackbar.isShownOrQueued());

        assertTrue(MainScreenTest.contextMenu(activity, 1).findItem(R.id.ignoreUpdate).isVisible());
        // Ignoring saves a key made of the package name, "_ignoreupdate_" and the latest version,
        // and clears the notice on this activity at once.
        MainScreenTest.contextItem(activity, 1, R.id.ignoreUpdate);
        assertTrue(prefs().getBoolean(MainScreenTest.LOCK_SCREEN + "_ignoreupdate_8.2.0", false));
        assertNull(activity.apps_active.get(1).getInfoText());

        // After a new start, the saved key keeps the notice, the snackbar and the ignore menu item
        // away.
        activity = start();
        assertNull(activity.apps_active.get(1).getInfoText());
        assertNull(activity.snackbar);
        assertFalse(MainScreenTest.contextMenu(activity, 1).findItem(R.id.ignoreUpdate).isVisible());
    }

    @Test
    public void remoteConfigFetchSetsTriggerAndFallbackButNeverTheLicenceCheck() throws Exception {
        // With no remote config served, the defaults hold: a trigger of 15 and no launch fallback.
        MainActivity activity = start();
        assertEquals(15, activity.reviewTrigCount);
        assertEquals(15, activity.mFirebaseRemoteConfig.getLong("review_trigger_launch"));
        assertFalse(activity.cloudLaunchFallback);

        // licence_check is served as false, yet the check view still shows, because that key does
        // not switch the licence check off.
        serve("remoteconfig.data", "{\"review_trigger_launch\": 3, \"fallback_cloud_launch\": true, \"licence_check\": false}");
        activity = start();
        assertEquals(3, activity.reviewTrigCount);
        assertTrue(activity.cloudLaunchFallback);
        assertTrue(visible(activity.findViewById(R.id.checkView)));
    }

    /**
     * Both events are stamped with the current time and share y = 10, so only x differs between
     * down and up.
     */
    static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
    }
}
