/*
 * Readies the device for Google account enrollment and reports progress, success or one failure
 * through the WorkingEnvironmentCallback given to prepareEnvironment. prepareEnvironment runs
 * synchronous preconditions and setup, then starts a chain: Play Store check, download and
 * install; Play Services check-in and update; enroller-account removal; and optionally the
 * work-account authenticator. Each step calls the next on success, and most failure branches first
 * accept an already compatible version. success, fail and updateProgress share the stored
 * callback, so prepareEnvironment must run first.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;

/**
 * Helper for preparing the environment in order to enrol a user into work mode.
 */
class EnvironmentPreparer {
    /**
     * Checked against the manifest by PreconditionsHelper.ensureHasPermissions. A missing entry
     * ends preparation with FAILED_PRECONDITION before any update work starts.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES",
    };

    /**
     * Progress fractions reported in rising order along the chain. Download progress and Play
     * Services update progress are interpolated between adjacent pairs of these values.
     */
    static final float PROGRESS_PLAY_STORE_CHECK_UPDATE = 0.05f;
    static final float PROGRESS_PLAY_STORE_DOWNLOADED = 0.25f;
    static final float PROGRESS_PLAY_STORE_UPDATE_FINISHED = 0.4f;
    static final float PROGRESS_PLAY_SERVICES_CHECK_UPDATE = 0.45f;
    static final float PROGRESS_PLAY_SERVICES_UPDATE_FINISHED = 0.7f;
    static final float PROGRESS_WORK_ACCOUNT_REMOVED = 0.8f;
    /**
     * Reported only after the work account authenticator is enabled. When supportWorkAccount is
     * false, success follows the 0.8 report directly.
     */
    static final float PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED = 1.0f;

    private final Context context;
    private final ComponentName admin;
    private final Handler backgroundHandler;
    private final DevicePolicyManager devicePolicyManager;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final boolean supportWorkAccount;
    private PlayServicesAndStoreUtils playServicesAndStoreUtils;
    private final WorkAccountApiHelper workAccountApiHelper;
    private final DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper;
    private final DisableSystemInstallers disableSystemInstallers;
    /**
     * Set at the start of each prepareEnvironment call and read by success, fail and
     * updateProgress. A second call redirects the reports of any chain still running to the new
     * callback.
     */
    private WorkingEnvironmentCallback workingEnvironmentCallback;

    static final String FEATURE_ARC_DEVICE_MANAGEMENT =
            "org.chromium.arc.device_management";

    /**
     * Builds the default helpers from the context and delegates to the full constructor.
     */
    EnvironmentPreparer(Context context, ComponentName admin, Handler backgroundHandler,
            boolean supportWorkAccount) {
        this(context, admin, backgroundHandler, supportWorkAccount,
                new WorkAccountApiHelper(context),
                new DisableEnrollerAccountSyncHelper(context),
                new DisableSystemInstallers(context, admin));
    }

    /**
     * Takes the account, sync and installer helpers from the caller. DevicePolicyManagerHelper and
     * PlayServicesAndStoreUtils are always created here from the context.
     */
    EnvironmentPreparer(Context context, ComponentName admin, Handler backgroundHandler,
            boolean supportWorkAccount, WorkAccountApiHelper workAccountApiHelper,
            DisableEnrollerAccountSyncHelper disableEnrollerAccountSyncHelper,
            DisableSystemInstallers disableSystemInstallers) {
        this.context = context;
        this.admin = admin;
        this.backgroundHandler = backgroundHandler;
        devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        this.supportWorkAccount = supportWorkAccount;
        this.playServicesAndStoreUtils = new PlayServicesAndStoreUtils(context);
        this.workAccountApiHelper = workAccountApiHelper;
        this.disableEnrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
        this.disableSystemInstallers = disableSystemInstallers;
    }

    /**
     * Each failing precondition reports one failure and returns, so the callback gets either a
     * single onFailure or the start of the asynchronous chain at checkPlayStoreVersion. Chrome
     * setup, sync disabling and installer cleanup run before any version check, even when a later
     * step fails.
     */
    void prepareEnvironment(WorkingEnvironmentCallback workingEnvironmentCallback) {
        this.workingEnvironmentCallback = workingEnvironmentCallback;
        if (!playServicesAndStoreUtils.isPlayStoreInstalled()) {
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return;
        }
        if (!playServicesAndStoreUtils.isPlayServicesInstalled()) {
            fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_NOT_FOUND);
            return;
        }
        // The device provisioned check is skipped when ARC device management is available.
        if (!useArcPlusPlusDeviceManagement() && !isDeviceProvisioned()) {
            Log.e("dpcsupport", "SetupWizard is still running."
                    + " Please wait for onProfileProvisioningComplete before calling");
            fail(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION);
            return;
        }
        // Ensure that the permissions defined in REQUIRED_PERMISSIONS are included in the
        // manifest.
        PreconditionsHelper preconditionsHelper =
                new PreconditionsHelper(context, admin, devicePolicyManagerHelper);
        if (!preconditionsHelper.ensureHasPermissions(REQUIRED_PERMISSIONS)) {
            Log.e("dpcsupport", "Must have expected permissions in manifest for " +
                    "provisioning.");
            fail(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION);
            return;
        }
        // Compares the version code compiled into the linked Play services client library, not the
        // installed app. The result is therefore the same on every device for a given build.
        if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            Log.e("dpcsupport", "Must have gmscore sdk version at least 11200000");
            fail(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION);
            return;
        }
        // On Android O as profile owner, make sure Chrome is enabled and cannot be uninstalled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                && devicePolicyManagerHelper.isProfileOwner()) {
            try {
                // Enable Chrome system app if it is not installed for this user.
                PackageInfo info = context.getPackageManager().getPackageInfo("com.android.chrome",
                        PackageManager.MATCH_UNINSTALLED_PACKAGES);
                // MATCH_UNINSTALLED_PACKAGES returns info even for a package not installed for
                // this user. A clear FLAG_INSTALLED marks that case, and enableSystemApp brings
                // Chrome back.
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    Log.i("dpcsupport", "Enabling Chrome");
                    devicePolicyManager.enableSystemApp(admin, "com.android.chrome");
                }
                // prevent uninstall of Chrome.
                Log.i("dpcsupport", "Prevent uninstall of Chrome");
                devicePolicyManager.setUninstallBlocked(admin, "com.android.chrome", true);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("dpcsupport", "Chrome not found.", e);
            }
        }
        disableEnrollerAccountSyncHelper.disableSyncIfNecessary();
        if (devicePolicyManagerHelper.isProfileOwner() || devicePolicyManagerHelper.isDeviceOwner()) {
            // Runs only as profile or device owner, and is passed an empty list.
            disableSystemInstallers.cleanUpBlacklistedInstallers(Collections.emptyList());
        }
        checkPlayStoreVersion();
    }

    /**
     * These three forwarders dereference workingEnvironmentCallback, so they rely on
     * prepareEnvironment having set it.
     */
    private void success() {
        workingEnvironmentCallback.onSuccess();
    }

    private void fail(WorkingEnvironmentCallback.Error statusCode) {
        workingEnvironmentCallback.onFailure(statusCode);
    }

    private void updateProgress(float progress) {
        workingEnvironmentCallback.onProgressChange(progress);
    }

    /**
     * The device-owner branch applies the stricter up-to-date test and downloads an out-of-date
     * store. Every other caller needs only a compatible store and fails with PLAY_STORE_OUTDATED,
     * because it has no update path.
     */
    private void checkPlayStoreVersion() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        // As device owner on Android M and above, Play Store can be updated.
        if (devicePolicyManagerHelper.isDeviceOwner()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (playServicesAndStoreUtils.isPlayStoreUpToDate()) {
                updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
                checkPlayServicesVersion();
            } else {
                updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE);
                downloadPlayStore();
            }
        } else {
            if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
                updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
                checkPlayServicesVersion();
            } else {
                Log.e("dpcsupport", "Play Store needs to be updated, but cannot update.");
                fail(WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED);
            }
        }
    }

    /**
     * A completed download hands its stream straight to installPlayStore.
     */
    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");
        PlayStoreDownloader downloader = new PlayStoreDownloader(context, backgroundHandler);
        downloader.downloadPlayStore(new PlayStoreDownloader.DownloadCompleteListener() {
            @Override
            public void onComplete(InputStream inputStream) {
                Log.i("dpcsupport", "Play Store download complete.");
                updateProgress(PROGRESS_PLAY_STORE_DOWNLOADED);
                installPlayStore(inputStream);
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error statusCode) {
                Log.i("dpcsupport", "Play Store download failed.");
                // Failure to download Play Store is non-critical. Check whether version already
                // on device is compatible.
                if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
                    updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
                    checkPlayServicesVersion();
                } else {
                    fail(statusCode);
                }
            }

            @Override
            public void onProgressChange(float progress) {
                // Scales the downloader's fraction onto the span from 0.05 to 0.25. For example, a
                // fraction of 0.5 gives 0.05 + 0.5 * 0.20 = 0.15.
                updateProgress(PROGRESS_PLAY_STORE_CHECK_UPDATE +
                        progress * (PROGRESS_PLAY_STORE_DOWNLOADED
                                - PROGRESS_PLAY_STORE_CHECK_UPDATE));
            }
        });
    }

    /**
     * The installer reports through its own callback. Both its success and its failure lead to
     * checkPlayServicesVersion when the store ends up compatible, mirroring the download fallback.
     */
    private void installPlayStore(InputStream inputStream) {
        Log.i("dpcsupport", "Installing Play Store.");
        new PlayStoreInstaller(context, admin, backgroundHandler).installPlayStore(inputStream,
                new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("dpcsupport", "Play Store installation complete.");
                        updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
                        checkPlayServicesVersion();
                    }

                    @Override
                    public void onFailure(WorkingEnvironmentCallback.Error statusCode) {
                        Log.i("dpcsupport", "Play Store install failed.");
                        if (playServicesAndStoreUtils.isPlayStoreVersionCompatible()) {
                            updateProgress(PROGRESS_PLAY_STORE_UPDATE_FINISHED);
                            checkPlayServicesVersion();
                        } else {
                            fail(statusCode);
                        }
                    }
                });
    }

    /**
     * Any device or profile owner may update Play Services, so both face the up-to-date test.
     * Other callers need only a compatible version or fail with PLAY_SERVICES_OUTDATED.
     */
    private void checkPlayServicesVersion() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");
        if (devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            if (playServicesAndStoreUtils.isPlayServicesUpToDate()) {
                updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
                removeEnrollerAccounts();
            } else {
                updateProgress(PROGRESS_PLAY_SERVICES_CHECK_UPDATE);
                updatePlayServices();
            }
        } else {
            if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
                updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
                removeEnrollerAccounts();
            } else {
                Log.e("dpcsupport", "Play Services needs to be updated, but cannot update.");
                fail(WorkingEnvironmentCallback.Error.PLAY_SERVICES_OUTDATED);
            }
        }
    }

    /**
     * Check-in must finish before the update is scheduled. updateCompleteCallback is built first
     * so the check-in success handler can pass it on. A failed check-in and a failed update both
     * fall back to accepting a compatible installed version.
     */
    private void updatePlayServices() {
        WorkingEnvironmentCallback updateCompleteCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(Error statusCode) {
                if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
                    updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
                    removeEnrollerAccounts();
                } else {
                    fail(statusCode);
                }
            }

            @Override
            public void onSuccess() {
                updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
                removeEnrollerAccounts();
            }

            @Override
            public void onProgressChange(float progress) {
                // Scales update progress onto the span from 0.45 to 0.7. For example, a fraction
                // of 0.5 gives 0.45 + 0.5 * 0.25 = 0.575.
                updateProgress(
                        PROGRESS_PLAY_SERVICES_CHECK_UPDATE + progress *
                                (PROGRESS_PLAY_SERVICES_UPDATE_FINISHED -
                                        PROGRESS_PLAY_SERVICES_CHECK_UPDATE));
            }
        };
        CheckinHelper checkinHelper = new CheckinHelper(context, backgroundHandler);
        checkinHelper.ensureCheckinComplete(new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                // Play is stopped before the update is scheduled; killPlayIfNecessary does nothing
                // unless this app is profile owner.
                killPlayIfNecessary();
                Log.i("dpcsupport", "Updating Play Services.");
                new PlayServicesUpdateScheduler(context, backgroundHandler)
                        .updatePlayServices(updateCompleteCallback);
            }

            @Override
            public void onFailure(Error statusCode) {
                if (playServicesAndStoreUtils.isPlayServicesVersionCompatible()) {
                    updateProgress(PROGRESS_PLAY_SERVICES_UPDATE_FINISHED);
                    removeEnrollerAccounts();
                } else {
                    fail(statusCode);
                }
            }
        });
    }

    private void killPlayIfNecessary() {
        if (!devicePolicyManagerHelper.isProfileOwner()) {
            // If not profile owner, don't try and kill Play
            return;
        }
        // killBackgroundProcesses is used when that permission is granted, which avoids the hide
        // and unhide cycle below.
        if (context.checkCallingOrSelfPermission(
                "android.permission.KILL_BACKGROUND_PROCESSES") == PackageManager.PERMISSION_GRANTED) {
            Log.i("dpcsupport", "Trying to kill Play app using killBackgroundProcesses.");
            ActivityManager activityManager =
                    (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses("com.android.vending");
        } else {
            // Using setApplicationHidden to kill Play.
            Log.i("dpcsupport", "Missing KILL_BACKGROUND_PROCESSES, use " +
                    "setApplicationHidden to kill Play");
            // The unhide call must follow the hide call, or the Play app would stay hidden for the
            // user.
            devicePolicyManager.setApplicationHidden(admin, "com.android.vending",
                    true /* hidden */);
            devicePolicyManager.setApplicationHidden(admin, "com.android.vending",
                    false /* hidden */);
        }
    }

    /**
     * Removal runs synchronously on this thread and can block for EnrollerAccountRemover's full
     * retry sequence. A failure ends the chain with FAILED_TO_REMOVE_ENROLLER_ACCOUNT.
     */
    private void removeEnrollerAccounts() {
        if (!devicePolicyManagerHelper.isDeviceOwner()) {
            // If not device owner, don't remove enroller accounts
            updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
            enableWorkAccountAuthenticator();
            return;
        }
        Log.i("dpcsupport", "Removing enroller accounts.");
        boolean success = new EnrollerAccountRemover(context).removeEnrollerAccounts();
        if (!success) {
            fail(WorkingEnvironmentCallback.Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        } else {
            updateProgress(PROGRESS_WORK_ACCOUNT_REMOVED);
            enableWorkAccountAuthenticator();
        }
    }

    /**
     * A null error from WorkAccountAuthenticatorEnabler means the authenticator was enabled. Any
     * non-null error is passed to fail as the final result.
     */
    private void enableWorkAccountAuthenticator() {
        if (!supportWorkAccount) {
            success();
            return;
        }
        Log.i("dpcsupport", "Enabling work account authenticator.");
        WorkingEnvironmentCallback.Error error = new WorkAccountAuthenticatorEnabler(
                context, admin, devicePolicyManagerHelper, workAccountApiHelper)
                .enableWorkAuthenticator();
        if (error == null) {
            updateProgress(PROGRESS_ACCOUNT_AUTHENTICATOR_ENABLED);
            success();
        } else {
            fail(error);
        }
    }

    private boolean useArcPlusPlusDeviceManagement() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(FEATURE_ARC_DEVICE_MANAGEMENT);
    }

    /**
     * The lookup defaults to 0 when DEVICE_PROVISIONED is unset, so a missing value counts as not
     * provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }
}
