/*
 * Runs the main screen, which lists modules in a list or a grid, launches them, and opens side
 * screens as fragments from a navigation drawer. onCreate reads the stored preferences and shows
 * the module list built from a bundled JSON asset right away, then replaces it with the Firestore
 * NewDB collection once that fetch succeeds. `apps` holds the whole list and `apps_active` holds
 * what the adapters show, so any change to `apps_active` must be followed by updateData or
 * notifyDataSetChanged on both adapters. Remote Config supplies the review threshold and chooses
 * which launch routine item clicks use. A launch counter kept in memory drives the in-app review
 * prompt in onResume and is written to preferences in onDestroy.
 */
package com.quaveren.nicelock3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;
import com.google.android.material.transition.platform.MaterialSharedAxis;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ListAdapter2.ModuleClickListener, GridAdapter2.ModuleClickListener {
    // global vars
    Snackbar snackbar11;
    /**
     * Collects the modules that processFirestoreData builds from the cloud snapshot and is
     * returned from it; onCreate then assigns the result to `apps`.
     */
    private ArrayList<AppDB> appDBList;
    /**
     * Intercepts Back while a drawer fragment or a details launch has enabled it, so the drawer
     * selection can be set back to the module list before the normal back handling runs.
     */
    private OnBackPressedCallback onBackPressedCallback;
    /**
     * Lowercase two-letter country code from getUserCountry, or "nl" when none can be read.
     */
    String usrCountry;
    /**
     * updateToast is set by CheckforUpdates once any module has a newer server version; the other
     * three mirror preference keys of the same names.
     */
    boolean updateToast, hideNotInstalled, showLabModules, notifPermAsked;
    ListView lView;
    GridView gView;
    ListAdapter2 lAdapter;
    GridAdapter2 gAdapter;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    NavigationView nvDrawer;
    Snackbar snackbar;
    /**
     * Set to true only inside the privacy dialog's agree handler, so showPrivPolicy returns
     * whatever value it held when the dialog opened.
     */
    boolean resultpriv;
    /**
     * Latest NewDB snapshot; it must be assigned before processFirestoreData runs, because that
     * method reads only this field.
     */
    private QuerySnapshot querySnapshot;
    private DrawerLayout drawerLayout;
    /**
     * Counts topic subscriptions that succeeded during this activity instance; subscribeAllApps
     * persists it only when it reaches `apps.size()`.
     */
    int successful_initial_subs;
    /**
     * Keeps subscribeAllApps to one run per activity instance, even if processFirestoreData runs
     * again.
     */
    boolean called;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started. Both outcomes store NotifPermissionEverAsked, so onCreate
     * never asks again after a denial; a denial also shows a toast.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
                if (isGranted) {
                    editor.putBoolean("NotifPermissionEverAsked", true);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.notification_permisson_not_granted, Toast.LENGTH_LONG).show();
                    editor.putBoolean("NotifPermissionEverAsked", true);
                }
                editor.apply();
            });

    /**
     * mInd is the loop index that subscribeAllApps uses.
     */
    int adnumber = 0, ads_showed = 0, mInd;
    /**
     * Launches counted in this session plus the stored count; the launch routines increase it, and
     * it is reset after a review flow and saved in onDestroy.
     */
    int app_launch_count_pers = 0;
    int consent_count = 0, ad_last = 0, navDrawerSelectedid = 0;
    /**
     * isCloudupdated turns true once processFirestoreData has finished, and other screens read it
     * through isCloudupdated().
     */
    boolean priv_agreed = false, isCloudupdated = false;
    /**
     * Set at the end of onCreate's drawer setup and cleared at the start of onResume.
     */
    private boolean onCreateRunned = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created only when the licence check runs; licenceResult posts its UI work to it.
     */
    private Handler licHandler;
    GetAdUtil adUtil;
    /**
     * `apps_active` is either the same list object as `apps` or `apps_hidenotinstalled`, so
     * sorting `apps_active` can reorder `apps` as well.
     */
    public ArrayList<AppDB> apps = new ArrayList<>(), apps_active = new ArrayList<>(), apps_hidenotinstalled = new ArrayList<>();
    LicenseChecker checker;
    /**
     * Touch-down and touch-up coordinates that the update snackbar's swipe detector compares.
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    /**
     * JSON text of launch configs keyed by module name; while it is empty, checkInstall_status
     * skips its fallback package lookup.
     */
    String noticeStringA11, cloudRunConfig = "";
    /**
     * Launch count that must be exceeded before a review is requested; it stays 15 until Remote
     * Config delivers review_trigger_launch.
     */
    long reviewTrigCount = 15;
    /**
     * false by default, so clicks use launch_moduleCloud until Remote Config sets
     * fallback_cloud_launch to true.
     */
    boolean cloudLaunchFallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Pref code
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Content transitions are requested before setContentView, since requestFeature cannot be
        // called afterwards. The Material container-transform callbacks let the shared logo in
        // launchModuleDetailsActivity morph between the screens.
        setEnterSharedElementCallback(new MaterialContainerTransformSharedElementCallback());
        setExitSharedElementCallback(new MaterialContainerTransformSharedElementCallback());

        // Activity-private preference store; every key this class reads or writes lives in it.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        // Defaults are list view, day mode, lab modules shown and an empty launch count;
        // onCreateOptionsMenu reads the same keys with the same defaults, so the menu matches what
        // is shown.
        int listVisibility = prefs.getInt("ListVisibility", View.VISIBLE);
        final int nightmodestate = prefs.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
        priv_agreed = prefs.getBoolean("priv_agreed", false);
        boolean sort_abc = prefs.getBoolean("ABCSortEnabled", false);
        hideNotInstalled = prefs.getBoolean("hideNotInstalled", false);
        showLabModules = prefs.getBoolean("showLabModules", true);
        notifPermAsked = prefs.getBoolean("NotifPermissionEverAsked", false);
        app_launch_count_pers = prefs.getInt("app_launch_count", 0);
        Log.d("LCount", "Retrieved launch counter: " + app_launch_count_pers);
        usrCountry = getUserCountry(this);

        // Remote config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The minimum fetch interval is 43200 s, i.e. 12 hours between real fetches. The
        // completion callback runs later on the main thread, so during onCreate reviewTrigCount
        // and cloudLaunchFallback still hold their field defaults. The click listeners read
        // cloudLaunchFallback at click time, so they pick up the fetched value.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults serve every getBoolean or getLong call made before any fetch has been
        // activated, including the licence_check read further down.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d("RemoteConfig", "Config params updated: " + updated);
                            // Only a successful fetch updates these two fields; a failed fetch
                            // leaves the defaults of 15 launches and cloud launching.
                            reviewTrigCount = mFirebaseRemoteConfig.getLong("review_trigger_launch");
                            Log.d("RemoteConfig", "New trigger: " + reviewTrigCount);
                            cloudLaunchFallback=mFirebaseRemoteConfig.getBoolean("fallback_cloud_launch");
                        } else {
                            Log.d("RemoteConfig", "Fetch failed");
                        }
                    }
                });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        adUtil = new GetAdUtil();
        appDBList = new ArrayList<>();

        // Instantiate a WebView before switching night mode to avoid the WebView night mode issue
        if (nightmodestate != AppCompatDelegate.MODE_NIGHT_NO) {
            try {
                new WebView(getApplicationContext());
            } catch (Exception e) {
                Log.e("WebView", "Got exception while trying to instantiate WebView to avoid night mode issue. Ignoring problem.");
            }
        }
        // The night mode is applied before setContentView, so the layout is inflated with the
        // stored day or night theme.
        AppCompatDelegate.setDefaultNightMode(nightmodestate);
        // From API 27 up the decor no longer fits system windows and the content draws edge to
        // edge; on older versions the system insets are kept.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1);
        // Applies wallpaper-based colours on devices that support them, combined with the app's
        // overlay style; other devices keep the static theme.
        DynamicColors.applyToActivityIfAvailable(
                this,
                new DynamicColorsOptions.Builder()
                        .setThemeOverlay(R.style.AppTheme_Overlay)
                        .build());
        setContentView(R.layout.activity_main);

        // Priv Policy
        if (!priv_agreed) {
            // The dialog is asynchronous and cannot be cancelled, so onCreate goes on building the
            // list behind it; the agree or exit buttons decide later.
            showPrivPolicy();
        }

        // Licence chk code
        if (mFirebaseRemoteConfig.getBoolean("licence_check")) {
            String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
            // AESObfuscator salt
            byte[] SALT = new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("Device Id", deviceId);

            // The no-argument Handler is bound to the main thread's looper, so work that
            // licenceResult posts here can touch views.
            licHandler = new Handler();

            LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            checker = new LicenseChecker(
                    this, new ServerManagedPolicy(this,
                    new AESObfuscator(SALT, getPackageName(), deviceId)),
                    BASE64_PUBLIC_KEY
            );
            // The answer arrives asynchronously in MyLicenseCheckerCallback.
            checker.checkAccess(mLicenseCheckerCallback);
        }

        //noinspection ConstantValue
        if (priv_agreed && !notifPermAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Ask for the notification permission if it isn't granted yet
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
            } else {
                // Asked only on API 33 and up, when privacy was already agreed and the request was
                // never made before. On a first run the agree button in showPrivPolicy makes this
                // request instead.
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button shows a menu icon and opens or closes the drawer in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.round_menu_24);
        nvDrawer = findViewById(R.id.nav_view);
        // Setup drawer view
        setupDrawerContent(nvDrawer);
        onCreateRunned = true;
        // The callback is created disabled. Its handler puts the drawer check back on the module
        // list, then switches itself off and re-dispatches Back, so the default behaviour pops the
        // fragment or finishes the activity without calling this handler again. It then turns
        // itself back on.
        onBackPressedCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (nvDrawer.getCheckedItem().getItemId() != R.id.nav_modules) {
                    nvDrawer.setCheckedItem(R.id.nav_modules);
                }
                onBackPressedCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                onBackPressedCallback.setEnabled(true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // onResume runs right after onCreate and disables the callback again, so it is active only
        // after selectDrawerItem or launchModuleDetailsActivity enables it.
        onBackPressedCallback.setEnabled(true);

        // Create apps actual code
        {
            final PackageManager pm = getPackageManager();
            // Local copy of the module database, bundled in the assets
            apps = getLocalDBCopy();

            if (sort_abc) {
                ABCSort(apps);
            } else {
                DefaultSort(apps);
            }
            // This is an alias, not a copy. checkInstall_status and later sorts act on the same
            // objects as `apps`.
            apps_active = apps;

            // Checking if apps are installed
            checkInstall_status(pm);

            //If the user prefers only showing the apps which are installed, we do it here
            if (hideNotInstalled) {
                // Keeps only modules flagged as installed. If none are installed the filtered list
                // is empty, and getAppsDB then falls back to `apps`.
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getInstall_status()) {
                        apps_hidenotinstalled.add(apps.get(i));
                    }
                }
                apps_active = apps_hidenotinstalled;
            }


            //Initiating the ListView and Grid View Adapters
            gView = findViewById(R.id.gridview);
            // Both adapters start from the same `apps_active` list, and only one of the two views
            // is visible at a time.
            gAdapter = new GridAdapter2(this, apps_active, this);
            gView.setAdapter(gAdapter);
            // Fixing grid view bg color in AMOLED night mode
            int currentNightMode = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK);
            int mode = AppCompatDelegate.getDefaultNightMode();

            // && binds tighter than ||, so the grid background changes when night is forced on, or
            // when the mode follows the system and the current configuration is night.
            if (mode == AppCompatDelegate.MODE_NIGHT_YES || mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM && currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                // Night mode is active
                if (!prefs.getBoolean("amoledBG_in_night", false)) {
                    // With the AMOLED option off, the grid gets the rounded list-item background;
                    // with it on, it gets the AMOLED grid background.
                    gView.setBackgroundResource(R.drawable.listitem_roundedge);
                } else {
                    gView.setBackgroundResource(R.drawable.grid_bg_amoled);
                }
            }
            // A long press on a row or cell opens onCreateContextMenu, whose menuInfo position
            // indexes `apps_active`.
            registerForContextMenu(gView);
            // The fade-in starts 500 ms after being triggered and lasts 1000 ms. fillAfter is
            // false, so the views return to their normal state once it ends.
            final Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in_with_scale);
            fadeInAnim.setFillAfter(false);
            fadeInAnim.setDuration(1000);
            fadeInAnim.setStartOffset(500);

            lView = findViewById(R.id.listview);
            lAdapter = new ListAdapter2(this, apps_active, this);
            lView.setAdapter(lAdapter);
            registerForContextMenu(lView);

            // Success callbacks run on the main thread. A failure only logs, and the bundled list
            // stays on screen.
            FirebaseFirestore firestore_instance = FirebaseFirestore.getInstance();
            firestore_instance
                    .collection("NewDB")
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            // processFirestoreData reads the snapshot from this field, so it is
                            // stored before that call.
                            querySnapshot = queryDocumentSnapshots;
                            // While processFirestoreData runs, `apps` still holds the previous
                            // list, and its subscription check compares against that list's size.
                            apps = processFirestoreData();

                            if (sort_abc) {
                                ABCSort(apps);
                            } else {
                                DefaultSort(apps);
                            }
                            // The cloud list goes through the same sort, install check, update
                            // check and filter steps as the bundled list.
                            apps_active = apps;

                            // Checking if apps are installed
                            checkInstall_status(pm);
                            // Update checking
                            CheckforUpdates();

                            if (hideNotInstalled) {
                                // The filtered list is cleared before it is refilled; otherwise
                                // the bundled modules from onCreate would stay in it next to the
                                // cloud ones.
                                apps_hidenotinstalled.clear();
                                for (int i = 0; i < apps.size(); i++) {
                                    if (apps.get(i).getInstall_status()) {
                                        apps_hidenotinstalled.add(apps.get(i));
                                    }
                                }
                                apps_active = apps_hidenotinstalled;
                            }
                            // Both adapters receive the new active list, which replaces the
                            // bundled data they were built with.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lAdapter.updateData(apps_active);
                                    gAdapter.updateData(apps_active);
                                }
                            });

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w("NewDB", "Error getting documents.", e);
                        }
                    });


            // listVisibility stores a View visibility constant written by the grid/list toggle;
            // any value other than VISIBLE starts the screen in grid mode.
            if (listVisibility == View.VISIBLE) {
                lView.startAnimation(fadeInAnim);
            } else {
                lView.setVisibility(View.GONE);
                gView.setVisibility(View.VISIBLE);
                gView.startAnimation(fadeInAnim);

            }
            // Runs once on the bundled data; the Firestore success path runs it again on cloud
            // data, so the update snackbar can show twice.
            CheckforUpdates();
            // The app bar uses the same animation instance as the list or grid, so both fade in
            // together.
            AppBarLayout appbar = findViewById(R.id.appBarLayout);
            appbar.startAnimation(fadeInAnim);
            //Setting on item click listener for List View
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The flag is read on each click. When true, launch_module tries the stored class
                // and then fixed fallback class names by case position; otherwise
                // launch_moduleCloud tries the stored class and then the module's run configs.
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position_in, long id) {
                    //launch_module code
                    if(cloudLaunchFallback) {
                        launch_module(position_in);
                    }else{
                        launch_moduleCloud(position_in);
                    }
                }
            });
            // The grid uses the same choice of launch routine as the list, with positions indexing
            // `apps_active`.
            gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position_in, long id) {
                    //launch_module code

                    if(cloudLaunchFallback) {
                        launch_module(position_in);
                    }else{
                        launch_moduleCloud(position_in);
                    }

                }
            });
            gView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // A full adapter refresh once scrolling stops redraws every visible cell.
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Removing jittering of the icons
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Refresh the adapter
                        gAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }// end of creating apps

        // Logs the main screen for Analytics; selectDrawerItem logs the same name when the module
        // list is chosen again.
        mFirebaseAnalytics.setCurrentScreen(this, "MainScreen", this.getClass().getSimpleName());
    }

    /**
     * Shared by adapter clicks (through onModuleClick) and the context menu's details entry. It
     * enables the back callback, passes the whole AppDB plus its single fields as extras, and
     * starts ModuleDetailsActivity. With a row view it uses a scene transition on the logo; with a
     * null view it starts without one.
     */
    public void launchModuleDetailsActivity(Context context, AppDB moduleData, View mview) {
        onBackPressedCallback.setEnabled(true);
        Intent intent = new Intent(context, ModuleDetailsActivity.class);
        intent.putExtra("APPDB", moduleData);
        intent.putExtra("APP_LOGO", moduleData.getImage());
        intent.putExtra("APP_NAME", moduleData.getName());
        intent.putExtra("APP_VERSION", moduleData.getLatestVersion());
        intent.putExtra("PACKAGE_NAME", moduleData.getPackageName());
        intent.putExtra("CLASS_NAME", moduleData.getClassname());
        intent.putExtra("INSTALL_STATUS", moduleData.getInstall_status());
        intent.putExtra("INFO_TEXT", moduleData.getInfoText());
        intent.putExtra("DRAWABLE_URL", moduleData.getDrawableURL());
        if (moduleData.getRunConfig() != null && !moduleData.getRunConfig().isEmpty()) {
            // The run config is sent as Map.toString text, e.g. {1={package=a.b, class=a.b.C}},
            // not as JSON, and only when it is non-empty.
            intent.putExtra("RUN_CONFIG", moduleData.getRunConfig().toString());
        }
        if (mview != null) {
            ImageView logoImage;
            // Row and cell layouts use different view ids, so the visible view decides which ids
            // are looked up.
            if (lView.getVisibility() == View.VISIBLE) {
                logoImage = mview.findViewById(R.id.appIconV);
                ViewCompat.setTransitionName(logoImage, "sharedLogo");
                TextView nameTxt = mview.findViewById(R.id.aNametxt);
                ViewCompat.setTransitionName(nameTxt, "sharedAppName");
            } else {
                logoImage = mview.findViewById(R.id.appIconIV);
                ViewCompat.setTransitionName(logoImage, "sharedLogo");
                TextView nameTxt = mview.findViewById(R.id.aNametxtGrid);
                ViewCompat.setTransitionName(nameTxt, "sharedAppName");
            }
            // Only the logo is passed as a shared-element pair; it must carry the same transition
            // name as the matching view in the details screen.
            Pair<View, String> p1 = Pair.create(logoImage, "sharedLogo");
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1);
            TransitionInflater inflater = TransitionInflater.from(this);
            inflater.inflateTransition(R.transition.change_image_transform);
            context.startActivity(intent, options.toBundle());
        } else {
            // Without a source view there is nothing to animate from, so the activity starts
            // plainly.
            context.startActivity(intent);
        }
    }

    /**
     * Adapter callback for both views; it forwards the tapped module and its row view to
     * launchModuleDetailsActivity.
     */
    @Override
    public void onModuleClick(AppDB moduleData, View mview) {
        launchModuleDetailsActivity(this, moduleData, mview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        // Handle item selection
        int id = item.getItemId();
        // One editor serves every branch, including the popup and dialog listeners that commit
        // later, after this method has returned.
        final SharedPreferences.Editor editor = prefs.edit();
        // Toggles grid and list with a shared-axis Y transition over const_layout, and stores the
        // list's new visibility (VISIBLE or GONE) for the next start. The icon shows the mode a
        // tap will switch to.
        if (id == R.id.action_gridlist) {
            MaterialSharedAxis sharedAxis = new MaterialSharedAxis(MaterialSharedAxis.Y, true);
            TransitionManager.beginDelayedTransition((findViewById(R.id.const_layout)), sharedAxis);

            if (gView.getVisibility() != View.VISIBLE) {
                lView.setVisibility(View.GONE);
                gView.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.round_view_list_24);
                editor.putInt("ListVisibility", lView.getVisibility());
                editor.commit();
            } else {
                gView.setVisibility(View.GONE);
                lView.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.round_view_module_24);
                editor.putInt("ListVisibility", lView.getVisibility());
                editor.commit();

            }
            return true;
        } else if (id == R.id.action_nightmode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The popup is anchored to the toolbar view of the night-mode action.
                View anchorView = findViewById(R.id.action_nightmode);
                PopupMenu popup = new PopupMenu(this, anchorView);
                popup.inflate(R.menu.night_menu);
                // The code expects the night menu's items to be ordered night, day, system,
                // because indexes 2, 1 and 0 are checked for follow-system, no and yes.
                int mode = prefs.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
                switch (mode) {
                    case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                        popup.getMenu().getItem(2).setChecked(true);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_NO:
                        popup.getMenu().getItem(1).setChecked(true);
                        break;
                    case AppCompatDelegate.MODE_NIGHT_YES:
                        popup.getMenu().getItem(0).setChecked(true);
                        break;
                }
                popup.show();
                // Every choice commits the mode and recreates the activity, so onCreate applies it
                // through setDefaultNightMode. Only the follow-system choice also applies it
                // immediately.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menupop_day:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
                                editor.commit();
                                recreate();
                                break;
                            case R.id.menupop_night:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_YES);
                                editor.commit();
                                recreate();
                                break;
                            case R.id.menupop_systemnight:
                                editor.putInt("NightModeState", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                editor.commit();
                                recreate();
                                break;
                        }
                        // Returning false reports the click as unhandled to the popup.
                        return false;
                    }
                });
            } else {
                // Below API 28 there is no popup; each tap switches between forced night and
                // forced day, stores the result and recreates the activity.
                if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES);
                    editor.putInt("NightModeState", AppCompatDelegate.getDefaultNightMode());
                    editor.commit();
                    recreate();
                } else {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO);
                    editor.putInt("NightModeState", AppCompatDelegate.getDefaultNightMode());
                    editor.commit();
                    recreate();
                }
            }
        } else if (id == R.id.purchase_button) {
            // The market: URI opens the store app. If no app handles it, the same page opens
            // through its https address.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.quaveren.nicelock3Paid")));
            } catch (ActivityNotFoundException notFound) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid")));
            }
        } else if (id == R.id.XDA_button) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
            } catch (ActivityNotFoundException notFound) {
            }
        } else if (id == R.id.Sort_button) {
            // The checked item follows the stored preference: 0 for alphabetical, 1 for the
            // default order.
            String[] ITEMS = {getString(R.string.sortdialog_option_abc), getString(R.string.sortdialog_option_default)};
            int decision = prefs.getBoolean("ABCSortEnabled", false) ? 0 : 1;
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.dialog_sort_question))
                    .setSingleChoiceItems(ITEMS, decision, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                            switch (i) {
                                case 0:
                                    // The list shown is sorted in place and both adapters are
                                    // notified; the choice is stored so onCreate and the Firestore
                                    // path sort the same way.
                                    ABCSort(apps_active);
                                    editor.putBoolean("ABCSortEnabled", true);
                                    editor.commit();
                                    gAdapter.notifyDataSetChanged();
                                    lAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    DefaultSort(apps_active);
                                    editor.putBoolean("ABCSortEnabled", false);
                                    editor.commit();
                                    gAdapter.notifyDataSetChanged();
                                    lAdapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    })
                    .setPositiveButton("Ok", null)
                    .show();
        } else if (id == R.id.reset_ad_consent) {
            // Delegates to GetAdUtil.
            adUtil.resetConsent();
        } else if (id == R.id.Share_button) {
            // Shares a text with the store link built from this app's package name. If the chooser
            // cannot start, the empty catch just drops it.
            try {
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                shareintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName() + "\n");
                startActivity(Intent.createChooser(shareintent, getString(R.string.share_nicelock_on)));
            } catch (Exception e) {

            }
        } else if (id == R.id.priv_pol_button) {
            showPrivPolicy();
        } else if (id == android.R.id.home) {
            // Toggles the drawer from the menu icon set in onCreate.
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                drawerLayout.closeDrawer(Gravity.START);
            }
        } else if (id == R.id.amoledBG_button) {
            // Checkable menu items do not toggle themselves, so the new state is flipped by hand
            // before it is stored.
            item.setChecked(!item.isChecked());
            editor.putBoolean("amoledBG_in_night", item.isChecked());
            editor.apply();
            // The grid background changes only while the current configuration is night; in day
            // mode the choice is stored and takes effect later.
            int currentNightMode = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK);

            if (item.isChecked() && currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                gView.setBackgroundResource(R.drawable.grid_bg_amoled);
            } else if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                gView.setBackgroundResource(R.drawable.listitem_roundedge);
            }
            gView.invalidate();
        } else if (id == R.id.hideapps_button) {
            // Recreating the activity makes onCreate rebuild `apps_active` with or without the
            // install filter.
            item.setChecked(!item.isChecked());
            editor.putBoolean("hideNotInstalled", item.isChecked());
            editor.commit();
            this.recreate();
        } else if (id == R.id.showGLAB) {
            item.setChecked(!item.isChecked());
            editor.putBoolean("showLabModules", item.isChecked());
            editor.commit();
            this.recreate();
        } else if (id == R.id.updatesBasedOnAndroidVer) {
            // Stores the choice under compareForUsersAndroidVer, which CheckforUpdates and
            // onCreateOptionsMenu read with a default of true.
            item.setChecked(!item.isChecked());
            editor.putBoolean("compareForUsersAndroidVer", item.isChecked());
            editor.commit();
            if (item.isChecked()) {
                Toast.makeText(MainActivity.this, getString(R.string.androidSpecificVersionsToast), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.androidSpecificVersionToastOff), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.Notification_Settings_Button) {
            // Opens the notification settings the same way the drawer does and checks the drawer
            // item to match.
            replaceFragment(NotificationsFragment.class);
            mFirebaseAnalytics.setCurrentScreen(this, "NotificationSettings", this.getClass().getSimpleName());
            // To check navigation menu item in the drawer
            nvDrawer.getMenu().findItem(R.id.nav_notifications).setChecked(true);
        }
        // Every branch except the grid/list toggle falls through to the superclass, which returns
        // false for ids it does not know.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Orders by the name field with String.compareTo, which compares case-sensitively: "Zeta"
     * sorts before "alpha" because uppercase letters come first.
     */
    private void ABCSort(ArrayList<AppDB> arraytoSort) {
        Collections.sort(arraytoSort, new Comparator<AppDB>() {
            @Override
            public int compare(final AppDB object1, final AppDB object2) {
                return object1.name.compareTo(object2.name);
            }
        });
    }

    /**
     * Orders by ascending casePosition. For positions 3 and 10 the comparator returns -7, so 3
     * comes first. Collections.sort is stable, so equal positions keep their current order.
     */
    private void DefaultSort(ArrayList<AppDB> arraytoSort) {
        Collections.sort(arraytoSort, new Comparator<AppDB>() {
            @Override
            public int compare(AppDB object1, AppDB object2) {
                return object1.getCasePosition() - object2.getCasePosition();
            }
        });
    }

    /**
     * Builds the module list from assets/firestore_data.json, whose "NewDB" object maps document
     * ids to field objects shaped like the Firestore documents. Any parse error is rethrown
     * unchecked and ends onCreate.
     */
    private ArrayList<AppDB> getLocalDBCopy() {
        // Every ": NaN" is replaced with ": null" before parsing, so those fields fall back to the
        // opt defaults below.
        String firestoreDataString = loadJsonFromAssets(this, "firestore_data.json")
                .replace(": NaN", ": null");
        JSONObject firestoreData;
        try {
            firestoreData = new JSONObject(firestoreDataString);
        } catch (
                JSONException e) {
            throw new RuntimeException(e);
        }
        JSONObject documents;
        try {
            documents = firestoreData.getJSONObject("NewDB");
        } catch (
                JSONException e) {
            throw new RuntimeException(e);
        }
        // compile an arraylist of AppDB
        ArrayList<AppDB> al_newDB = new ArrayList<>();

        // Modules are added in the JSON object's key order; the sort in onCreate sets the order
        // shown.
        Iterator<String> keys = documents.keys();
        PackageManager pm = getPackageManager();
        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject documentData;
            try {
                documentData = documents.getJSONObject(key);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            String appName = documentData.optString("AppName", "");
            String packageName = documentData.optString("PackageName", "");
            String className = documentData.optString("ClassName", "");
            // A missing image name becomes "cloud". getIdentifier returns 0 when no drawable with
            // that name exists.
            String imgRefFileName = documentData.optString("ImgRes", "cloud");
            int imgResId = getResources().getIdentifier(imgRefFileName, "drawable", getPackageName());
            // Missing fields take defaults: position 0, version "0", minSDK 30, targetSDK 35 and
            // update date "-".
            int casePosition = documentData.optInt("defaultPosition", 0);
            String drawablesUrl = documentData.optString("DrawableURL", "");
            String infoText = documentData.optString("InfoOverride", "");
            String latestVersion = documentData.optString("Version", "0");
            String lastUpdated = documentData.optString("lastUpdated", "-");
            int minSDK = documentData.optInt("minSDK", 30);
            int targetSDK = documentData.optInt("targetSDK", 35);
            String changelog = documentData.optString("changelog", "");
            String moduleNotes = documentData.optString("module_notes", "");
            JSONObject runConfig = documentData.optJSONObject("runConfig");

            AppDB newModule = new AppDB(appName, packageName, className, imgResId, casePosition);
            // The installed flag is set here and set again by checkInstall_status in onCreate.
            newModule.setInstall_status(isPackageInstalled(newModule.getPackageName(), pm));
            if (runConfig != null) {
                // The nested run-config JSON is turned into a two-level string map by
                // convertRunConfigToMap.
                newModule.setRunConfig(convertRunConfigToMap(runConfig));
            }
            newModule.setLatestVersion(latestVersion);
            if (!infoText.isBlank()) {
                newModule.setInfoText(infoText);
            }
            // A drawable URL is kept only when no bundled drawable name was chosen, meaning ImgRes
            // is "cloud" or empty.
            if ((!drawablesUrl.isBlank() || !drawablesUrl.isEmpty()) && (imgRefFileName.equals("cloud") || imgRefFileName.isEmpty())) {
                newModule.setDrawableURL(drawablesUrl);
            }
            if (!changelog.isBlank() ) {
                newModule.setChangeLog(changelog);
            }
            if (!moduleNotes.isBlank()) {
                newModule.setModuleNotes(moduleNotes);
            }
            newModule.setMinSdk(minSDK);
            newModule.setTargetSdk(targetSDK);
            newModule.setUpdateDate(lastUpdated);

            al_newDB.add(newModule);
        }

        return al_newDB;
    }

    /**
     * Builds AppDB entries from the stored snapshot, then runs follow-up steps that depend on the
     * cloud data: a notifications refresh, the first automatic topic subscription, a one-time
     * subscription migration and an Android-version topic. It returns appDBList, which the caller
     * assigns to `apps`.
     */
    private ArrayList<AppDB> processFirestoreData() {
        PackageManager pm = getPackageManager();
        // With no snapshot the loop is skipped, but the follow-up steps below still run.
        if (querySnapshot != null) {

            for (QueryDocumentSnapshot document : querySnapshot) {

                Map<String, Object> documentData = document.getData();

                // Each cast assumes the stored type; a field of another type throws
                // ClassCastException out of the success callback.
                String appName = (String) documentData.getOrDefault("AppName", "");
                String packageName = (String) documentData.getOrDefault("PackageName", "");
                String className = (String) documentData.getOrDefault("ClassName", "");
                String imgRefFileName = (String) documentData.getOrDefault("ImgRes", "cloud");
                int imgResId = getResources().getIdentifier(imgRefFileName, "drawable", getPackageName());
                // Firestore gives whole numbers as Long, so the default is 0L and the value is
                // narrowed to int.
                int casePosition = ((Long) (documentData.getOrDefault("defaultPosition", 0L))).intValue();
                String drawablesUrl = (String) documentData.getOrDefault("Drawables", "");
                String infoText = (String) documentData.getOrDefault("InfoOverride", "");
                // String.valueOf accepts a version stored as text or as a number: a stored 3
                // becomes "3", and 1.5 becomes "1.5".
                String latestVersion = String.valueOf(documentData.getOrDefault("Version", "0"));
                String lastUpdated = (String) documentData.getOrDefault("lastUpdated", "-");
                // The value is read as a Number, so minSDK and targetSDK accept either Long or
                // Double.
                int minSDK = ((Number) documentData.getOrDefault("minSDK", 30)).intValue();
                int targetSDK = ((Number) documentData.getOrDefault("targetSDK", 35)).intValue();
                String changeLog = (String) documentData.getOrDefault("changelog", "");
                String moduleNotes = (String) documentData.getOrDefault("module_notes", "");
                Object runConfig = documentData.get("runConfig");

                AppDB newModule = new AppDB(appName, packageName, className, imgResId, casePosition);
                newModule.setInstall_status(isPackageInstalled(newModule.getPackageName(), pm));
                newModule.setMinSdk(minSDK);
                newModule.setTargetSdk(targetSDK);
                newModule.setUpdateDate(lastUpdated);

                if (runConfig != null) {
                    // Only a HashMap run config is accepted; anything else leaves the module
                    // without one, and the unchecked cast trusts the nested value types.
                    if (runConfig instanceof HashMap) {
                        newModule.setRunConfig((Map<String, Map<String, String>>) runConfig);
                    }
                }

                if (latestVersion != null) {
                    newModule.setLatestVersion(latestVersion);
                }

                if (!infoText.isBlank()) {//if there is a new update notice
                    newModule.setInfoText(infoText);
                }

                // As in getLocalDBCopy, the URL from the Drawables field is kept only when no
                // bundled drawable name was given.
                if ((!drawablesUrl.isBlank() || !drawablesUrl.isEmpty()) && (Objects.equals(imgRefFileName, "cloud") || Objects.equals(imgRefFileName, ""))) {
                    newModule.setDrawableURL(drawablesUrl);
                }

                if (!changeLog.isBlank()) {//if there is a new change log (changelog)
                    newModule.setChangeLog(changeLog);
                }

                if (!moduleNotes.isBlank()) {
                    newModule.setModuleNotes(moduleNotes);
                }

                appDBList.add(newModule);
            }
        }

        Log.d("NewDB", "Finished processing newdb.");
        // A new NotificationsFragment instance is asked to refresh its list.
        NotificationsFragment nf = new NotificationsFragment();
        nf.UpdateFragmentListview();
        // Other screens can now see through isCloudupdated() that the cloud list has been
        // processed.
        isCloudupdated = true;
        SharedPreferences subscrprefs = this.getPreferences(Context.MODE_PRIVATE);
        // Automatic subscription happens only while the user has never saved their own choices,
        // the stored success count is below the current list size, and no run has happened in this
        // instance. Example: a stored count of 0 with a 40-module list calls subscribeAllApps.
        if (subscrprefs.getBoolean("notification_subs_savedbyuser", false) == false) { // only auto subscribe user to every new module if user didn't try to modify subs and it hasn't succeed all
            if ((subscrprefs.getInt("successful_initial_subs", 0)) < apps.size() && called == false) {
                subscribeAllApps();
                called = true;
            }
        }
        if (!subscrprefs.getBoolean("edgelighting_sub_typofix", false)) {
            // Runs once. If the old preference key is set, the corrected topic is subscribed and
            // both the migration flag and the corrected key are stored, so it never runs again.
            if (subscrprefs.getBoolean("Edge Lightning+_sub", false)) {
                SharedPreferences.Editor editor = subscrprefs.edit();
                // update user subscr
                FirebaseMessaging.getInstance().subscribeToTopic("EdgeLighting" + getString(R.string.notification_sub_langSuffix));
                Log.d("FCMSub", "EdgeLigting typo fix subscription");
                editor.putBoolean("edgelighting_sub_typofix", true);
                editor.putBoolean("Edge Lighting+_sub", true);
                editor.apply();
            }
        }

        // The stored value defaults to API 27. A device on API 34 with nothing stored subscribes
        // to "AndroidSDK34" plus the language suffix and stores 34; nothing more happens until the
        // device reports a higher SDK.
        if (subscrprefs.getInt("androidVerSub", Build.VERSION_CODES.O_MR1) < Build.VERSION.SDK_INT) {
            // User's Android version was updated
            SharedPreferences.Editor editor = subscrprefs.edit();
            // update user subscr
            FirebaseMessaging.getInstance().subscribeToTopic("AndroidSDK" + Build.VERSION.SDK_INT + getString(R.string.notification_sub_langSuffix));
            Log.d("FCMSub", "Android version sub.");
            editor.putInt("androidVerSub", Build.VERSION.SDK_INT);
            editor.apply();
        }
        return appDBList;
    }

    /**
     * Reads an asset whole, as UTF-8, and returns null if opening or reading fails.
     */
    private String loadJsonFromAssets(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available(), and the stream is read once into it.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The lookup uses no flags; NameNotFoundException is the only failure that means "not
     * installed".
     */
    private boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * On non-CDMA phones the network country is used, on CDMA phones the SIM country. Only a
     * two-letter code is accepted and it is lowercased, so "DE" becomes "de". A code of another
     * length, a missing service or any exception gives "nl"; a non-CDMA phone with a bad network
     * code does not try the SIM.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                String countryCode = tm.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    Log.d("USRLoc", "Network loc: " + countryCode);
                    return countryCode.toLowerCase(Locale.US);
                }
            } else {
                String countryCode = tm.getSimCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    Log.d("USRLoc", "Sim loc: " + countryCode);
                    return countryCode.toLowerCase(Locale.US);
                }
            }

        } catch (Exception e) {
        }
        return "nl";
    }

    /**
     * Compares dot-separated versions numerically, part by part. Missing parts count as 0 and
     * parts that do not parse as a number count as 0. Examples: "1.2.10" against "1.3" is true
     * because 3 > 2 at the second part; "2.0" against "2" is false; "3.1a" against "3.1" is true
     * because "1a" parses to 0. A null on either side gives false.
     */
    public static boolean isUpdateAvailable(String currentVersion, String serverVersion) {
        if (currentVersion == null || serverVersion == null) {
            return false;
        }

        String[] currentParts = currentVersion.split("\\.");
        String[] serverParts = serverVersion.split("\\.");

        int maxLength = Math.max(currentParts.length, serverParts.length);

        // The first part that differs decides the result; if all parts are equal, no update is
        // reported.
        for (int i = 0; i < maxLength; i++) {
            int currentPart = (i < currentParts.length) ? parseVersionPart(currentParts[i]) : 0;
            int serverPart = (i < serverParts.length) ? parseVersionPart(serverParts[i]) : 0;

            if (serverPart > currentPart) {
                return true; // Update available
            } else if (serverPart < currentPart) {
                return false; // No update available
            }
        }

        return false; // Versions are the same or current version is higher
    }

    /**
     * Returns 0 for any non-numeric part and for numbers too large for an int, since both throw
     * NumberFormatException.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0; // Default value if parsing fails
        }
    }

    /**
     * For each shown module that is installed, compares the installed versionName with the server
     * version. Modules with an update get the update text as their info, unless that exact server
     * version was ignored from the context menu. Then either the update snackbar or
     * showA11StatusSnack runs, and both adapters are refreshed.
     */
    private void CheckforUpdates() {
        for (int i = 0; i < apps_active.size(); i++) {

            try {
                // A module that is not installed throws NameNotFoundException here; the catch logs
                // it and moves to the next module.
                PackageInfo pinfo = getPackageManager().getPackageInfo(apps_active.get(i).getPackageName(), 0);
                String currentVersion = pinfo.versionName;
                String latestVersion = apps_active.get(i).getLatestVersion();
                SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
                // The ignore key joins the package name, "_ignoreupdate_" and the server version,
                // so a later server version shows the notice again. onCreateContextMenu and
                // onContextItemSelected build the same key.
                boolean ignoreUpdate = prefs.getBoolean(apps_active.get(i).getPackageName() + "_ignoreupdate_" + latestVersion, false);
                boolean compareAndroidVers = prefs.getBoolean("compareForUsersAndroidVer", true);

                if (isUpdateAvailable(currentVersion, latestVersion) && !ignoreUpdate) {
                    apps_active.get(i).setInfoText(getString(R.string.update_available_cloud));
                    // The flag is never reset here, so once any update has been found, each later
                    // call shows the snackbar again.
                    updateToast = true;
                    Log.d("CheckUpdate", "Update available for module " + apps_active.get(i).getName());

                }

            } catch (Exception e) {
                Log.d("CheckUpdate", e.toString());
            }
        }
        if (updateToast) {
            // The duration is a custom 4000 ms instead of one of the preset lengths.
            snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.update_snackbar_text, 4000);
            snackbar.setAction(R.string.snackbar_option_open, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "No application is found to open URL", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            snackbar.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning true on ACTION_DOWN makes the view deliver the matching ACTION_UP.
                    // A horizontal move of over 100 px in either direction, or a downward move of
                    // over 70 px, dismisses the snackbar; an upward move does nothing.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            x1 = event.getX();
                            y1 = event.getY();
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            x2 = event.getX();
                            y2 = event.getY();
                            float valueX = x2 - x1;
                            float valueY = y2 - y1;
                            if (Math.abs(valueX) > 100) {
                                snackbar.dismiss();
                            }
                            if (valueY > 70) {
                                snackbar.dismiss();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // showA11StatusSnack runs after the update snackbar is dismissed, or directly
                    // in the else branch when there is no update.
                    showA11StatusSnack();
                }

                @Override
                public void onShown(Snackbar sb) {

                }
            });

            View sbView = snackbar.getView();
            // The snackbar gets a custom background and ignores system window insets.
            sbView.setBackground(getDrawable(R.drawable.snack_bg));
            sbView.setFitsSystemWindows(false);
            // Get the layout parameters of the view
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sbView.getLayoutParams();
            // Set the left and right margins to 16dp
            layoutParams.leftMargin = (int) (16 * getResources().getDisplayMetrics().density);
            // The 16 dp margins are converted to pixels by screen density; at density 2.75 this
            // gives (int) 44.0, i.e. 44 px on each side.
            layoutParams.rightMargin = (int) (16 * getResources().getDisplayMetrics().density);
            // Set the layout parameters of the view
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            // Show it at the bottom center of the screen
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
            // The snackbar's parent is the content FrameLayout, so its layout params can be cast
            // to FrameLayout.LayoutParams. They are the same object as layoutParams above, so the
            // margins and wrap sizes are kept.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            sbView.setLayoutParams(params);

            snackbar.show();
        } else {
            showA11StatusSnack();
        }
        // Both adapters must already exist; in onCreate both calls come after the adapters are
        // created.
        gAdapter.updateData(apps_active);
        lAdapter.updateData(apps_active);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_menu, menu);
        MenuItem gridlist = menu.findItem(R.id.action_gridlist);
        int listVisibility = prefs.getInt("ListVisibility", View.VISIBLE);
        if (listVisibility != View.VISIBLE) {
            gridlist.setIcon(R.drawable.round_view_list_24);
        }
        // Day mode and follow-system both show the moon icon; forced night shows the sun icon.
        MenuItem nightmode = menu.findItem(R.id.action_nightmode);
        int mode = prefs.getInt("NightModeState", AppCompatDelegate.MODE_NIGHT_NO);
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            nightmode.setIcon(R.drawable.round_brightness_3_24);
        } else if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            nightmode.setIcon(R.drawable.round_wb_sunny_24);
        } else if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            nightmode.setIcon(R.drawable.round_brightness_3_24);
        }
        // The hide-not-installed and lab-modules checks drive the recreate branches in
        // onOptionsItemSelected.
        menu.findItem(R.id.amoledBG_button).setChecked(prefs.getBoolean("amoledBG_in_night", false));
        menu.findItem(R.id.hideapps_button).setChecked(prefs.getBoolean("hideNotInstalled", false));
        menu.findItem(R.id.showGLAB).setChecked(prefs.getBoolean("showLabModules", true));
        menu.findItem(R.id.updatesBasedOnAndroidVer).setChecked(prefs.getBoolean("compareForUsersAndroidVer", true));
        return true;

    }

    @Override
    public void onResume() {
        super.onResume();
        onCreateRunned = false;
        // The review is requested only when the launch count is strictly above the trigger: with
        // the default of 15, the 16th counted launch qualifies. The review flow request completes
        // asynchronously.
        if (app_launch_count_pers > reviewTrigCount) {
            Log.d("LCount", "Try to show review.");
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        onReviewRequested(manager, task);
                    } else {
                        // There was some problem, continue regardless of the result.
                        Log.d("LCount", "Review not shown, problem.");
                    }
                }
            });
        }

        // onCreateRunned was just cleared, so install status is checked again on every resume, and
        // modules installed or removed while the user was away show the change.
        if (!onCreateRunned) {
            final PackageManager pm = getPackageManager();
            checkInstall_status(pm);
        }
        // The back callback is turned off on each resume, so Back on the module list leaves the
        // activity normally.
        onBackPressedCallback.setEnabled(false);
    }

    /**
     * Launches the in-app review with the ReviewInfo from the completed request.
     */
    private void onReviewRequested(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            // The counter is reset in memory only once the flow completes; onDestroy then saves
            // the 0.
            flow.addOnCompleteListener(task_in -> {
                // The flow has finished. The API does not indicate whether the user
                // reviewed or not, or even whether the review dialog was shown. Thus, no
                // matter the result, we continue our app flow.
                app_launch_count_pers = 0;
                Log.d("LCount", "Review task run succesfully.");
            });
        } else {
            // There was some problem, continue regardless of the result.
            Log.d("LCount", "Review not shown, problem.");
        }
    }

    // Saving the launch counter and destroying the licence object
    @Override
    public void onDestroy() {
        // The launch count is written with commit, synchronously, before super.onDestroy, so it is
        // on disk before teardown continues.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("app_launch_count", app_launch_count_pers);
        editor.commit();
        Log.d("LCount", "Wrote launch counter: " + app_launch_count_pers);
        try {
            // checker is null when the licence check did not run, and the empty catch absorbs the
            // resulting exception.
            checker.onDestroy();
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    /**
     * For each shown module, refreshes its installed flag, clears its info text if it was
     * installed before but is gone now, and for modules that are not installed tries the launch
     * configs in cloudRunConfig. It pushes the list to both adapters whenever they already exist.
     */
    private void checkInstall_status(PackageManager pm) {
        for (int i = 0; i < apps_active.size(); i++) {
            // For cloud APK updates, checking if the APK was removed from the phone
            if (!isPackageInstalled(apps_active.get(i).getPackageName(), pm) && apps_active.get(i).getInstall_status()) {
                // The info text is cleared only when the module was flagged installed and its
                // package is now gone, which drops a stale update notice.
                apps_active.get(i).setInfoText(null);
            }
            // Setting installed bool to true if module is installed
            apps_active.get(i).setInstall_status(isPackageInstalled(apps_active.get(i).getPackageName(), pm));
            // For cloud launches, checking if one of the possible config launch packages is installed
            if (!apps_active.get(i).getInstall_status() && !cloudRunConfig.isEmpty()) {
                // The config for this module is looked up by module name, and its entries are
                // tried as keys "1", "2", and so on up to its length. The first entry whose
                // package is installed marks the module installed and makes that package the
                // module's package name.
                try {
                    JSONObject runConfig = new JSONObject(cloudRunConfig).getJSONObject(apps_active.get(i).getName());
                    for (int c1 = 1, n1 = runConfig.length(); c1 <= n1; c1++) {
                        try {
                            String configPackage = runConfig.getJSONObject(Integer.toString(c1)).getString("package");
                            if (isPackageInstalled(configPackage, pm)) {
                                apps_active.get(i).setInstall_status(true);
                                apps_active.get(i).setPackagename(configPackage); // the installed package from the launch config is used from now on
                                break;
                            }
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {

                }
            }
            // The adapters are null during the first call in onCreate, before they are created,
            // and this check skips the refresh then.
            if (gAdapter != null && lAdapter != null) {
                gAdapter.updateData(apps_active);
                lAdapter.updateData(apps_active);
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        String titleName;
        // menuInfo carries the long-pressed position only for adapter views, so any other source
        // logs and returns without a menu.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("OnCreateContextMenu", "Bad menuInfo", e);
            return;
        }
        int position = info.position;
        // The header shows the name plus the installed version; if the package is missing, only
        // the name is shown.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(apps_active.get(position).getPackageName(), 0);
            String versionName = pinfo.versionName;
            titleName = apps_active.get(position).getName() + " " + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            titleName = apps_active.get(position).getName();
        }
        menu.setHeaderTitle(titleName);
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // The menu is inflated through a ContextThemeWrapper so that it uses the AppTheme style.
        MenuInflater inflater = new MenuInflater(new ContextThemeWrapper(this, R.style.AppTheme));
        inflater.inflate(R.menu.context_menu, menu);
        try {
            // The ignore-update item is hidden by default and shown only when the module's info
            // text is the update notice and that server version has not been ignored yet.
            boolean ignoreUpdate = prefs.getBoolean(apps_active.get(position).getPackageName() + "_ignoreupdate_" + apps_active.get(position).getLatestVersion(), false);
            if (apps_active.get(position).getInfoText() != null &&
                    !ignoreUpdate &&
                    apps_active.get(position).getInfoText().equalsIgnoreCase(getString(R.string.update_available_cloud)
                    )
            ) {
                menu.findItem(R.id.ignoreUpdate).setVisible(true);
            }
        } catch (
                Exception e1) {
            Log.d("CxtMenuExcp", "onCreateContextMenu: " + e1);
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem menuItem) {
        // position indexes `apps_active`, the list both adapters show.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int position = info.position;
        switch (menuItem.getItemId()) {
            // Copies the same "name version" text used as the menu header to the clipboard.
            case R.id.context_package:
                String titleName;
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(apps_active.get(position).getPackageName(), 0);
                    String versionName = pinfo.versionName;
                    titleName = apps_active.get(position).getName() + " " + versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    titleName = apps_active.get(position).getName();
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.context_app_info_clipboardtag), titleName);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, titleName + " \n" + getString(R.string.copied_clipboard), Toast.LENGTH_LONG).show();
                return true;
            case R.id.context_shortcut:
                // API 25 and up pins a shortcut through ShortcutManager with the module name as
                // its id, and only for installed modules. Older versions send the legacy launcher
                // broadcast with the module's image resource as the icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    try {
                        Icon icon = Icon.createWithResource(this, apps_active.get(position).getImage());
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(apps_active.get(position).getPackageName(), apps_active.get(position).getClassname());
                        if (apps_active.get(position).getInstall_status()) {
                            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                            ShortcutInfo pinShortcutInfo =
                                    new ShortcutInfo.Builder(this, apps_active.get(position).getName())
                                            .setIcon(icon)
                                            .setShortLabel(apps_active.get(position).getName())
                                            .setIntent(intent)
                                            .build();

                            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                        } else
                            Toast.makeText(getApplicationContext(), apps_active.get(position).getName() + " is not installed.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.d("Shortcut", "Shortcut Higher API Required");
                    }
                } else {
                    Intent shortcutIntent = new Intent();
                    shortcutIntent.setClassName(apps_active.get(position).getPackageName(), apps_active.get(position).getClassname());
                    Intent addIntent = new Intent();
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, apps_active.get(position).getName());

                    Intent.ShortcutIconResource imageResource = Intent.ShortcutIconResource.fromContext(this, apps_active.get(position).getImage());
                    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, imageResource);

                    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(addIntent);
                }
                return true;
            case R.id.context_appsettings:
                String pkg = apps_active.get(position).getPackageName();
                // getPackageInfo runs before startActivity, so for an uninstalled package it
                // throws and the toast replaces the settings screen.
                try {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.parse("package:" + pkg));
                    getPackageManager().getPackageInfo(pkg, 0);
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(this, apps_active.get(position).getName() + getString(R.string.is_not_installed), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.context_module_details:
                View view;
                if (lView.getVisibility() == View.VISIBLE) {
                    // Only visible rows exist as child views, so the child index is the position
                    // minus the first visible position. If the row has scrolled off, the view is
                    // null and nothing opens.
                    int lvposition = position - lView.getFirstVisiblePosition();
                    view = lView.getChildAt(lvposition);
                } else {
                    int gvPosition = position - gView.getFirstVisiblePosition();
                    view = gView.getChildAt(gvPosition);
                }
                if (view != null) {
                    launchModuleDetailsActivity(this, apps_active.get(position), view);
                }
                return true;
            case R.id.ignoreUpdate:
                SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                // Stores the same ignore key that CheckforUpdates reads, clears the notice and
                // redraws both views.
                editor.putBoolean(apps_active.get(position).getPackageName() + "_ignoreupdate_" + apps_active.get(position).getLatestVersion(), true);
                editor.apply();
                apps_active.get(position).setInfoText(null);
                lAdapter.notifyDataSetChanged();
                gAdapter.notifyDataSetChanged();

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

    }

    /**
     * Receives the licence result and routes it through licenceResult, which posts any UI work to
     * licHandler's thread. Each outcome also logs an Analytics screen, inside a catch that ignores
     * failures.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {

            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            licenceResult("allow");
            Log.d("Licence", "Licence - allow user access");
            try {
                mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Allowed", this.getClass().getSimpleName());
            } catch (Exception e) {
            }
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            Log.d("Licence", "Licence - dont allow user access");
            // Reason 291 takes the retry path; every other refusal reason blocks the screen.
            if (reason == 291) {
                licenceResult("retry");
                Log.d("Licence", "Licence - retry ");
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Retry", this.getClass().getSimpleName());
                } catch (Exception e) {
                }
            } else {
                licenceResult("block");
                Log.d("Licence", "Licence - block and open market");
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-Block", this.getClass().getSimpleName());
                } catch (Exception e) {
                }
            }

        }

        @Override
        public void applicationError(int errorCode) {
            Log.d("Licence", "Licence application error: " + errorCode);
            // Any application error blocks the screen the same way a refusal does.
            licenceResult("block");
            try {
                mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-ApplicationError-" + errorCode, this.getClass().getSimpleName());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the privacy policy in a dialog that cannot be cancelled. Agreeing stores the flag and,
     * on API 33 and up, asks for notification permission if it is not granted. Exiting stores
     * false and finishes the activity. The dialog does not block, so the return value is
     * resultpriv as it was when the dialog opened.
     */
    private boolean showPrivPolicy() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        LayoutInflater inflater = LayoutInflater.from(this);

        View promptsView = inflater.inflate(R.layout.dialog_layout, null);
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(getString(R.string.priv_policy_title));
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.priv_policy_agree), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resultpriv = true;
                        editor.putBoolean("priv_agreed", true);
                        editor.commit();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // Ask for the notification permission if it isn't granted yet
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.POST_NOTIFICATIONS) ==
                                    PackageManager.PERMISSION_GRANTED) {
                            } else {
                                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.priv_policy_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("priv_agreed", false);
                        editor.commit();
                        finish();
                    }
                })
                .setCancelable(false);

        WebView bodyTxt = promptsView.findViewById(R.id.webview_dialog);
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With an active connection the WebView loads the online policy; offline it loads the copy
        // bundled in the assets.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            bodyTxt.loadUrl(getString(R.string.priv_policy_url));
        } else {
            bodyTxt.loadUrl("file:///android_asset/privacy_policy.html");
        }
        // The dialog view is scrolled to its top edge before the dialog is shown.
        promptsView.scrollTo(0, -5);
        //create alert dialog
        alertDialogBuilder.show();

        return resultpriv;
    }

    /**
     * Creates the fragment through reflection, so the class needs a public no-argument
     * constructor; if that fails, nothing is shown. It queues a pop of each back-stack entry and
     * then replaces const_layout with the new fragment on the back stack, so Back from any drawer
     * screen returns to the module list.
     */
    private void replaceFragment(Class fragmentClass) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The listener is added on each call and only logs when more than one entry is on the back
        // stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backStackEntryCount = fragmentManager.getBackStackEntryCount();
                if (backStackEntryCount > 1) {
                    Log.d("Backstack", backStackEntryCount + "");
                }
            }
        });
        if (fragment != null) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                fragmentManager.popBackStack();
            }
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.zoom_in, R.anim.fade_out, R.anim.zoom_in, R.anim.fade_out)
                    .replace(R.id.const_layout, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void selectDrawerItem(@NonNull MenuItem menuItem) {
        // Selecting the item that is already checked does nothing except close the drawer.
        if (!menuItem.isChecked()) {

            // The back callback stays on while a drawer screen is shown, so Back can reset the
            // drawer check to the module list.
            if (menuItem.getItemId() == R.id.nav_modules) {
                onBackPressedCallback.setEnabled(false);
            } else {
                onBackPressedCallback.setEnabled(true);
            }
            switch (menuItem.getItemId()) {
                case R.id.nav_changelogs:
                    replaceFragment(ChangelogsFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "Changelogs", this.getClass().getSimpleName());
                    break;
                // The module list is not a fragment: popping every entry uncovers the list already
                // in the layout, and the title is reset.
                case R.id.nav_modules:
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                        fragmentManager.popBackStack();
                    }
                    this.setTitle(getString(R.string.app_name));
                    mFirebaseAnalytics.setCurrentScreen(this, "MainScreen", this.getClass().getSimpleName());
                    break;
                case R.id.nav_notifications:
                    replaceFragment(NotificationsFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "NotificationSettings", this.getClass().getSimpleName());
                    break;
                case R.id.nav_faq:
                    replaceFragment(FAQFragment.class);
                    mFirebaseAnalytics.setCurrentScreen(this, "FAQ", this.getClass().getSimpleName());
                    break;
                // Any unexpected item id opens the changelogs.
                default:
                    replaceFragment(ChangelogsFragment.class);
            }
        } // is checked

        menuItem.setChecked(true);
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The chosen id is stored before selectDrawerItem runs; returning true
                        // marks the item as selected.
                        navDrawerSelectedid = menuItem.getItemId();
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Subscribes to one topic per module, named after the module with spaces and "+" removed, plus
     * the language suffix; "Edge Lighting+" becomes "EdgeLighting" plus the suffix. Successes are
     * counted, and only when the count equals `apps.size()` are the count and a per-module "_sub"
     * flag stored. If any subscription fails, nothing is stored, and the next processFirestoreData
     * run tries again.
     */
    private void subscribeAllApps() {
        final SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
        for (mInd = 0; mInd < apps.size(); mInd++) {
            FirebaseMessaging.getInstance().subscribeToTopic(apps.get(mInd).getName().replace(" ", "").replace("+", "") + getString(R.string.notification_sub_langSuffix))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            successful_initial_subs++;
                            Log.d("FCMSub", "Main-Subscribed success count: " + successful_initial_subs);
                            if (successful_initial_subs == apps.size()) {
                                editor.putInt("successful_initial_subs", successful_initial_subs);
                                for (int x = 0; x < apps.size(); x++) {
                                    editor.putBoolean(apps.get(x).getName() + "_sub", true);
                                }
                                editor.apply();
                            }
                        }
                    });
        }


    }

    /**
     * Turns a run-config JSON object into a two-level string map. Outer values that are not
     * objects are skipped, and inner values are converted with optString. Example:
     * {"1":{"package":"a.b","class":"a.b.C"}} gives the entry "1" mapped to {package=a.b,
     * class=a.b.C}. A null input gives an empty map.
     */
    public static Map<String, Map<String, String>> convertRunConfigToMap(JSONObject runConfigJson) {
        Map<String, Map<String, String>> runConfigMap = new HashMap<>();

        if (runConfigJson != null) {
            // Iterate through the keys in the outer JSONObject
            Iterator<String> keys = runConfigJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                // Get the inner JSONObject for the current key
                JSONObject innerJson = runConfigJson.optJSONObject(key);

                // Check if the inner JSONObject is not null
                if (innerJson != null) {
                    // Create a HashMap for the inner JSON
                    Map<String, String> innerMap = new HashMap<>();

                    // Iterate through the keys in the inner JSONObject
                    Iterator<String> innerKeys = innerJson.keys();
                    while (innerKeys.hasNext()) {
                        String innerKey = innerKeys.next();

                        // Get the value of the inner JSON object and store it in the inner HashMap
                        String value = innerJson.optString(innerKey, "");
                        innerMap.put(innerKey, value);
                    }

                    // Add the inner HashMap to the main HashMap
                    runConfigMap.put(key, innerMap);
                }
            }
        }

        return runConfigMap;
    }

    /**
     * Carries out the licence outcome on licHandler's thread. "block" hides both module views
     * behind the check view and wires its two images to the store pages of the free and paid
     * packages, each with a web fallback.
     */
    private void licenceResult(String result) {
        switch (result) {
            case "allow":
                licHandler.post(() -> {
                });
                break;
            case "block":
                licHandler.post(() -> {
                    Toast.makeText(MainActivity.this, "Blocked licence",
                            Toast.LENGTH_SHORT).show();
                    final ConstraintLayout checkView = findViewById(R.id.checkView);
                    checkView.setVisibility(View.VISIBLE);
                    // The running fade-in animations are cleared first, so they do not draw over
                    // the views being hidden.
                    lView.clearAnimation();
                    gView.clearAnimation();
                    lView.setVisibility(View.GONE);
                    gView.setVisibility(View.GONE);
                    ImageView imgbtnFree = (ImageView) findViewById(R.id.imageViewfree);
                    imgbtnFree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.quaveren.nicelock3")));
                            } catch (ActivityNotFoundException notFound) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=com.quaveren.nicelock3")));
                            }
                        }
                    });
                    ImageView imgbtnPaid = (ImageView) findViewById(R.id.imageViewpaid);
                    imgbtnPaid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.quaveren.nicelock3Paid")));
                            } catch (ActivityNotFoundException notFound) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=com.quaveren.nicelock3Paid")));
                            }
                        }
                    });
                });
                try {
                    mFirebaseAnalytics.setCurrentScreen(MainActivity.this, "LicChecker-BLOCKED", this.getClass().getSimpleName());
                } catch (Exception e) {
                }
                break;
            case "retry":
                licHandler.post(() -> {
                });
                break;
            default:
                break;
        }
    }

    public String getA11Notice() {
        return noticeStringA11;
    }

    public boolean isCloudupdated() {
        return isCloudupdated;
    }

    /**
     * Returns the shown list unless it is null or empty, then the full list; if the install filter
     * leaves nothing, callers still get every module.
     */
    public ArrayList<AppDB> getAppsDB() {
        if (apps_active != null && !apps_active.isEmpty()) {
            return apps_active;
        } else
            return apps;
    }

    private void showA11StatusSnack() {
        mFirebaseRemoteConfig.getBoolean("a11_showSnack");
    }

    /**
     * Tries the module's stored class first. On API 33 and up the intent's action is the package
     * name plus ".action.SETTINGS" instead of MAIN. If that fails, modules with case position 0, 1
     * or 10, or the statsd package, try fixed alternative class names in order before showing the
     * not-installed dialog; any other module shows the dialog directly.
     */
    private void launch_module(int position_in) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Newer Android versions launch the module through its settings action
            launchIntent = new Intent(apps_active.get(position_in).getPackageName() + ".action.SETTINGS");
        }
        try {
            launchIntent.setClassName(apps_active.get(position_in).getPackageName(), apps_active.get(position_in).getClassname());
            startActivity(launchIntent);

            app_launch_count_pers++;

        } catch (Exception e) {
            // The count is raised before the fallbacks run. The final else branch lowers it again,
            // so a module with no fallback leaves the count unchanged.
            app_launch_count_pers++;
            if (apps_active.get(position_in).getCasePosition() == 0) {
                try {
                    launchIntent.setClassName(apps_active.get(position_in).getPackageName(), "com.samsung.android.multistar.view.MainActivity");
                    startActivity(launchIntent);
                } catch (Exception e2) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.not_installed_dialog_title))
                            .setMessage(getString(R.string.not_installed_dialog_message))
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } else if (apps_active.get(position_in).getCasePosition() == 1) {
                // Three alternative class names are tried in turn, each reusing the same intent
                // with only the class changed.
                try {
                    launchIntent.setClassName(apps_active.get(position_in).getPackageName(), "com.samsung.systemui.lockstar.settings.main.MainActivity");
                    startActivity(launchIntent);
                } catch (Exception ec) {
                    try {
                        launchIntent.setClassName(apps_active.get(position_in).getPackageName(), "com.samsung.systemui.lockstar.presentation.settings.main.MainActivity");
                        startActivity(launchIntent);
                    } catch (Exception ed) {
                        try {
                            launchIntent.setClassName(apps_active.get(position_in).getPackageName(), "com.samsung.systemui.lockstar.settings_legacy.main.MainActivity");
                            startActivity(launchIntent);
                        } catch (Exception ee) {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(getString(R.string.not_installed_dialog_title))
                                    .setMessage(getString(R.string.not_installed_dialog_message))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                        }
                                    })
                                    .show();
                        }
                    }

                }
            } else if (apps_active.get(position_in).getCasePosition() == 10) {
                try {
                    launchIntent.setClassName(apps_active.get(position_in).getPackageName(),
                            "com.samsung.android.app.goodcatch.main.activity.MainActivity");
                    startActivity(launchIntent);
                } catch (Exception m1) {
                    // The second attempt uses a plain MAIN intent with the same class, in case the
                    // first intent carried the settings action.
                    try {
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        mainIntent.setClassName(apps_active.get(position_in).getPackageName(),
                                "com.samsung.android.app.goodcatch.main.activity.MainActivity");
                        startActivity(mainIntent);
                    } catch (Exception m2) {
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(getString(R.string.not_installed_dialog_title))
                                .setMessage(getString(R.string.not_installed_dialog_message))
                                .setIcon(R.mipmap.ic_launcher)
                                .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                    }
                                })
                                .show();
                    }
                }
            } else if (apps_active.get(position_in).getPackageName().equalsIgnoreCase("com.samsung.android.statsd")) {
                try {
                    launchIntent.setClassName(apps_active.get(position_in).getPackageName(),
                            "com.samsung.android.statsd.home.HomeActivity");
                    startActivity(launchIntent);
                } catch (Exception q) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.not_installed_dialog_title))
                            .setMessage(getString(R.string.not_installed_dialog_message))
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                                }
                            })
                            .show();
                }
            } else {
                app_launch_count_pers--;
                new MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.not_installed_dialog_title))
                        .setMessage(getString(R.string.not_installed_dialog_message))
                        .setIcon(R.mipmap.ic_launcher)
                        .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://forum.xda-developers.com/galaxy-note-9/themes/app-nicelock-goodlock-2019-launcher-pie-t3908648")));
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Tries three stages in order: a MAIN intent to the stored class, an intent with the package's
     * ".action.SETTINGS" action to the same class, and then the module's run configs. The first
     * stage that starts raises the launch count. If every stage fails, an Analytics event records
     * whether the module was installed, and the error dialog is shown.
     */
    private void launch_moduleCloud(int position_in) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        Intent launchIntentSettings = new Intent(apps_active.get(position_in).getPackageName() + ".action.SETTINGS");

        try {
            launchIntent.setClassName(apps_active.get(position_in).getPackageName(), apps_active.get(position_in).getClassname());
            startActivity(launchIntent);
            app_launch_count_pers++;
        } catch (Exception e) {
            try {
                launchIntentSettings.setClassName(apps_active.get(position_in).getPackageName(), apps_active.get(position_in).getClassname());
                startActivity(launchIntentSettings);
                app_launch_count_pers++;
            } catch (Exception e2) {
                Map<String, Map<String, String>> runConfigMap = apps_active.get(position_in).getRunConfig();
                // Without run configs there is nothing left to try, and the error dialog opens at
                // once.
                if (!runConfigMap.isEmpty()) {
                    try {
                        JSONObject runConfig = new JSONObject(runConfigMap);
                        int n1 = runConfig.length();
                        // Config keys must be consecutive from "1": with keys "1" and "3", the
                        // length is 2, so "1" and "2" are tried and "3" never is. Each entry needs
                        // intent, package and class; an entry missing any of them throws and the
                        // next one is tried.
                        for (int c1 = 1; c1 <= n1; c1++) {
                            try {
                                String intent = runConfig.getJSONObject(Integer.toString(c1)).getString("intent");
                                String runPackage = runConfig.getJSONObject(Integer.toString(c1)).getString("package");
                                String runClass = runConfig.getJSONObject(Integer.toString(c1)).getString("class");
                                Intent fallbackIntent = new Intent(intent);
                                fallbackIntent.setClassName(runPackage, runClass);
                                startActivity(fallbackIntent);
                                app_launch_count_pers++;
                                Bundle bundleCloudLaunchSuccess = new Bundle();
                                bundleCloudLaunchSuccess.putString("moduleName",
                                        apps_active.get(position_in).getName());
                                bundleCloudLaunchSuccess.putString("packageName",
                                        apps_active.get(position_in).getPackageName());
                                bundleCloudLaunchSuccess.putString("config", String.valueOf(c1));
                                bundleCloudLaunchSuccess.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                                mFirebaseAnalytics.logEvent("Cloud_Launch_Success", bundleCloudLaunchSuccess);
                                // The first config that starts logs its index with the module and
                                // returns, which skips the failure events and the dialog.
                                return;
                            } catch (Exception e3) {
                                Log.d("CloudLaunch", "Couldn't launch with config: " + c1);
                            }
                        }

                        // Check if module is installed and send analytics
                        if (apps_active.get(position_in).getInstall_status()) {
                            // If the module is installed but didn't launch
                            String packageVersion;
                            // The module counts as installed but no config launched it, so the
                            // installed version is added to the event when it can be read.
                            try {
                                PackageInfo pinfo = getPackageManager().getPackageInfo(apps_active.get(position_in).getPackageName(), 0);
                                String versionName = pinfo.versionName;
                                packageVersion = apps_active.get(position_in).getName() + "_v_" + versionName;
                            } catch (PackageManager.NameNotFoundException e3) {
                                packageVersion = apps_active.get(position_in).getName();
                            }

                            Bundle bundleCloudLaunchFailNoConfig = new Bundle();

                            bundleCloudLaunchFailNoConfig.putString("moduleName",
                                    apps_active.get(position_in).getName());
                            bundleCloudLaunchFailNoConfig.putString("packageName",
                                    apps_active.get(position_in).getPackageName());
                            bundleCloudLaunchFailNoConfig.putString("packageVersion",
                                    packageVersion);
                            bundleCloudLaunchFailNoConfig.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                            mFirebaseAnalytics.logEvent("Missing_Launch_Config_ForInstalled", bundleCloudLaunchFailNoConfig);
                        } else {
                            Bundle bundleCloudLaunchFailNotInstalled = new Bundle();

                            bundleCloudLaunchFailNotInstalled.putString("moduleName",
                                    apps_active.get(position_in).getName());
                            bundleCloudLaunchFailNotInstalled.putString("packageName",
                                    apps_active.get(position_in).getPackageName());
                            bundleCloudLaunchFailNotInstalled.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                            mFirebaseAnalytics.logEvent("CouldntLaunch_InstallUnknown", bundleCloudLaunchFailNotInstalled);
                        }

                        showLaunchErrorDialog();
                    } catch (Exception e3) {
                        // An error while building the JSON from the map still ends in the same
                        // dialog.
                        Log.d("CloudLaunch", "Cloud launch unsuccessfull:" + e3);
                        showLaunchErrorDialog();
                    }
                } else {
                    showLaunchErrorDialog();
                }
            }
        }
    }

    /**
     * The same not-installed dialog launch_module shows, except that its button only closes the
     * dialog.
     */
    private void showLaunchErrorDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.not_installed_dialog_title))
                .setMessage(getString(R.string.not_installed_dialog_message))
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(getString(R.string.not_installed_dialog_SupportOption_short), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
