package com.quaveren.nicelock3;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and drives it as a user would. Android creates the manifest's
 * content providers (Firebase's and Picasso's) before any activity; Robolectric leaves that out, so
 * it is done here. Each test starts with the privacy policy agreed and the notification permission
 * asked, unless it says otherwise, and with no cloud server unless it names a file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    Application app;

    @Before
    public void startHost() throws Exception {
        app = startProviders();
        prefs().edit().putBoolean("priv_agreed", true).putBoolean("NotifPermissionEverAsked", true).commit();
    }

    static Application startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        return app;
    }

    /**
     * Closes the activities and puts the process's night mode back to that of the default pref, so
     * that no test starts with another's.
     */
    @After
    public void stopApp() {
        System.clearProperty("firestore.data");
        System.clearProperty("remoteconfig.data");
        for (ActivityController<MainActivity> started : startedControllers) {
            if (!started.get().isDestroyed()) {
                started.destroy();
            }
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** MainActivity's getPreferences(MODE_PRIVATE), named after its class outside the app's package. */
    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    ActivityController<MainActivity> controller;
    private final List<ActivityController<MainActivity>> startedControllers = new ArrayList<>();

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        startedControllers.add(controller);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Installs a package with the given version and activities. */
    void install(String packageName, String versionName, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].packageName = packageName;
            info.activities[i].name = activities[i];
            info.activities[i].applicationInfo = info.applicationInfo;
            info.activities[i].exported = true;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Points a stand-in (firestore.data or remoteconfig.data) at a file holding the given JSON. */
    static void serve(String property, String json) throws Exception {
        File file = File.createTempFile(property, ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty(property, file.getPath());
    }

    /** Taps an item of the toolbar's options menu. */
    static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The drawable resource an options menu item shows. */
    static int icon(MainActivity activity, int id) {
        return shadowOf(menuItem(activity, id).getIcon()).getCreatedFromResId();
    }

    static void tapRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview);
        list.performItemClick(null, position, position);
        idle();
    }

    static List<String> names(List<AppDB> apps) {
        List<String> names = new ArrayList<>();
        for (AppDB module : apps) {
            names.add(module.getName());
        }
        return names;
    }

    /** What the messaging stand-in logged of topic changes since the test began. */
    static String topicLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
