/*
 * Shows the details of one AppDB entry passed in the "APPDB" intent extra, with the app logo as
 * the shared element of a Material container transform. onCreate sets up the window transitions
 * first, postpones the enter transition, fills the text views and logo, then starts the transition
 * and wires the buttons. The launch button calls the entry's cloudLaunchModule and then an
 * optional LaunchButtonListener set through setCloudButtonClickListener.
 */
package com.quaveren.nicelock3;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.transition.platform.MaterialArcMotion;
import com.google.android.material.transition.platform.MaterialContainerTransform;
import com.google.android.material.transition.platform.MaterialContainerTransformSharedElementCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Objects;

public class ModuleDetailsActivity extends AppCompatActivity {

    AppDB app;
    /**
     * Null until setCloudButtonClickListener is called; the launch click checks for null before
     * notifying.
     */
    private LaunchButtonListener launchButtonClickListener;

    public void setCloudButtonClickListener(LaunchButtonListener clickListener) {
        this.launchButtonClickListener = clickListener;
    }

    @Override
    public void onBackPressed() {
        // Finishes through the transition so the shared logo animates back instead of the screen
        // closing at once.
        finishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, as window features cannot be requested once content is
        // set.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        setEnterSharedElementCallback(new MaterialContainerTransformSharedElementCallback());
        setExitSharedElementCallback(new MaterialContainerTransformSharedElementCallback());

        // True only below API 27; from API 27 on, the content is laid out behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1);
        DynamicColors.applyToActivityIfAvailable(
                this, new DynamicColorsOptions.Builder()
                        .setThemeOverlay(R.style.AppTheme_Overlay)
                        .build());

        setContentView(R.layout.activity_update_details);

        MaterialContainerTransform transform = new MaterialContainerTransform();
        ImageView appLogo = findViewById(R.id.appLogo);
        // Limits the transform to the logo view, the element shared with the calling screen.
        transform.addTarget(appLogo);

        transform.setPathMotion(new MaterialArcMotion());
        // With a transparent scrim and container color, the transform draws no colored backdrop or
        // fill behind the moving logo.
        transform.setScrimColor(Color.TRANSPARENT);
        transform.setContainerColor(Color.TRANSPARENT);

        getWindow().setSharedElementEnterTransition(transform);
        getWindow().setSharedElementExitTransition(transform);

        // Hold the enter transition until the views below are filled in.
        postponeEnterTransition();

        TextView appName = findViewById(R.id.appName);
        TextView appVersion = findViewById(R.id.appVersion);
        TextView updateDate = findViewById(R.id.updateDate);
        TextView detailStatus = findViewById(R.id.detailStatus);
        TextView currentVersion = findViewById(R.id.currentVersion);
        TextView minApi = findViewById(R.id.minApi);
        TextView targetApi = findViewById(R.id.targetApi);
        TextView changelogLabel = findViewById(R.id.changelogLabel);
        TextView changelog = findViewById(R.id.changelog);
        TextView notesLabel = findViewById(R.id.notesLabel);
        TextView notes = findViewById(R.id.notes);
        Button updatesButton = findViewById(R.id.updateButton);
        Button cancelButton = findViewById(R.id.cancelButton);

        Bundle extras = getIntent().getExtras();

        if (extras != null){

            // The entry read here is used by the rest of onCreate and by both button handlers.
            app = (AppDB) extras.getSerializable("APPDB");

            // A remote logo shows the cloud drawable until Picasso finishes; both callbacks are
            // empty, so neither success nor failure changes what follows.
            if (app.getDrawableURL() != null) {
                Picasso.get()
                        .load(app.getDrawableURL())
                        .placeholder(R.drawable.cloud)
                        .into(appLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
            } else {
                appLogo.setImageResource(app.getImage());
            }

            appName.setText(app.getName());
            appVersion.setText(Html.fromHtml("<b>Latest Available Version:</b> " + app.getLatestVersion(), Html.FROM_HTML_MODE_LEGACY));
            updateDate.setText(Html.fromHtml("<b>Update Date:</b> " + app.getUpdateDate(), Html.FROM_HTML_MODE_LEGACY));
            minApi.setText(Html.fromHtml("<b>Minimum API:</b> " + app.getMinAndroidVer(), Html.FROM_HTML_MODE_LEGACY));

            // Set the Status accordingly
            if (app.getInfoText() != null) {
                detailStatus.setText(Html.fromHtml("<b>Status:</b> " + app.getInfoText(), Html.FROM_HTML_MODE_LEGACY));

            } else {
                if (app.getInstall_status()) {
                    detailStatus.setText(Html.fromHtml("<b>Status:</b> " + getString(R.string.module_is_installed), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    detailStatus.setText(Html.fromHtml("<b>Status:</b> " + getString(R.string.module_is_not_installed), Html.FROM_HTML_MODE_LEGACY));
                }
            }

            // The installed version appears only for an installed entry whose info text equals the
            // update-available string; Objects.equals gives false rather than throwing when the
            // info text is null.
            if (app.getInstall_status() && Objects.equals(app.getInfoText(), getString(R.string.update_available_cloud))){
                try {
                    currentVersion.setText(Html.fromHtml(
                            "<b>Installed Version: </b>"
                                    + getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                            Html.FROM_HTML_MODE_LEGACY));
                    currentVersion.setVisibility(View.VISIBLE);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package leaves the installed-version view without this text and
                    // without the visibility change.
                    Log.d("ModuleDetailsActivity","onCreate: Package not found exection");
                }
            }

            String changeLogString = app.getChangeLog();

            // The changelog container, label and text are made visible only for a non-empty
            // changelog; a null or empty one leaves them as the layout sets them.
            if (changeLogString != null && !changeLogString.isEmpty()) {
                findViewById(R.id.changelogContainerFrame).setVisibility(View.VISIBLE);
                changelogLabel.setVisibility(View.VISIBLE);
                changelog.setVisibility(View.VISIBLE);
                changelog.setText(changeLogString);
                // Lets the changelog text scroll within its own bounds.
                changelog.setMovementMethod(new ScrollingMovementMethod());
            }


        }

        // The launch button is enabled only for installed entries.
        updatesButton.setEnabled(app.getInstall_status());

        // Starts the held transition now that the text is set; the Picasso load may still be
        // running.
        startPostponedEnterTransition();

        updatesButton.setOnClickListener(v -> {
            app.cloudLaunchModule(this);
            if (launchButtonClickListener != null) {
                launchButtonClickListener.onLaunchButtonClicked();
            }
        });
        cancelButton.setOnClickListener(v -> finishAfterTransition());

    }

    public interface LaunchButtonListener {
        void onLaunchButtonClicked();
    }
}
