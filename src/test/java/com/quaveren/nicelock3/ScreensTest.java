/*
 * Drives the app's screens under Robolectric with helpers inherited from AppHost: it installs a
 * module, starts MainActivity, then clicks rows, drawer items and menu entries and checks the
 * text, visibility and started intents that follow. Push handling is tested by starting
 * MyFirebaseMessagingService with message-event intents, and the adapters and the country lookup
 * are called directly. The static helpers at the end let the drawer animation run, find the
 * fragment shown in the main container, and read a row's checkbox or a text view.
 */
package com.quaveren.nicelock3;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details screen, the drawer's screens, push notifications and the public adapters. */
public class ScreensTest extends AppHost {

    @Test
    public void infoButtonOpensDetailsWhoseUpdateButtonLaunchesTheModule() {
        // Version 8.1.0 is below the 8.2.0 that the details screen lists as latest, so the module
        // reads as installed with an update available.
        install(MainScreenTest.LOCK_SCREEN, "8.1.0", "com.samsung.systemui.lockstar.settings.main.MainActivity");
        MainActivity main = start();
        // Row 1 of the grid is the lock screen module, as the details below show; the row is built
        // fresh so that its info button can be clicked.
        View row = main.gAdapter.getView(1, null, main.gView);
        row.findViewById(R.id.info_detail_buttongrid).performClick();
        // The click only queues the intent, so it is read back here and used to build the details
        // activity by hand.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(ModuleDetailsActivity.class.getName(), details.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views are bound
        // before the checks.
        ModuleDetailsActivity activity = Robolectric.buildActivity(ModuleDetailsActivity.class, details).setup().get();
        assertEquals("Lock Screen", text(activity, R.id.appName));
        assertEquals("Latest Available Version: 8.2.0", text(activity, R.id.appVersion));
        assertEquals("Update Date: 2024-04-02", text(activity, R.id.updateDate));
        assertEquals("Minimum API: Android 15+", text(activity, R.id.minApi));
        assertEquals("Status: " + app.getString(R.string.update_available_cloud), text(activity, R.id.detailStatus));
        assertEquals("Installed Version: 8.1.0", text(activity, R.id.currentVersion));
        assertTrue(visible(activity.findViewById(R.id.currentVersion)));
        assertTrue(text(activity, R.id.changelog).startsWith("8.2.0: "));
        assertTrue(visible(activity.findViewById(R.id.changelog)));

        // With an update available, the update button starts the launch class that was passed to
        // install.
        activity.findViewById(R.id.updateButton).performClick();
        assertEquals("com.samsung.systemui.lockstar.settings.main.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());

        // A module that is not installed: plain status, no changelog, no update button.
        details.putExtra("APPDB", main.apps_active.get(0));
        activity = Robolectric.buildActivity(ModuleDetailsActivity.class, details).setup().get();
        assertEquals("Status: " + app.getString(R.string.module_is_not_installed), text(activity, R.id.detailStatus));
        assertFalse(visible(activity.findViewById(R.id.changelog)));
        assertFalse(visible(activity.findViewById(R.id.currentVersion)));
        assertFalse(activity.findViewById(R.id.updateButton).isEnabled());
    }

    @Test
    public void drawerOpensScreensAndBackReturnsToModules() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The home item opens the drawer; frames() lets the slide run, because isDrawerOpen
        // reports only a fully opened drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Choosing Changelogs closes the drawer and shows ChangelogsFragment, whose text starts
        // with the module's name, version and date, followed by its changelog.
        nav.getMenu().performIdentifierAction(R.id.nav_changelogs, 0);
        frames(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(screen(activity) instanceof ChangelogsFragment);
        assertEquals("Lock Screen 8.2.0 (2024-04-02)\n" + activity.apps_active.get(1).getChangeLog(),
                ((TextView) screen(activity).getView().findViewById(R.id.fragment_text)).getText().toString());

        // Back pops that fragment, so the container is empty again and the Modules item is checked
        // once more.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(screen(activity));
        assertEquals(R.id.nav_modules, nav.getCheckedItem().getItemId());

        nav.getMenu().performIdentifierAction(R.id.nav_faq, 0);
        idle();
        assertEquals(app.getString(R.string.faq_text),
                ((TextView) screen(activity).getView().findViewById(R.id.fragment_text)).getText().toString());
        // Choosing Modules also removes the shown fragment, without going back.
        nav.getMenu().performIdentifierAction(R.id.nav_modules, 0);
        idle();
        assertNull(screen(activity));
    }

    @Test
    public void notificationSettingsToggleATopicAndSaveTheChoice() {
        // Only Lock Screen is saved as subscribed, so row 1 starts checked and row 0 does not; the
        // prefs checks below show that row 0 is Multi Window.
        prefs().edit().putBoolean("Lock Screen_sub", true).commit();
        MainActivity activity = start();
        // Opening Notification Settings from the menu shows NotificationsFragment and also checks
        // the drawer's notifications item.
        menu(activity, R.id.Notification_Settings_Button);
        assertTrue(screen(activity) instanceof NotificationsFragment);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notifications).isChecked());
        ListView list = screen(activity).getView().findViewById(R.id.notif_listview);
        assertFalse(checkbox(list, 0).isChecked());
        assertTrue(checkbox(list, 1).isChecked());

        // Each click toggles a row: row 0 subscribes Multi Window and row 1 unsubscribes Lock
        // Screen. Topic names drop the space and end in _en.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // The FirebaseMessaging stub logs each change together with the whole topic set, which
        // topicLog reads.
        assertTrue(topicLog().contains("unsubscribed LockScreen_en, topics [") && topicLog().contains("subscribed MultiWindow_en,"));
        assertTrue(prefs().getBoolean("Multi Window_sub", false));
        assertFalse(prefs().getBoolean("Lock Screen_sub", true));
        // The toggle also records that the user made the choice.
        assertTrue(prefs().getBoolean("notification_subs_savedbyuser", false));
        // The row is rebuilt from the adapter, so it shows the new state.
        assertTrue(checkbox(list, 0).isChecked());
    }

    @Test
    public void deliveredMessagePostsItsNotificationAndNewTokenIsLogged() {
        // The title and body travel as gcm.notification extras, which the stub's RemoteMessage
        // turns into a notification part.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Lock Screen 8.3.0")
                .putExtra("gcm.notification.body", "More clock styles.");
        // startCommand sends the intent to onMessageReceived, which posts on a channel named
        // default created at default importance.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", posted.getChannelId());
        assertEquals("Lock Screen 8.3.0", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("More clock styles.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default").getImportance());

        // Without those extras the message is data-only: getNotification gives null, so nothing
        // more is posted and the count stays 1.
        Intent dataOnly = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("module", "Lock Screen");
        Robolectric.buildService(MyFirebaseMessagingService.class, dataOnly).create().startCommand(0, 3);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // The NEW_TOKEN action is routed to onNewToken, which logs under the tag read below.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1");
        Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 2);
        assertEquals("New token received", ShadowLog.getLogsForTag("Firebase New Token").get(0).msg);
    }

    @Test
    public void publicAdaptersBindTheShippedLayouts() {
        MainActivity activity = start();
        ListView parent = new ListView(activity);
        // ListAdapter and GridAdapter take parallel arrays of names, icons and installed flags;
        // true binds the installed string and false the not-installed one.
        View row = new ListAdapter(activity, new String[]{"A"}, new int[]{R.drawable.cloud}, new boolean[]{true}).getView(0, null, parent);
        assertEquals(app.getString(R.string.module_is_installed), ((TextView) row.findViewById(R.id.aIsInstalled)).getText().toString());
        row = new GridAdapter(activity, new String[]{"B"}, new int[]{R.drawable.cloud}, new boolean[]{false}).getView(0, null, parent);
        assertEquals("B", ((TextView) row.findViewById(R.id.aNametxt)).getText().toString());
        assertEquals(app.getString(R.string.module_is_not_installed), ((TextView) row.findViewById(R.id.aIsInstalled)).getText().toString());

        // Icebox (index 3) takes the first module's Android 10 status and gives its Android 11 one.
        ArrayList<AppDB> modules = activity.getAppsDB();
        modules.get(0).setA10support("Yes");
        modules.get(0).setModuleStatus("Stable");
        modules.get(3).setA11support("Partly");
        modules.get(3).setModuleStatus11("Beta");
        ListAdapter_a10 a10 = new ListAdapter_a10(activity, modules);
        // Row 3 shows the values set on module 0, while row 1 has nothing set, so string
        // concatenation prints both of its fields as null.
        assertEquals("Android 10 Support: Yes\nStable", ((TextView) a10.getView(3, null, parent).findViewById(R.id.supStat)).getText().toString());
        assertEquals("Android 10 Support: null\nnull", ((TextView) a10.getView(1, null, parent).findViewById(R.id.supStat)).getText().toString());
        ListAdapter_a11 a11 = new ListAdapter_a11(activity, modules);
        // Row 5 of the Android 11 adapter shows the values set on module 3.
        assertEquals("Android 11 Support: Partly\nBeta", ((TextView) a11.getView(5, null, parent).findViewById(R.id.supStat)).getText().toString());

        // An empty list still gives a list view one view type; a short list binds its system packages.
        parent.setAdapter(new ListAdapter_a10(activity, new ArrayList<>()));
        parent.setAdapter(new ListAdapter_a11(activity, new ArrayList<>()));
        // A one-module list holding module 5, whose fields are cleared next so that its row prints
        // null twice.
        parent.setAdapter(new ListAdapter_a11(activity, new ArrayList<>(modules.subList(5, 6))));
        modules.get(5).setA11support(null);
        modules.get(5).setModuleStatus11(null);
        assertEquals("Android 11 Support: null\nnull", ((TextView) parent.getAdapter().getView(0, null, parent).findViewById(R.id.supStat)).getText().toString());
        assertNull(activity.getA11Notice());
    }

    @Test
    public void userCountryComesFromTheNetworkOrTheSimOfCdmaPhones() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // On a phone that is not CDMA, the network code DE is used and lowercased to de, and the
        // SIM's fr is ignored.
        shadowOf(telephony).setNetworkCountryIso("DE");
        shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("de", MainActivity.getUserCountry(app));
        // On a CDMA phone the SIM country is used instead.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("fr", MainActivity.getUserCountry(app));
        // With an empty SIM code on a CDMA phone the result is nl.
        shadowOf(telephony).setSimCountryIso("");
        assertEquals("nl", MainActivity.getUserCountry(app));
    }

    /** Draws the window frame by frame for a second, as the screen would, so that the drawer slides. */
    static void frames(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        // A bitmap the size of the decor view gives draw() a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 16 ms advance the looper by about a second, and drawing after each step
        // lets the drawer animation move on.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    static Fragment screen(MainActivity activity) {
        // The fragment in the const_layout container, or null when none is shown, as after back.
        return activity.getSupportFragmentManager().findFragmentById(R.id.const_layout);
    }

    static CheckBox checkbox(ListView list, int position) {
        // Builds a fresh view for the position, so it reflects the adapter's current state rather
        // than a row on screen.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.checkBoxNotif);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
