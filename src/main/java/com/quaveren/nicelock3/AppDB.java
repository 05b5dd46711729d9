package com.quaveren.nicelock3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One module entry: identity comes from the constructor, catalogue fields from the setters. Being
 * Serializable, it can go into a Bundle or Intent extra; the default HashMap in runConfig is
 * serializable too.
 */
public class AppDB implements Serializable {
    String a10support;
    String a11support;
    int casePosition;
    String classname;
    String drawableURL;
    String infoText;
    boolean install_status;
    int image;
    String moduleStatus;
    String moduleStatus11;
    String name;
    String packagename;
    String latestVersion;
    private String changelog;
    private String minAndroidVer;
    private String moduleNotes;
    private int minSdk;
    private int targetSdk;
    private String updateDate;
    /**
     * Keys are config numbers as strings ("1", "2", ...); each inner map is read for "intent",
     * "package" and "class". Starts empty, but setRunConfig may still store null, which
     * getRunConfig hides.
     */
    private Map<String, Map<String, String>> runConfig = new HashMap<>();
    boolean subscribeStatus;

    public AppDB(String name, String packagename, String classname, int image, int casePosition) {
        this.name = name;
        this.packagename = packagename;
        this.classname = classname;
        this.image = image;
        this.casePosition = casePosition;
    }

    /**
     * Launch order: explicit MAIN on packagename/classname, then the package's ".action.SETTINGS"
     * action on the same class, then runConfig entries in numeric order. A failed step moves on to
     * the next and is logged or ignored, not rethrown.
     */
    public void cloudLaunchModule(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Example: packagename "com.example.mod" gives the action
        // "com.example.mod.action.SETTINGS".
        Intent settingsIntent = new Intent(getPackageName() + ".action.SETTINGS");
        try {
            intent.setClassName(getPackageName(), getClassname());
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                settingsIntent.setClassName(getPackageName(), getClassname());
                context.startActivity(settingsIntent);
            } catch (Exception e2) {
                // With an empty map the method ends silently once both direct launches have
                // failed.
                Map<String, Map<String, String>> runConfig = getRunConfig();
                if (!runConfig.isEmpty()) {
                    try {
                        // Try each numbered launch config ("1", "2", ...) until one starts
                        JSONObject runConfigJson = new JSONObject(runConfig);
                        // Configs must be numbered from "1" with no gaps. With three keys the loop
                        // tries "1", "2" and "3", so keys "1", "2" and "5" never reach "5". The
                        // missing "3" just counts as a failed attempt.
                        int length = runConfigJson.length();
                        int i = 1;
                        while (true) {
                            if (i <= length) {
                                try {
                                    // A missing number or key throws here and counts as a failed
                                    // attempt for this number.
                                    String intentstr = runConfigJson.getJSONObject(Integer.toString(i)).getString("intent");
                                    String pkgName = runConfigJson.getJSONObject(Integer.toString(i)).getString("package");
                                    String classNm = runConfigJson.getJSONObject(Integer.toString(i)).getString("class");
                                    Intent configIntent = new Intent(intentstr);
                                    configIntent.setClassName(pkgName, classNm);
                                    // startActivity comes before the Bundle, so only a config that
                                    // actually launched reaches the break.
                                    context.startActivity(configIntent);
                                    Bundle cloudLaunchBundle = new Bundle();
                                    cloudLaunchBundle.putString("moduleName", getName());
                                    cloudLaunchBundle.putString("packageName", getPackageName());
                                    cloudLaunchBundle.putString("config", String.valueOf(i));
                                    cloudLaunchBundle.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                                    break;
                                } catch (Exception e4) {
                                    Log.d("CloudLaunch", "Couldn't launch with config: " + i);
                                    i++;
                                }
                            } else if (getInstall_status()) {
                                String packageversion = null;
                                try {
                                    // Example: name "Foo" with versionName "1.2" gives
                                    // "Foo_v_1.2". If the package is not found, the name alone is
                                    // used.
                                    packageversion = getName() + "_v_" + context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e5) {
                                    packageversion = getName();
                                }
                                Bundle missingConfigBundle = new Bundle();
                                missingConfigBundle.putString("moduleName", getName());
                                missingConfigBundle.putString("packageName", getPackageName());
                                missingConfigBundle.putString("packageVersion", packageversion);
                                missingConfigBundle.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                                return;
                            } else {
                                Bundle installUnknownBundle = new Bundle();
                                installUnknownBundle.putString("moduleName", getName());
                                installUnknownBundle.putString("packageName", getPackageName());
                                installUnknownBundle.putString("isDebug", String.valueOf(BuildConfig.DEBUG));
                                return;
                            }
                        }
                    } catch (Exception e6) {
                        Log.d("CloudLaunch", "Cloud launch unsuccessfull:" + e6);
                    }
                }
            }
        }
    }

    String getPackageName() {
        return this.packagename;
    }

    String getClassname() {
        return this.classname;
    }

    public String getInfoText() {
        return this.infoText;
    }

    public String getA10support() {
        return this.a10support;
    }

    public String getA11support() {
        return this.a11support;
    }

    String getName() {
        return this.name;
    }

    int getImage() {
        return this.image;
    }

    int getCasePosition() {
        return this.casePosition;
    }

    boolean getInstall_status() {
        return this.install_status;
    }

    /**
     * Null means no known version; "0" keeps callers from ever receiving null.
     */
    public String getLatestVersion() {
        return this.latestVersion == null ? "0" : this.latestVersion;
    }

    /**
     * Unset changelog and notes read as empty strings, never null.
     */
    public String getChangeLog() {
        return this.changelog == null ? "" : this.changelog;
    }

    public int getTargetSdk() {
        return this.targetSdk;
    }

    public int getMinSdk() {
        return this.minSdk;
    }

    public String getModuleNotes() {
        return this.moduleNotes == null ? "" : this.moduleNotes;
    }

    public boolean getSubscribeStatus() {
        return this.subscribeStatus;
    }

    public String getUpdateDate() {
        return this.updateDate;
    }

    /**
     * Never returns null: an absent config reads as an empty map, which cloudLaunchModule treats
     * as nothing to try.
     */
    public Map<String, Map<String, String>> getRunConfig() {
        return this.runConfig == null ? Collections.emptyMap() : this.runConfig;
    }

    /**
     * Falls back to the fixed label "Android 15+" when no value was set.
     */
    public String getMinAndroidVer() {
        return this.minAndroidVer == null ? "Android 15+" : this.minAndroidVer;
    }

    /**
     * Unlike the defaulted getters above, these return null when unset.
     */
    public String getModuleStatus() {
        return this.moduleStatus;
    }

    public String getModuleStatus11() {
        return this.moduleStatus11;
    }

    public String getDrawableURL() {
        return this.drawableURL;
    }

    public void setLatestVersion(String latestversion) {
        this.latestVersion = latestversion;
    }

    public void setRunConfig(Map<String, Map<String, String>> config) {
        this.runConfig = config;
    }

    public void setMinAndroidVer(String androidVersion) {
        this.minAndroidVer = androidVersion;
    }

    public void setModuleStatus(String moduleSupStat) {
        this.moduleStatus = moduleSupStat;
    }

    public void setModuleStatus11(String moduleSupStat11) {
        this.moduleStatus11 = moduleSupStat11;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setPackagename(String packageName) {
        this.packagename = packageName;
    }

    public void setDrawableURL(String drawableURL) {
        this.drawableURL = drawableURL;
    }

    public void setSubscribeStatus(boolean subscribeStatus) {
        this.subscribeStatus = subscribeStatus;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setUpdateDate(String updatedate) {
        this.updateDate = updatedate;
    }

    public void setChangeLog(String changeLog) {
        this.changelog = changeLog;
    }

    public void setModuleNotes(String moduleNotes) {
        this.moduleNotes = moduleNotes;
    }

    public void setA10support(String a10support) {
        this.a10support = a10support;
    }

    public void setA11support(String a11support) {
        this.a11support = a11support;
    }

    public void setInstall_status(boolean install_status) {
        this.install_status = install_status;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }
}
