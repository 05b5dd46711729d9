/*
 * Tests the main screen after start(): the bundled module list and its list and grid adapters,
 * each options menu item and whether its choice survives a new start, a row's context menu, the
 * licence check result, the first-start dialogs and the launch counter. A new start() in the same
 * test reads the prefs the earlier activity saved. After a menu choice recreates the activity,
 * controller.get() returns the new instance. The two static helpers at the end call the context
 * menu callbacks directly with a built AdapterContextMenuInfo, so no long press is needed.
 */
package com.quaveren.nicelock3;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The module list on start, the options menu, the context menu, the licence and first-start dialogs. */
public class MainScreenTest extends AppHost {
    /**
     * The bundled order when no sort is chosen. Row 1 is Lock Screen, the module the tests install
     * as LOCK_SCREEN.
     */
    static final String[] DEFAULT_ORDER = {"Multi Window", "Lock Screen", "Edge Lighting+", "Icebox",
            "App Booster", "Battery Stats", "System Stats", "Event Watch"};
    /**
     * The same eight names, sorted alphabetically.
     */
    static final String[] ABC_ORDER = {"App Booster", "Battery Stats", "Edge Lighting+", "Event Watch",
            "Icebox", "Lock Screen", "Multi Window", "System Stats"};
    static final String LOCK_SCREEN = "com.samsung.systemui.lockstar";

    @Test
    public void startListsBundledModulesInDefaultOrderWithInstallState() {
        // 8.2.0 is the latest Lock Screen version, so the row shows the installed text and no
        // update notice.
        install(LOCK_SCREEN, "8.2.0");
        MainActivity activity = start();

        assertEquals(Arrays.asList(DEFAULT_ORDER), names(activity.apps_active));
        // getView is called directly on both adapters, so list and grid rows are both checked even
        // though only one of the two views is visible.
        View row = activity.lAdapter.getView(1, null, activity.lView);
        assertEquals("Lock Screen", ((TextView) row.findViewById(R.id.aNametxt)).getText().toString());
        assertEquals(app.getString(R.string.module_is_installed), ((TextView) row.findViewById(R.id.aIsInstalled)).getText().toString());
        // A grid row uses its own name view id, but the same id for the install state.
        row = activity.gAdapter.getView(0, null, activity.gView);
        assertEquals("Multi Window", ((TextView) row.findViewById(R.id.aNametxtGrid)).getText().toString());
        assertEquals(app.getString(R.string.module_is_not_installed), ((TextView) row.findViewById(R.id.aIsInstalled)).getText().toString());
    }

    @Test
    public void gridListSwitchIsSavedAndUsedAtNextStart() {
        MainActivity activity = start();
        // The switch saves the list's visibility, GONE while the grid shows, and the icon then
        // offers the list view back.
        menu(activity, R.id.action_gridlist);
        assertEquals(View.GONE, prefs().getInt("ListVisibility", 0));
        assertTrue(visible(activity.gView));
        assertFalse(visible(activity.lView));
        assertEquals(R.drawable.round_view_list_24, icon(activity, R.id.action_gridlist));

        // The new start reads ListVisibility, so the list stays hidden and the icon matches.
        activity = start();
        assertEquals(View.GONE, activity.lView.getVisibility());
        assertEquals(R.drawable.round_view_list_24, icon(activity, R.id.action_gridlist));
    }

    @Test
    public void nightModeChoiceIsSavedAndRecreatesWithItsIcon() {
        MainActivity activity = start();
        assertEquals(R.drawable.round_brightness_3_24, icon(activity, R.id.action_nightmode));
        // The item opens a popup whose checked entry is the current mode, which is day by default.
        menu(activity, R.id.action_nightmode);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.menupop_day).isChecked());

        // The listener is called directly, as if the night entry were tapped. The choice is saved
        // and the activity is recreated, so the icon is read from controller.get().
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menupop_night));
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().getInt("NightModeState", 1));
        MainActivity recreated = controller.get();
        assertTrue(recreated != activity);
        assertEquals(R.drawable.round_wb_sunny_24, icon(recreated, R.id.action_nightmode));
    }

    @Test
    public void sortDialogSwitchesOrderAndTheChoiceIsUsedAtNextStart() {
        MainActivity activity = start();
        menu(activity, R.id.Sort_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the default order and position 0 the alphabetical one. A click sorts the
        // current activity's list at once, with no restart.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(ABC_ORDER), names(activity.apps_active));
        assertTrue(prefs().getBoolean("ABCSortEnabled", false));

        activity = start();
        assertEquals(Arrays.asList(ABC_ORDER), names(activity.apps_active));
        menu(activity, R.id.Sort_button);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Choosing position 1 restores the default order and saves ABCSortEnabled as false.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(DEFAULT_ORDER), names(activity.apps_active));
        assertFalse(prefs().getBoolean("ABCSortEnabled", true));
    }

    @Test
    public void hideNotInstalledIsSavedAndListsOnlyInstalledModules() {
        install(LOCK_SCREEN, "8.2.0");
        MainActivity activity = start();
        // Hiding recreates the activity, and the new one lists only the installed Lock Screen,
        // with the item checked.
        menu(activity, R.id.hideapps_button);
        assertTrue(prefs().getBoolean("hideNotInstalled", false));
        assertTrue(controller.get() != activity);
        assertEquals(Arrays.asList("Lock Screen"), names(controller.get().apps_active));
        assertTrue(menuItem(controller.get(), R.id.hideapps_button).isChecked());
    }

    @Test
    public void amoledBackgroundSwapsTheGridBackgroundInNightMode() {
        // As after the start that switched the process to night mode.
        prefs().edit().putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_YES).commit();
        // AppHost resets the process night mode to off after each test, so the mode is set here to
        // match the saved pref.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        MainActivity activity = start();
        // In night mode without the AMOLED choice, the grid uses the rounded list item background.
        assertEquals(R.drawable.listitem_roundedge, shadowOf(activity.gView.getBackground()).getCreatedFromResId());
        // Ticking the AMOLED item saves the choice and swaps the grid background on the same
        // activity, without recreating it.
        menu(activity, R.id.amoledBG_button);
        assertTrue(prefs().getBoolean("amoledBG_in_night", false));
        assertEquals(R.drawable.grid_bg_amoled, shadowOf(activity.gView.getBackground()).getCreatedFromResId());

        activity = start();
        assertEquals(R.drawable.grid_bg_amoled, shadowOf(activity.gView.getBackground()).getCreatedFromResId());
        assertTrue(menuItem(activity, R.id.amoledBG_button).isChecked());
    }

    @Test
    public void labModulesAndAndroidVersionTogglesSaveTheirCheckedState() {
        MainActivity activity = start();
        // Both toggles start checked by default.
        assertTrue(menuItem(activity, R.id.updatesBasedOnAndroidVer).isChecked());
        // Each tap flips compareForUsersAndroidVer and shows a toast for the new state.
        menu(activity, R.id.updatesBasedOnAndroidVer);
        assertFalse(prefs().getBoolean("compareForUsersAndroidVer", true));
        assertEquals(app.getString(R.string.androidSpecificVersionToastOff), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.updatesBasedOnAndroidVer);
        assertTrue(prefs().getBoolean("compareForUsersAndroidVer", false));
        assertEquals(app.getString(R.string.androidSpecificVersionsToast), ShadowToast.getTextOfLatestToast());

        assertTrue(menuItem(activity, R.id.showGLAB).isChecked());
        menu(activity, R.id.showGLAB);
        assertFalse(prefs().getBoolean("showLabModules", true));
        // The checked state is read from controller.get(), the activity after the tap.
        assertFalse(menuItem(controller.get(), R.id.showGLAB).isChecked());
    }

    @Test
    public void linksOpenStorePageForumAndShareChooser() {
        MainActivity activity = start();
        // By default the purchase item opens the market link to the paid package.
        menu(activity, R.id.purchase_button);
        assertEquals("market://details?id=com.quaveren.nicelock3Paid", shadowOf(app).getNextStartedActivity().getDataString());
        menu(activity, R.id.XDA_button);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://forum."));
        menu(activity, R.id.Share_button);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_body)));

        // Without a store app the web page opens.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, the market link resolves to nothing, so the purchase item falls
        // back to this web URL once an activity handles it.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid"));
        // The resolve info is registered for exactly this intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser());
        menu(activity, R.id.purchase_button);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void resetAdConsentDoesNothingInThisBuild() {
        MainActivity activity = start();
        // The item exists, and choosing it leaves the activity running.
        menu(activity, R.id.reset_ad_consent);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstStartShowsPrivacyPolicyAndAgreeAsksNotificationPermission() {
        // Both first-start flags are cleared, overriding what AppHost sets.
        prefs().edit().putBoolean("priv_agreed", false).putBoolean("NotifPermissionEverAsked", false).commit();
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The policy loads from the bundled asset. No permission is asked while the dialog is
        // open.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((WebView) dialog.findViewById(R.id.webview_dialog)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Agreeing saves priv_agreed, and only then is POST_NOTIFICATIONS requested.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("priv_agreed", false));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Offline, the bundled copy; Exit closes the app.
        prefs().edit().putBoolean("priv_agreed", false).commit();
        // A null active network makes the device offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = start();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((WebView) dialog.findViewById(R.id.webview_dialog)).getLastLoadedUrl());
        // Exit finishes the activity and leaves priv_agreed false, so the dialog shows again at
        // the next start.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("priv_agreed", true));

        // The menu shows the policy again.
        menu(start(), R.id.priv_pol_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndDenialIsToldAndSaved() {
        // Only the permission flag is cleared. The policy stays agreed, so start asks for the
        // permission straight away.
        prefs().edit().putBoolean("NotifPermissionEverAsked", false).commit();
        MainActivity activity = start();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The result is passed in by hand, since Robolectric does not answer permission requests.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.notification_permisson_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("NotifPermissionEverAsked", false));

        // The flag saved on denial keeps the next start from asking again.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void licenceRefusalBlocksTheListsButTheRetryReasonDoesNot() throws Exception {
        // In these tests the licence check ends in a refusal: the check view takes the place of
        // both lists, and a toast tells why.
        MainActivity activity = start();
        assertTrue(visible(activity.findViewById(R.id.checkView)));
        assertFalse(visible(activity.lView));
        assertFalse(visible(activity.gView));
        assertEquals("Blocked licence", ShadowToast.getTextOfLatestToast());
        // The two images open the store pages of the free and paid packages.
        activity.findViewById(R.id.imageViewfree).performClick();
        assertEquals("market://details?id=com.quaveren.nicelock3", shadowOf(app).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.imageViewpaid).performClick();
        assertEquals("market://details?id=com.quaveren.nicelock3Paid", shadowOf(app).getNextStartedActivity().getDataString());

        // The callback is built by reflection, with the activity as its outer instance;
        // setAccessible lets the test use the constructor whatever its access.
        Constructor<?> callbackClass = Class.forName(MainActivity.class.getName() + "$MyLicenseCheckerCallback").getDeclaredConstructor(MainActivity.class);
        callbackClass.setAccessible(true);
        LicenseCheckerCallback callback = (LicenseCheckerCallback) callbackClass.newInstance(activity);
        // The views are first put in the unlocked state, so that each callback's effect shows.
        activity.findViewById(R.id.checkView).setVisibility(View.GONE);
        activity.lView.setVisibility(View.VISIBLE);
        // dontAllow with 291 leaves the lists shown, while applicationError(3) brings the check
        // view back.
        callback.dontAllow(291);
        idle();
        assertFalse(visible(activity.findViewById(R.id.checkView)));
        assertTrue(visible(activity.lView));
        callback.applicationError(3);
        idle();
        assertTrue(visible(activity.findViewById(R.id.checkView)));
    }

    @Test
    public void reviewIsAskedPastTheTriggerAndTheLaunchCounterIsSaved() {
        // At 15 launches, equal to the default trigger, no review is tried; the count must exceed
        // the trigger.
        prefs().edit().putInt("app_launch_count", 15).commit();
        start();
        assertFalse(ShadowLog.getLogsForTag("LCount").toString().contains("Try to show review."));
        // The counter is saved on stop, unchanged here, because no row was launched.
        controller.pause().stop().destroy();
        assertEquals(15, prefs().getInt("app_launch_count", 0));

        prefs().edit().putInt("app_launch_count", 16).commit();
        MainActivity activity = start();
        assertTrue(ShadowLog.getLogsForTag("LCount").toString().contains("Try to show review."));
        // Tapping row 0 counts as a launch even though Multi Window is not installed here, so 16
        // becomes 17 when the activity stops.
        tapRow(activity, 0);
        controller.pause().stop().destroy();
        assertEquals(17, prefs().getInt("app_launch_count", 0));
    }

    @Test
    public void installStateIsReadAgainOnResume() {
        MainActivity activity = start();
        assertFalse(activity.apps_active.get(1).getInstall_status());
        // The package is installed while the activity runs. A pause and resume read the install
        // state again, with no new start.
        install(LOCK_SCREEN, "8.1.0");
        controller.pause().resume();
        assertTrue(activity.apps_active.get(1).getInstall_status());

        // Removal is also seen on resume, and the row loses its info text.
        shadowOf(app.getPackageManager()).removePackage(LOCK_SCREEN);
        controller.pause().resume();
        assertFalse(activity.apps_active.get(1).getInstall_status());
        assertNull(activity.apps_active.get(1).getInfoText());
    }

    @Test
    public void contextMenuCopiesPinsAndOpensSettingsOnlyForInstalledModules() {
        install(LOCK_SCREEN, "8.2.0");
        MainActivity activity = start();
        ContextMenu menu = contextMenu(activity, 1);
        // The header joins the name and the installed version, and the copy item puts the same
        // text on the clipboard.
        assertEquals("Lock Screen 8.2.0", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
        // With the latest version installed, the ignore item stays hidden.
        assertFalse(menu.findItem(R.id.ignoreUpdate).isVisible());

        contextItem(activity, 1, R.id.context_package);
        assertEquals("Lock Screen 8.2.0", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The pinned shortcut's id is the module name.
        contextItem(activity, 1, R.id.context_shortcut);
        assertEquals("Lock Screen", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        contextItem(activity, 1, R.id.context_appsettings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + LOCK_SCREEN, settings.getDataString());

        // Multi Window is not installed, so both actions only show a toast: no activity starts and
        // no second shortcut is pinned.
        contextItem(activity, 0, R.id.context_shortcut);
        assertEquals("Multi Window is not installed.", ShadowToast.getTextOfLatestToast());
        contextItem(activity, 0, R.id.context_appsettings);
        assertEquals("Multi Window" + app.getString(R.string.is_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
    }

    static ContextMenu contextMenu(MainActivity activity, int position) {
        // The menu is built directly and onCreateContextMenu is called on it, so item visibility
        // can be read without a long press. The row serves as both position and id, and the target
        // view is null.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.lView, new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    /** Chooses an item of a row's context menu. */
    static void contextItem(MainActivity activity, int position, int id) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The subclass hands the row to onContextItemSelected through getMenuInfo, which is where
        // the position is read.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        activity.onContextItemSelected(item);
        idle();
    }

    /**
     * A bare resolve entry for the browser, with only its package and class names set.
     */
    static android.content.pm.ResolveInfo browser() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.Browser";
        return info;
    }
}
