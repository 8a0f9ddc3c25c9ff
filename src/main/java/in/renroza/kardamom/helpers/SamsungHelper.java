/*
 * Wraps the Samsung Knox enterprise SDK so the app can apply device policy with single calls:
 * hardware and phone restrictions, app install and enable control, kiosk mode, default launcher,
 * lock screen wallpaper, boot animations, runtime permissions and license activation. The
 * constructor fetches the license managers and EnterpriseDeviceManager, and most methods pass
 * straight through to a policy object taken from edm on each call. Custom-device features go
 * through cdm and kcsm, which stay null if their lookup fails, so several methods check cdm first.
 * The static install path, also reached from DownloadAndInstallApp after a download, updates the
 * local log and policy tables and broadcasts a log refresh.
 */
package in.renroza.kardamom.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.kiosk.KioskSetting;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.tonyodev.fetch2.Request;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.launcher.HomeLauncher;
import in.renroza.kardamom.main.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Context passed in and the Knox manager handles derived from it, which the instance
 * methods share.
 */
public class SamsungHelper {

    /**
     * License manager used only by activateELM.
     */
    EnterpriseLicenseManager elmMgr = null;
    Context context = null;
    /**
     * License manager used only by activateKLM.
     */
    KnoxEnterpriseLicenseManager klmsMgr = null;
    /**
     * Entry point to most Knox policies; each method asks it for the policy object it needs at
     * call time rather than keeping that object in a field.
     */
    EnterpriseDeviceManager edm;
    /**
     * Stays null if CustomDeviceManager.getInstance() throws in the constructor; the cdm null
     * checks in several methods below rely on this.
     */
    CustomDeviceManager cdm = null;
    /**
     * Custom system manager used for clearing animations and for the boot and shutdown animation
     * files; null whenever the constructor lookup failed.
     */
    SystemManager kcsm = null;
    BroadcastReceiver kioskBroadcast;

    /**
     * The context is stored as given and the managers are looked up in order; only the custom
     * device lookup is guarded, so a failure there is printed while the constructor still
     * completes.
     */
    public SamsungHelper(Context Ct) {
        context = Ct;
        if (elmMgr == null)
            elmMgr = EnterpriseLicenseManager.getInstance(Ct);
        if (klmsMgr == null)
            klmsMgr = KnoxEnterpriseLicenseManager.getInstance(Ct);
        if (edm == null)
            edm = EnterpriseDeviceManager.getInstance(Ct);
        // If getInstance throws, cdm and kcsm both stay null; if getSystemManager throws, cdm is
        // set but kcsm stays null, so a cdm check alone does not prove kcsm is usable.
        try {
            if(cdm == null) {
                cdm = CustomDeviceManager.getInstance();
                kcsm = cdm.getSystemManager();
            }
        } catch (Exception t) {
            t.printStackTrace();

        }
    }

    /**
     * Classifies the device by probing the Knox SDK: "not_samsung" when no EnterpriseDeviceManager
     * is returned or any ordinary exception occurs, "new_samsung" when the Knox API level is above
     * 11, and "old_samsung" for level 11 or below.
     */
    public static String GetKnoxVersion(Context context) {
        try {
            if (EnterpriseDeviceManager.getInstance(context) == null) {
                return "not_samsung";
            } else {
                // For example, API level 12 gives "new_samsung" and level 11 falls through to
                // "old_samsung".
                if (EnterpriseDeviceManager.getAPILevel() > 11) {
                    return "new_samsung";
                }
                return "old_samsung";
            }
        } catch (NoSuchMethodError e) {
            // A missing method or class is an Error, which the Exception catch below would not
            // see, so both are caught separately and reported as "old_samsung".
            return "old_samsung";
        } catch (NoClassDefFoundError e) {
            return "old_samsung";
        } catch (Exception e) {
            return "not_samsung";
        }
    }

    /**
     * Grants this app every permission its manifest requests through the Knox runtime permission
     * policy, returning true on success and also below Marshmallow, where nothing is done. Any
     * exception, including the NullPointerException from Arrays.asList when the manifest requests
     * no permissions, is printed and yields false.
     */
    public boolean SelfGrantAllPermissions() {

        String pkgName = context.getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Load list of all permissions requested from manifest file
                AppIdentity appIdentity = new AppIdentity(pkgName, null);
                PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                List<String> requestedPermissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
                // State 1 is the same value setPermissionPolicy sends for "grant".
                edm.getApplicationPolicy().applyRuntimePermissions(appIdentity, requestedPermissions, 1);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void wipeDevice() {
        edm.getDeviceSecurityPolicy().wipeDevice(3);
    }

    public boolean setAdminRemovable(boolean removable) {
        return edm.setAdminRemovable(removable);
    }

    public boolean allowHomeKey(boolean allow) {
        return edm.getRestrictionPolicy().setHomeKeyState(allow);
    }

    public boolean allowPowerOff(boolean allow) {
        return edm.getRestrictionPolicy().allowPowerOff(allow);
    }

    /**
     * Blocking adds the ".*" pattern, which matches every number, while allowing removes the whole
     * incoming restriction rather than only that pattern. Outgoing calls and both SMS directions
     * below follow the same scheme.
     */
    public boolean allowIncomingCalls(boolean allow) {
        if (allow) {
            return edm.getPhoneRestrictionPolicy().removeIncomingCallRestriction();
        } else {
            return edm.getPhoneRestrictionPolicy().addIncomingCallRestriction(".*");
        }
    }

    public boolean allowOutgoingCalls(boolean allow) {
        if (allow) {
            return edm.getPhoneRestrictionPolicy().removeOutgoingCallRestriction();
        } else {
            return edm.getPhoneRestrictionPolicy().addOutgoingCallRestriction(".*");
        }
    }

    public boolean allowIncomingSMS(boolean allow) {
        if (allow) {
            return edm.getPhoneRestrictionPolicy().removeIncomingSmsRestriction();
        } else {
            return edm.getPhoneRestrictionPolicy().addIncomingSmsRestriction(".*");
        }
    }

    public boolean allowOutgoingSMS(boolean allow) {
        if (allow) {
            return edm.getPhoneRestrictionPolicy().removeOutgoingSmsRestriction();
        } else {
            return edm.getPhoneRestrictionPolicy().addOutgoingSmsRestriction(".*");
        }
    }

    public boolean allowMobileData(boolean allow) {
        return edm.getRestrictionPolicy().setCellularData(allow);
    }

    /**
     * Looks up CustomDeviceManager afresh instead of using cdm, so it does not depend on the
     * constructor lookup, but any exception from it reaches the caller.
     */
    public void setMobileDataRoamingState(boolean enable){
        CustomDeviceManager customDeviceManager = CustomDeviceManager.getInstance();
        customDeviceManager.getSettingsManager().setMobileDataRoamingState(enable);
    }

    /**
     * Calls clearAnimation with 0 and then 1 on the custom system manager, and does nothing below
     * Marshmallow. If kcsm is null because the constructor lookup failed, the resulting
     * NullPointerException is caught and printed here along with any SDK error.
     */
    public void clearAnimation() {
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;
            kcsm.clearAnimation(0);
            kcsm.clearAnimation(1);
        }catch (Exception t){
            t.printStackTrace();
        }
    }

    /**
     * Installs a package through Knox and records the outcome. An empty applicationLocation
     * installs by package name; otherwise the APK at that path is installed. On success the APK is
     * deleted, an INSTALL_SUCCESS row written, the app policy row marked "installed" and policies
     * re-enforced; on failure an INSTALL_FAILED row is written. With enable_log, the file log row
     * and the task status for task_id receive "completed" or "failed". Returns true only on
     * success.
     */
    public static boolean installApplicationfromlocal(final Context context, final String packageName, final String applicationLocation, final Request download, final String title, final boolean enable_log, final String task_id, int file_log_id) {
        ApplicationPolicy uApp = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
        boolean flag = false;
        int install_id;
        // Reusing the download's id ties the notification to that download; without a request the
        // fixed id 715 is used, so all such installs share one notification slot.
        if(download != null){
            install_id = download.getId();
        }else {
            install_id = 715;
        }

        // Show an installing notification on the status bar.
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, "channel_01");
        String apptitle = title;
        // An empty title falls back to the package name, so title "" with package
        // "com.example.app" shows "Installing com.example.app ...".
        if(title.equalsIgnoreCase(""))
            apptitle = packageName;
        mBuilder.setContentTitle(
                "Installing " + apptitle + " ...")
                .setSmallIcon(R.drawable.ic_kardamom)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        // Posted before the install call so progress is visible while it runs.
        mNotifyManager.notify(install_id, mBuilder.build());
        try {
            boolean isInstalled = false;
            // Only SecurityException is caught below; any other runtime exception from the install
            // call propagates to the caller without a log row or broadcast.
            if (applicationLocation.equalsIgnoreCase("")) {
                isInstalled = uApp.installApplication(packageName);
            } else {
                isInstalled = uApp.installApplication(applicationLocation, false);
            }
            final ActivityLogDB activityLogDB = new ActivityLogDB(context);
            // hh is the 12-hour field with an AM/PM marker, so 14:05:09 is written as 02:05:09 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            String currentDateandTime = sdf.format(new Date());
            // Clears the shared static fetch field on MainActivity once the install attempt has
            // returned, whatever its outcome.
            MainActivity.fetch = null;
            // Stays "failed" unless the install reports true; this exact string is what the file
            // log and task status receive.
            String sync_status = "failed";
            if (isInstalled) {
                sync_status = "completed";
                String notification = "Install Completed " +apptitle;
                mBuilder.setContentTitle(notification)
                        .setSmallIcon(R.drawable.ic_kardamom)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true);
                // Same id as the "Installing" notification, so this replaces it rather than adding
                // a second entry.
                mNotifyManager.notify(install_id, mBuilder.build());
                File file = new File(applicationLocation);
                // The result of delete is ignored; with an empty applicationLocation there is no
                // file at that path to remove.
                file.delete();
                activityLogDB.setActivityLog(ActivityLogDB.INSTALL_SUCCESS, "", packageName, ActivityLogDB.SUCCESS, currentDateandTime);
                ContentValues status = new ContentValues();
                // The policy row is updated before EnforceApplicationPolicy runs, and each step
                // has its own catch so a failure in one does not stop the other or the broadcast
                // below.
                status.put("status", "installed");
                try{
                    AppPolicyDB appPolicyDB = new AppPolicyDB(context);
                    appPolicyDB.updateAppPolicy(context,status,packageName);
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    DeviceHelper.EnforceApplicationPolicy(context);
                }catch (Exception e){
                    e.printStackTrace();
                }
                flag = true;
            } else {
                activityLogDB.setActivityLog(ActivityLogDB.INSTALL_FAILED, "", packageName+" error parsing package", ActivityLogDB.ERROR, currentDateandTime);
            }
            // Sent after both success and failure; setPackage restricts delivery to receivers in
            // this app.
            Intent updateintent = new Intent();
            updateintent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
            updateintent.setPackage("in.renroza.kardamom");
            context.sendBroadcast(updateintent);
            // DownloadAndInstallApp passes false here, so installs started from it never touch a
            // file log row or task status.
            if(enable_log){
                // The file log uses the 24-hour HH field, unlike the activity log timestamp above.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String updated_on = simpleDateFormat.format(new Date());
                try{
                    FileLogDB fileLogDB = new FileLogDB(context);
                    fileLogDB.updateFileLog(file_log_id,sync_status, "",updated_on);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Status reporting runs as its own AsyncTask, so this method returns without
                // waiting for it.
                new DeviceHelper.updateTaskStatus(context,task_id,sync_status).execute();
            }
        } catch (SecurityException e) {
            // A SecurityException is recorded as INSTALL_FAILED with its message and broadcast
            // like other failures, but on this path the file log and task status are left
            // untouched.
            e.printStackTrace();
            ActivityLogDB activityLogDB = new ActivityLogDB(context);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            String currentDateandTime = sdf.format(new Date());
            activityLogDB.setActivityLog(ActivityLogDB.INSTALL_FAILED, "",packageName+" "+e.getMessage(), ActivityLogDB.ERROR, currentDateandTime);
            Intent updateintent = new Intent();
            updateintent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
            updateintent.setPackage("in.renroza.kardamom");
            context.sendBroadcast(updateintent);
            flag = false;
        }
        return flag;
    }
    private void copyFiles(String sourcePath,String destinationPath) {
        File source = new File(sourcePath);
        File destination = new File(context.getFilesDir()+ "/" + destinationPath);
        FileInputStream inputStream=null;
        FileOutputStream outputStream=null;

        try {
            inputStream=new FileInputStream(source);
            outputStream=new FileOutputStream(destination);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (inputStream!=null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream!=null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Replaces the boot animation and sounds through the custom system manager, but only when the
     * first device row's "klm_activated" is "true" in any case and cdm was obtained. Each file is
     * made readable by all users, not only the owner, before a read-only descriptor is opened. A
     * JSONException, such as getJSONObject(0) on an empty device table, is printed and ignored; an
     * IOException from opening a missing file reaches the caller.
     */
    public void setBootAnimation(String BootAnimation,String BootSound,String ShutdownSound) throws IOException {
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            JSONArray jdev = deviceDB.select();
            if (jdev.getJSONObject(0).getString("klm_activated").equalsIgnoreCase("true")) {
                if (cdm == null) {
                    return;
                }
                File bootaniFile = new File(BootAnimation);
                bootaniFile.setReadable(true, false);
                ParcelFileDescriptor BootAnimationPfd = ParcelFileDescriptor.open(bootaniFile, ParcelFileDescriptor.MODE_READ_ONLY);

                File bootsoundFile = new File(BootSound);
                bootsoundFile.setReadable(true, false);
                ParcelFileDescriptor BootSoundPfd = ParcelFileDescriptor.open(bootsoundFile, ParcelFileDescriptor.MODE_READ_ONLY);

                File shutdownssoundFile = new File(ShutdownSound);
                shutdownssoundFile.setReadable(true, false);
                ParcelFileDescriptor ShutdownSoundPfd = ParcelFileDescriptor.open(shutdownssoundFile, ParcelFileDescriptor.MODE_READ_ONLY);

                kcsm.setBootingAnimation(BootAnimationPfd, BootSoundPfd, ShutdownSoundPfd, 100);
                BootAnimationPfd.close();
                BootSoundPfd.close();
                ShutdownSoundPfd.close();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public Boolean flashlightEnable(boolean flashlightenable) {
        return false;
    }

    public Boolean AllowCamera(boolean allow) {
        return edm.getRestrictionPolicy().setCameraState(allow);
    }

    public Boolean isCameraEnabled() {
        return edm.getRestrictionPolicy().isCameraEnabled(false);
    }

    public Boolean isADBEnabled() {
        return edm.getRestrictionPolicy().isUsbDebuggingEnabled();
    }

    public Boolean isUSBEnabled() {
        return edm.getRestrictionPolicy().isUsbHostStorageAllowed();
    }

    /**
     * Maps a quality name, matched without case, to a Knox required-pattern string. Only "numeric"
     * selects its own pattern; "none", "any", "alphanumeric", "complex" and any unknown value all
     * set the same pattern as the final else. A null argument throws NullPointerException.
     */
    public void setPasswordQuality(String pwdQuality) {
        if (pwdQuality.equalsIgnoreCase("none")) {
            edm.getPasswordPolicy().setRequiredPasswordPattern("a-b/+1-9");
        } else if (pwdQuality.equalsIgnoreCase("any")) {
            edm.getPasswordPolicy().setRequiredPasswordPattern("a-b/+1-9");
        } else if (pwdQuality.equalsIgnoreCase("numeric")) {
            edm.getPasswordPolicy().setRequiredPasswordPattern("+1-9");
        } else if (pwdQuality.equalsIgnoreCase("alphanumeric")) {
            edm.getPasswordPolicy().setRequiredPasswordPattern("a-b/+1-9");
        } else if (pwdQuality.equalsIgnoreCase("complex")) {
            edm.getPasswordPolicy().setRequiredPasswordPattern("a-b/+1-9");
        } else {
            edm.getPasswordPolicy().setRequiredPasswordPattern("a-b/+1-9");
        }
    }

    public boolean AllowFactoryReset(boolean allow) {
        return edm.getRestrictionPolicy().allowFactoryReset(allow);
    }

    public boolean AllowFirmwareRecovery(boolean allow) {
        return edm.getRestrictionPolicy().allowFirmwareRecovery(allow);
    }

    public boolean AllowSafeMode(boolean allow) {
        return edm.getRestrictionPolicy().allowSafeMode(allow);
    }

    public boolean AllowWallpaperChange(boolean allow) {
        return edm.getRestrictionPolicy().allowWallpaperChange(allow);
    }

    public boolean AllowOTAUpdate(boolean allow) {
        return edm.getRestrictionPolicy().allowOTAUpgrade(allow);
    }

    public boolean AllowDebugging(boolean allow) {
        return edm.getRestrictionPolicy().setUsbDebuggingEnabled(allow);
    }

    public boolean AllowMockLocation(boolean allow) {
        return edm.getRestrictionPolicy().setMockLocation(allow);
    }

    public boolean AllowBluetooth(boolean allow) {
        return edm.getRestrictionPolicy().allowBluetooth(allow);
    }

    /**
     * Disallowing first turns NFC off and then locks state changes, so NFC ends off and stays off;
     * allowing only unlocks state changes and leaves NFC as it was. The return value comes from
     * the lock call alone.
     */
    public boolean AllowNFC(boolean allow) {
        if (!allow)
            edm.getNfcPolicy().startNFC(allow);
        return edm.getNfcPolicy().allowNFCStateChange(allow);
    }

    public boolean EnableGPS() {
        return edm.getLocationPolicy().startGPS(true);
    }

    public boolean DisableGPS() {
        return edm.getLocationPolicy().startGPS(false);
    }

    /**
     * Installs by package name, the same call installApplicationfromlocal uses when given an empty
     * path.
     */
    public boolean installApplicationFromPlayStore(String packageName) {
        return edm.getApplicationPolicy().installApplication(packageName);
    }
    /**
     * Installs from an APK path with false as the second argument, matching the file branch of
     * installApplicationfromlocal.
     */
    public boolean installApplicationFromFile(String apkPath) {
        return edm.getApplicationPolicy().installApplication(apkPath, false);
    }
    /**
     * true maps to mode 1 and false to mode 0; allowUninstallApps below uses the same mapping.
     */
    public void allowInstallApps(boolean allow) {
        if (allow)
            edm.getApplicationPolicy().setApplicationInstallationMode(1);
        else
            edm.getApplicationPolicy().setApplicationInstallationMode(0);
    }
    public void allowUninstallApps(boolean allow) {
        if (allow)
            edm.getApplicationPolicy().setApplicationUninstallationMode(1);
        else
            edm.getApplicationPolicy().setApplicationUninstallationMode(0);
    }

    /**
     * Clears both the disabled state and the uninstall block that this class can set before asking
     * Knox to uninstall, so a package restricted through these methods can still be removed. Only
     * the uninstall result is returned; the two earlier results are ignored.
     */
    public boolean UninstallApp(String packageName) {
        EnableApplication(packageName);
        setUninstallBlocked(packageName, false);
        return edm.getApplicationPolicy().uninstallApplication(packageName, false);
    }

    public boolean getApplicationStateEnabled(String appPackage){
        return edm.getApplicationPolicy().getApplicationStateEnabled(appPackage);
    }
    public boolean DisableApplication(String appPackage) {
        return edm.getApplicationPolicy().setDisableApplication(appPackage);
    }

    public boolean EnableApplication(String appPackage) {
        return edm.getApplicationPolicy().setEnableApplication(appPackage);
    }
    /**
     * true blocks uninstalling the package and false lifts that block.
     */
    public void setUninstallBlocked(String appPackage, boolean status) {
        if (status) {
            edm.getApplicationPolicy().setApplicationUninstallationDisabled(appPackage);
        } else {
            edm.getApplicationPolicy().setApplicationUninstallationEnabled(appPackage);
        }
    }
    /**
     * Activates the enterprise license with the given key; failures are logged under the class
     * name as tag and are not reported to the caller.
     */
    public void activateELM(String ui1) {
        try {
            elmMgr.activateLicense(ui1);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Activates the Knox license with the given key; failures are printed as stack traces and not
     * reported to the caller.
     */
    public void activateKLM(String ui1) {
        try {
            klmsMgr.activateLicense(ui1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like setBootAnimation but for the shutdown animation and sound: gated on the same
     * "klm_activated" flag in the first device row and on cdm, with JSONException printed and
     * IOException passed on.
     */
    public void setShutdownAnimation(String Animation,String Sound) throws IOException {
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            JSONArray jdev = deviceDB.select();
            if (jdev.getJSONObject(0).getString("klm_activated").equalsIgnoreCase("true")) {
                if (cdm == null) {
                    return;
                }
                File aniFile = new File(Animation);
                aniFile.setReadable(true, false);
                ParcelFileDescriptor shutdownAnimationPfd = ParcelFileDescriptor.open(aniFile, ParcelFileDescriptor.MODE_READ_ONLY);


                File soundFile = new File(Sound);
                soundFile.setReadable(true, false);
                ParcelFileDescriptor shutdownSoundPfd = ParcelFileDescriptor.open(soundFile, ParcelFileDescriptor.MODE_READ_ONLY);
                kcsm.setShuttingDownAnimation(shutdownAnimationPfd, shutdownSoundPfd);
                shutdownAnimationPfd.close();
                shutdownSoundPfd.close();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void allowUnknownSources(Boolean allow) {
        edm.getRestrictionPolicy().setAllowNonMarketApps(allow);
    }

    /**
     * One flag drives three settings: USB host storage, USB media player availability and USB
     * tethering.
     */
    public void allowUSB(Boolean allow) {
        edm.getRestrictionPolicy().allowUsbHostStorage(allow);
        edm.getRestrictionPolicy().setUsbMediaPlayerAvailability(allow);
        edm.getRestrictionPolicy().setUsbTethering(allow);
    }

    public void allowDeveloperMode(Boolean allow) {
        edm.getRestrictionPolicy().allowDeveloperMode(allow);
    }

    public void AllowLockScreenWidgets(Boolean allow) {
        edm.getRestrictionPolicy().allowLockScreenView(1, allow);
    }

    /**
     * Calls enableRebootBanner twice, once with the flag alone and then again with the same flag
     * plus the reason text.
     */
    public void enableRebootBanner(Boolean enable, String reason) {
        BootBanner banner = edm.getBootBanner();
        banner.enableRebootBanner(enable);
        banner.enableRebootBanner(enable, reason);
    }

    public void allowScreenPinning(Boolean allow) {
        edm.getRestrictionPolicy().allowScreenPinning(allow);
    }

    public void allowSettings(Boolean allow) {
        edm.getRestrictionPolicy().allowSettingsChanges(allow);
    }
    /**
     * Affects only the app-switch key; the back key is handled by allowBackButton and the power
     * key by startkioskmode, each with its own one-key list.
     */
    public void allowTaskManagerButton(Boolean allow) {
        KioskMode kioskMode = edm.getKioskMode();
        List<Integer> blockedKeys = new ArrayList<Integer>();
        blockedKeys.add(new Integer(KeyEvent.KEYCODE_APP_SWITCH));
        kioskMode.allowHardwareKeys(blockedKeys, allow);
    }
    /**
     * Hides or shows the navigation, status and system bars together, not just the notification
     * area.
     */
    public void hidenotificationBar(Boolean hide) {
        KioskMode kioskMode = edm.getKioskMode();
        kioskMode.hideNavigationBar(hide);
        kioskMode.hideStatusBar(hide);
        kioskMode.hideSystemBar(hide);
    }
    public void allowBackButton(Boolean allow) {
        KioskMode kioskMode = edm.getKioskMode();
        List<Integer> blockedKeys = new ArrayList<Integer>();
        blockedKeys.add(new Integer(KeyEvent.KEYCODE_BACK));
        kioskMode.allowHardwareKeys(blockedKeys, allow);
    }
    /**
     * Does nothing when cdm is null; disableMobileData below behaves the same way.
     */
    public void enableMobileData() {
        if (cdm != null)
            cdm.getSettingsManager().setMobileDataState(true);
    }

    public void disableMobileData() {
        if (cdm != null)
            cdm.getSettingsManager().setMobileDataState(false);
    }

    /**
     * Only the presence of cdm is checked; the call itself goes through a fresh
     * CustomDeviceManager instance. The hidden flag is sent with the value 8127 unchanged, and a
     * SecurityException is logged as a warning.
     */
    public void setSettingsHiddenState(boolean hidden) {
        if (cdm != null) {
            try {
                CustomDeviceManager.getInstance().getSettingsManager().setSettingsHiddenState(hidden, 8127);
                Log.w("ContentValues", "Check");
            } catch (SecurityException se) {
                Log.w("ContentValues", "SecurityException:" + se);
            }
        }
    }

    /**
     * true sends mode 2 and false sends mode 3 to the custom system manager; cdm is not checked,
     * and only SecurityException is caught.
     */
    public void setStatusBarMode(boolean mode) {
        try {
            if (mode) {
                CustomDeviceManager.getInstance().getSystemManager().setStatusBarMode(2);
            } else {
                CustomDeviceManager.getInstance().getSystemManager().setStatusBarMode(3);
            }
        } catch (SecurityException se) {
            Log.w("ContentValues", "SecurityException:" + se);
        }
    }

    /**
     * Sets the lock screen overlay wallpaper from an image URL and returns true only when Knox
     * reports 0. If imageurl differs from the value stored under "lock_wallpaper_name", the image
     * is downloaded to lock_wallpaper.png and the returned value saved; if it matches, the
     * existing lock_wallpaper.png in the files directory is reused. A download result that is null
     * or shorter than 5 characters counts as failure.
     */
    public boolean SetLockWallpaper(String imageurl){
        int response = -1;
        try{
            LockscreenOverlay Lock = edm.getLockscreenOverlay();
            Bitmap bitmap;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String get_wallpaper = preferences.getString("lock_wallpaper_name", "");
            SharedPreferences.Editor editor = preferences.edit();
            String wallpaper_image;
            if(!imageurl.equalsIgnoreCase(get_wallpaper)){
                wallpaper_image = AppUpdateHelper.downloadFile(context,imageurl,"lock_wallpaper.png");
                if(wallpaper_image == null || wallpaper_image.length() < 5){
                    return false;
                }
                editor.putString("lock_wallpaper_name", wallpaper_image);
                editor.commit();
            }else {
                wallpaper_image = context.getFilesDir() + "/lock_wallpaper.png";
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A missing or undecodable file yields null, leaving response at -1 so the method
            // returns false.
            bitmap = BitmapFactory.decodeFile(wallpaper_image,options);
            if(bitmap != null){
                // The bitmap is re-encoded as a JPEG in app-private storage, and that path, not
                // the downloaded file, is what Knox receives.
                response = Lock.setWallpaper(saveToInternalStorage(bitmap));
            }
            return response == 0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to imageDir/lockscreen1.jpg in app-private storage
     * and returns its absolute path, even when the write failed. The fixed name means every call
     * overwrites the same single file.
     */
    private String saveToInternalStorage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"lockscreen"+"1"+".jpg");
        // Any earlier image is removed before the new one is written.
        if(mypath.exists()){
            mypath.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypath.getAbsolutePath();
    }
    /**
     * Turns Knox kiosk mode on, or, if it is already on, rebuilds the kiosk home shortcuts in the
     * background; in both cases it then hides the navigation, status and system bars, disables
     * task manager and multi-window, and blocks the power key. A SecurityException at any step is
     * logged and skips the steps after it.
     */
    public void startkioskmode() {
        KioskMode kioskmode = edm.getKioskMode();
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();

        try {
            KioskSetting kioskSetting = new KioskSetting();
            kioskSetting.settingsChanges = false;
            kioskSetting.statusBarExpansion = false;
            kioskSetting.airView = false;
            kioskSetting.multiWindow = false;
            kioskSetting.smartClip = false;
            kioskSetting.taskManager = false;
            kioskSetting.clearAllNotifications = false;
            kioskSetting.navigationBar = false;
            kioskSetting.statusBar = false;
            kioskSetting.systemBar = false;
            kioskSetting.wipeRecentTasks = false;
            // Shortcuts are rebuilt only when kiosk mode was already enabled; a fresh enable does
            // not call addShortcuts here.
            if (!kioskmode.isKioskModeEnabled()) {
                kioskmode.enableKioskMode();
            } else {
                addShortcuts();
            }
            kioskmode.hideNavigationBar(true);
            kioskmode.hideStatusBar(true);
            kioskmode.hideSystemBar(true);
            kioskmode.allowTaskManager(false);
            kioskmode.allowMultiWindowMode(false);
            List<Integer> blockedKeys = new ArrayList<Integer>();

            //Disable hardware key
            blockedKeys.add(new Integer(KeyEvent.KEYCODE_POWER));
            // Passing false blocks the listed keys; stopkioskmode later unblocks whatever Knox
            // reports as blocked.
            kioskmode.allowHardwareKeys(blockedKeys, false);

        } catch (SecurityException e) {
            Log.e("ContentValues", "Security Exception : " + e);
        }
    }
    /**
     * Starts the shortcut rebuild on a background AsyncTask and returns at once.
     */
    public void addShortcuts(){
        addshortcutasync addshortcutasync = new addshortcutasync();
        addshortcutasync.execute();
    }
    /**
     * Non-static inner task, so it uses the outer instance's edm and context. It builds the wanted
     * list from app policy rows of type "required" plus this app's own package, removes every
     * existing kiosk home shortcut, then re-adds each wanted package. Per-item failures are
     * printed and the loop continues.
     */
    public class addshortcutasync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            KioskMode kioskmode = edm.getKioskMode();
            ApplicationPolicy appPolicy = edm.getApplicationPolicy();
            // Snapshot of the current shortcuts, taken before any are deleted.
            List<ComponentName> homeshortcuts = appPolicy.getHomeShortcuts(null, false);
            AppPolicyDB appPolicyDB = new AppPolicyDB(context);
            JSONArray jsonArray = appPolicyDB.select("type = ?", new String[]{"required"}, null, null, null);
            try {
                // Appends this app's own package so its shortcut is re-added alongside the
                // required ones.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("package_name", context.getPackageName());
                jsonArray.put(jsonObject);
            }catch (JSONException e){
                e.printStackTrace();
            }
            // Removes the kiosk shortcut of every package in the snapshot, including ones no
            // longer required.
            for (ComponentName shortcut : homeshortcuts) {
                try {
                    appPolicy.deleteHomeShortcut(shortcut.getPackageName(), "com.sec.android.kiosk");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < jsonArray.length(); i++)
            {
                try{
                    // Each wanted package is deleted once more right before its add; a failure
                    // here is printed and the add still runs.
                    appPolicy.deleteHomeShortcut(jsonArray.getJSONObject(i).getString("package_name"), "com.sec.android.kiosk");
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    boolean result = appPolicy.addHomeShortcut(jsonArray.getJSONObject(i).getString("package_name"), "com.sec.android.kiosk");
                    if (result) {
                        Log.d("ContentValues", "addHomeShortcut has succeeded!");
                        // The one-second pause follows each successful add on the background
                        // thread, so with 3 required packages plus this app, 4 successes keep the
                        // task busy for at least 4 seconds.
                        Thread.sleep(1000);
                    } else {
                        Log.d("ContentValues", "addHomeShortcut has failed.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    /**
     * Acts only when kiosk mode is on: disables it, shows the bars again, re-allows task manager
     * and multi-window, unblocks every key Knox reports as blocked, and writes kiosk_status
     * "false" to the first device row. A database failure is printed without undoing the kiosk
     * changes.
     */
    public void stopkioskmode() {
        KioskMode kioskmode = edm.getKioskMode();
        try {
            if (kioskmode.isKioskModeEnabled()) {
                kioskmode.disableKioskMode();
                kioskmode.hideNavigationBar(false);
                kioskmode.hideStatusBar(false);
                kioskmode.hideSystemBar(false);
                kioskmode.allowTaskManager(true);
                kioskmode.allowMultiWindowMode(true);
                kioskmode.allowHardwareKeys(kioskmode.getAllBlockedHardwareKeys(), true);
                DeviceDB deviceDB = new DeviceDB(context);
                try {
                    ContentValues values = new ContentValues();
                    values.put("kiosk_status", "false");
                    JSONArray devices = deviceDB.select();
                    deviceDB.UpdateRecord(devices.getJSONObject(0).getString("id"), values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (SecurityException e) {
            Log.e("ContentValues", "Security Exception : " + e);
        }
    }

    /**
     * Each package is disabled on its own and results are ignored, so one failure does not stop
     * the rest; enableApps below works the same way.
     */
    public void disableApps(String[] packageNames) {
        for (String x : packageNames)
            edm.getApplicationPolicy().setDisableApplication(x);
    }
    public void enableApps(String[] packageNames) {
        for (String x : packageNames)
            edm.getApplicationPolicy().setEnableApplication(x);
    }
    public boolean wipeApplicationData(String packageName) {
        return edm.getApplicationPolicy().wipeApplicationData(packageName);
    }
    public void setURLFilterEnabled(Boolean enable) {
        AppIdentity id = new AppIdentity();
        id.setPackageName("*");
        DomainFilterRule mDomainFilterPolicy = new DomainFilterRule(id);
        if (!enable) {
            List<String> domains = mDomainFilterPolicy.getDenyDomains();
            mDomainFilterPolicy.setAllowDomains(domains);
        }
    }

    /**
     * Removes device accounts of the given type through Knox. Returns true when the account
     * manager finds none of that type. Otherwise the first account whose type contains accountType
     * triggers removal of all accounts of that account's type, and that result is returned;
     * exceptions are printed and give false.
     */
    public boolean removeAccount(String accountType) {
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(accountType);

            if ((accounts == null) || (!(accounts.length > 0))) return true;
            for (Account account : accounts) {
                Log.e("removeaccount ", account.type);
                if (account.type.contains(accountType))
                    return edm.getDeviceAccountPolicy().removeAccountsByType(account.type);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("deletecache7 ", e.getMessage());
        }
        return false;
    }
    public void setURLFilterList(List<String> deny) {
        AppIdentity id = new AppIdentity();
        id.setPackageName("*");
        DomainFilterRule mDomainFilterPolicy = new DomainFilterRule(id);
        mDomainFilterPolicy.setDenyDomains(deny);
    }

    /**
     * Applies one runtime permission to one package: "grant" maps to state 1, "deny" to 2 and
     * anything else to 0, matched without case. Returns true on success and below Marshmallow,
     * where nothing is applied; exceptions give false.
     */
    public boolean setPermissionPolicy(String packageName,String permission,String grantState) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                AppIdentity appIdentity = new AppIdentity(packageName, null);
                int state = 0;
                if(grantState.equalsIgnoreCase("grant")){
                    state = 1;
                }else if(grantState.equalsIgnoreCase("deny")){
                    state = 2;
                }
                List<String> permissions = new ArrayList<String>();
                permissions.add(permission);
                edm.getApplicationPolicy().applyRuntimePermissions(appIdentity, permissions, state);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Makes this app's HomeLauncher the default home activity when the Knox API level is above 14,
     * and skips the change if it is already default. Home activities are listed before the change,
     * and only after setDefaultApplication succeeds is every other package in that list disabled.
     * At API level 14 or lower nothing happens.
     */
    public void setHomeLauncher() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launchers_list = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        Intent launcherTask = ApplicationPolicy.LAUNCHER_TASK;
        ComponentName launcher = new ComponentName("in.renroza.kardamom", "in.renroza.kardamom.launcher.HomeLauncher");
        if (EnterpriseDeviceManager.getAPILevel() > 14) {
            try {
                ComponentName cn = edm.getApplicationPolicy().getDefaultApplication(launcherTask);
                if ((cn == null) || (!cn.equals(launcher))) {
                    try {
                        if (edm.getApplicationPolicy().setDefaultApplication(launcherTask, launcher)) {
                            for (ResolveInfo launchers : launchers_list) {
                                String temp_pkg = launchers.activityInfo.packageName;
                                if (!temp_pkg.equalsIgnoreCase("in.renroza.kardamom")) {
                                    edm.getApplicationPolicy().setDisableApplication(temp_pkg);
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reverses setHomeLauncher: when HomeLauncher is the current default, it removes that default
     * and, on success, re-enables every other package that resolves the home intent. The component
     * is built from context.getPackageName() and the class name rather than fixed strings.
     */
    public void removeHomeLauncher() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launchers_list = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        Intent launcherTask = ApplicationPolicy.LAUNCHER_TASK;

        ComponentName launcher = new ComponentName(context.getPackageName(), HomeLauncher.class.getCanonicalName());
        if (EnterpriseDeviceManager.getAPILevel() > 14) {
            try {
                ComponentName cn = edm.getApplicationPolicy().getDefaultApplication(launcherTask);
                if ((cn != null) && (cn.equals(launcher))) {
                    try {
                        if (edm.getApplicationPolicy().removeDefaultApplication(mainIntent, launcher)) {
                            for (ResolveInfo launchers : launchers_list) {
                                String temp_pkg = launchers.activityInfo.packageName;
                                if (!temp_pkg.equalsIgnoreCase(context.getPackageName())) {
                                    edm.getApplicationPolicy().setEnableApplication(temp_pkg);
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
    public void notificationWhitelist(List<String> packages){
        try {
            edm.getApplicationPolicy().addPackagesToNotificationWhiteList(packages,true);
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }
    /**
     * Adds a home shortcut for the package with null as the second argument, unlike the kiosk
     * rebuild, which names the kiosk package explicitly; the outcome is only logged.
     */
    public void addShortcut(String package_name){
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        try {
            boolean result = appPolicy.addHomeShortcut(package_name, null);
            if(result) {
                Log.d("ContentValues", "addHomeShortcut has succeeded!");
            } else {
                Log.d("ContentValues", "addHomeShortcut has failed.");
            }
        } catch (SecurityException se) {
            Log.w("ContentValues", "SecurityException: " + se);
        }
    }
    /**
     * Downloads an APK on a background thread and, if that succeeds, installs it from the app's
     * external Downloads directory. Static nested, so it holds its own Context rather than an
     * outer instance.
     */
    public static class DownloadAndInstallApp extends AsyncTask<Void, Void, Boolean> {
        Context context;
        String download_url;
        String package_name;
        String output_file_name;
        public  DownloadAndInstallApp(Context context,String package_name,String url,String output_file_name){
            this.download_url = url;
            this.context = context;
            this.package_name = package_name;
            this.output_file_name = output_file_name;
        }

        /**
         * An empty URL skips the download and yields false; otherwise the result of
         * AppUpdateHelper.downloadnewFile is returned, with any exception turned into false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if(!download_url.equalsIgnoreCase("")){
                    return AppUpdateHelper.downloadnewFile(context, download_url,output_file_name,package_name);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread after the download. On false nothing is logged or installed. On
         * true it records DOWNLOAD_SUCCESS, broadcasts the log refresh, then installs with no
         * download request (so notification id 715), an empty title (so the package name is shown)
         * and logging off.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(aBoolean){
                final ActivityLogDB activityLogDB = new ActivityLogDB(context);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String currentDateandTime = sdf.format(new Date());
                activityLogDB.setActivityLog(ActivityLogDB.DOWNLOAD_SUCCESS, "", package_name, ActivityLogDB.SUCCESS, currentDateandTime);
                Intent updateintent = new Intent();
                updateintent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                updateintent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(updateintent);
                // The path is rebuilt from output_file_name under the app's external Downloads
                // files directory.
                String localfilepath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + output_file_name;
                // The install itself runs here on the main thread, not in doInBackground.
                installApplicationfromlocal(context, package_name, localfilepath, null, "", false, "",0);
            }
        }
    }
}
