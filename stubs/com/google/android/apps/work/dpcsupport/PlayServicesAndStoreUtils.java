// Replacement for the unserved dpcsupport library: Play Store and Play services presence and versions, as PackageManager reports them.
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GoogleApiAvailability;

class PlayServicesAndStoreUtils {

    static final String PLAY_STORE_PACKAGE = "com.android.vending";
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    /** Oldest Play services the preparation accepts (the floor EnvironmentPreparer also holds the SDK to). */
    static final long PLAY_SERVICES_MIN_VERSION = 11200000;
    /** Oldest Play Store the preparation accepts; with no way to ask for the latest here, it is also "up to date". */
    static final long PLAY_STORE_MIN_VERSION = 80700000;

    private final Context context;

    PlayServicesAndStoreUtils(Context context) {
        this.context = context;
    }

    /** The installed version of packageName, -1 when it is not installed. */
    private long installedVersion(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    boolean isPlayStoreInstalled() {
        return installedVersion(PLAY_STORE_PACKAGE) >= 0;
    }

    boolean isPlayServicesInstalled() {
        return installedVersion(PLAY_SERVICES_PACKAGE) >= 0;
    }

    boolean isPlayStoreVersionCompatible() {
        return installedVersion(PLAY_STORE_PACKAGE) >= PLAY_STORE_MIN_VERSION;
    }

    boolean isPlayStoreUpToDate() {
        return isPlayStoreVersionCompatible();
    }

    boolean isPlayServicesVersionCompatible() {
        return installedVersion(PLAY_SERVICES_PACKAGE) >= PLAY_SERVICES_MIN_VERSION;
    }

    /** At least the Play services version this app's client libraries were built against. */
    boolean isPlayServicesUpToDate() {
        return installedVersion(PLAY_SERVICES_PACKAGE) >= GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
}
