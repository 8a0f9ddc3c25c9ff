/*
 * Wraps device policy operations in one AdminHelper per Context, which holds the
 * DevicePolicyManager and the AdminReceiver component. Most instance methods first ask isSamsung,
 * which reads license_type from the first DeviceDB row and falls back to GetDeviceType, then
 * either hand the work to SamsungHelper or call the manager with the admin component. Most methods
 * catch failures, print them and return false rather than throw. The static lock methods mark the
 * device row, start LockScreenService, lock the screen and write an activity log entry. Hidden
 * packages are recorded in HiddenAppDB, and kiosk state lives in DeviceDB and the "kioskviolation"
 * preference.
 */
package in.renroza.kardamom.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.HiddenAppDB;
import in.renroza.kardamom.launcher.HomeLauncher;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.services.LockScreenService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The device-owner calls, over DevicePolicyManager with AdminReceiver as the admin. On a device
 * with a Samsung licence the same members go through SamsungHelper, since the app is then an
 * admin with a Knox licence and not the device owner.
 */
public class AdminHelper {

    /**
     * Whether the screen lock met the password policy when checkActivePasswordSufficient last ran.
     */
    public static boolean passwordsufficent = true;

    /**
     * Keyed by the Context object, so an activity and the application context each get their own
     * helper.
     */
    private static final Map<Context, AdminHelper> instances = new WeakHashMap<>();

    Context context;
    DevicePolicyManager dpm;
    ComponentName admin;

    /**
     * dpm and admin are fetched once here and used by every instance method; the static methods
     * look up their own manager instead.
     */
    private AdminHelper(Context context) {
        this.context = context;
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = AdminReceiver.getComponentName(context);
    }

    public static synchronized AdminHelper getInstance(Context context) {
        AdminHelper helper = instances.get(context);
        if (helper == null) {
            helper = new AdminHelper(context);
            instances.put(context, helper);
        }
        return helper;
    }

    /**
     * Device admin activation only; it does not mean device owner, which isDeviceOwnerApp checks.
     */
    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(AdminReceiver.getComponentName(context));
    }

    public static boolean isDeviceOwnerApp(Context context, String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(packageName);
    }

    /**
     * "samsung" on a Samsung device with Knox, "owner" when the app is device owner, else "none".
     */
    public static String GetDeviceType(Context context) {
        // Samsung is tested first, so a Samsung device with Knox that is also device owner reports
        // "samsung"; a Knox version of "not_samsung" falls through to the owner check.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && !SamsungHelper.GetKnoxVersion(context).equalsIgnoreCase("not_samsung")) {
            return "samsung";
        }
        if (isDeviceOwnerApp(context, context.getPackageName())) {
            return "owner";
        }
        return "none";
    }

    /**
     * Locks the screen now and puts the lock screen over everything.
     */
    public static void LockDevice(Context context, String type) {
        // A type of "lost" (case ignored) sets lost_status and any other value sets lock_status;
        // type must not be null.
        markDevice(context, type.equalsIgnoreCase("lost") ? "lost_status" : "lock_status");
        try {
            // Each step has its own try, so a failure to start the service does not stop lockNow
            // or the log entry.
            context.startService(new Intent(context, LockScreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.lockNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        new ActivityLogDB(context).setActivityLog(ActivityLogDB.LOCK_DEVICE, "", type, ActivityLogDB.SUCCESS, df.format(new Date()));
    }

    /**
     * Same as LockDevice; the type passed in decides the column, so callers pass "lost" to get
     * lost_status.
     */
    public static void DeviceLost(Context context, String type) {
        LockDevice(context, type);
    }

    // marks the lock in the device row, where LockHelper.CheckDeviceLock finds it after a reboot
    private static void markDevice(Context context, String column) {
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            // Only the first device row is changed; with no row getJSONObject throws and the mark
            // is skipped.
            JSONObject device = deviceDB.select().getJSONObject(0);
            ContentValues values = new ContentValues();
            values.put(column, "true");
            deviceDB.UpdateRecord(device.getString("id"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The licence the device was enrolled with ("owner", "samsung" or "google"); before enrollment
     * the device type.
     */
    public String getLicenceType(Context context) {
        try {
            // An empty value or the text "null" counts as unset, as does a missing row or column,
            // which throws; each falls back to the device type.
            String type = new DeviceDB(context).select().getJSONObject(0).getString("license_type");
            if (!type.equalsIgnoreCase("") && !type.equalsIgnoreCase("null")) {
                return type;
            }
        } catch (Exception e) {
            // no device row yet
        }
        return GetDeviceType(context);
    }

    /**
     * Read again on every call, since getLicenceType queries DeviceDB each time, so a new
     * license_type applies to the next call.
     */
    private boolean isSamsung() {
        return getLicenceType(context).equalsIgnoreCase("samsung");
    }

    /**
     * Adds the user restriction when not allowed, clears it when allowed.
     */
    public boolean allowRestriction(String restriction, boolean allow) {
        // True means only that the call did not throw; user restrictions need the app to be device
        // or profile owner.
        try {
            if (allow) {
                dpm.clearUserRestriction(admin, restriction);
            } else {
                dpm.addUserRestriction(admin, restriction);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean allowCamera(boolean allow) {
        try {
            if (isSamsung()) {
                return new SamsungHelper(context).AllowCamera(allow);
            }
            // setCameraDisabled takes the opposite flag, so allow=true passes false.
            dpm.setCameraDisabled(admin, !allow);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides or shows the system settings app.
     */
    public boolean allowSettings(boolean allow) {
        try {
            if (isSamsung()) {
                new SamsungHelper(context).allowSettings(allow);
                return true;
            }
            // The stock settings package is kept when nothing resolves ACTION_SETTINGS; otherwise
            // the package that handles it is hidden.
            String settings = "com.android.settings";
            ResolveInfo info = context.getPackageManager().resolveActivity(new Intent(Settings.ACTION_SETTINGS), 0);
            if (info != null && info.activityInfo != null) {
                settings = info.activityInfo.packageName;
            }
            return dpm.setApplicationHidden(admin, settings, !allow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The try covers only the Samsung branch: an exception there returns false at once, while the
     * stock path relies on allowRestriction catching its own errors.
     */
    public boolean allowSafeBoot(boolean allow) {
        try {
            if (isSamsung()) {
                return new SamsungHelper(context).AllowSafeMode(allow);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return allowRestriction(UserManager.DISALLOW_SAFE_BOOT, allow);
    }

    public boolean allowStatusBar(boolean allow) {
        try {
            if (isSamsung()) {
                new SamsungHelper(context).setStatusBarMode(allow);
                return true;
            }
            // The manager's own result is passed up, so a refused change returns false without an
            // exception.
            return dpm.setStatusBarDisabled(admin, !allow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * USB debugging (adb).
     */
    public boolean allowDebugging(boolean allow) {
        try {
            if (isSamsung()) {
                return new SamsungHelper(context).AllowDebugging(allow);
            }
            // ADB_ENABLED is written as the string "1" or "0".
            dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, allow ? "1" : "0");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The developer options screen, which on stock Android goes with the debugging features.
     */
    public boolean allowDeveloperMode(boolean allow) {
        try {
            if (isSamsung()) {
                new SamsungHelper(context).allowDeveloperMode(allow);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // On stock Android the developer options are governed by this restriction, so allow=false
        // blocks debugging features as a whole.
        return allowRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, allow);
    }

    public boolean allowUSB(boolean allow) {
        try {
            if (isSamsung()) {
                new SamsungHelper(context).allowUSB(allow);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // True only when both restrictions succeed; if the first fails, && skips the second,
        // leaving media mounting unchanged.
        return allowRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER, allow)
                && allowRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, allow);
    }

    public boolean setUninstallBlocked(String packageName, boolean blocked) {
        try {
            if (isSamsung()) {
                new SamsungHelper(context).setUninstallBlocked(packageName, blocked);
                return true;
            }
            dpm.setUninstallBlocked(admin, packageName, blocked);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides the app and notes it in HiddenAppDB, so ClearAllRestrictions can show it again.
     */
    public boolean hideapp(String packageName) {
        boolean hidden = false;
        try {
            if (isSamsung()) {
                // hidden stays false when either call throws or reports failure, and then
                // HiddenAppDB is not touched.
                hidden = new SamsungHelper(context).DisableApplication(packageName);
            } else {
                hidden = dpm.setApplicationHidden(admin, packageName, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hidden) {
            HiddenAppDB hiddenAppDB = new HiddenAppDB(context);
            // Removing before adding keeps a package hidden twice from being listed twice.
            hiddenAppDB.removeHiddenApp(packageName);
            hiddenAppDB.addHiddenApp(packageName);
        }
        return hidden;
    }

    public boolean unhideapp(String packageName) {
        boolean shown = false;
        try {
            if (isSamsung()) {
                shown = new SamsungHelper(context).EnableApplication(packageName);
            } else {
                shown = dpm.setApplicationHidden(admin, packageName, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row is removed whether or not showing the app succeeded.
        new HiddenAppDB(context).removeHiddenApp(packageName);
        return shown;
    }

    public boolean isApplicationHidden(String packageName) {
        try {
            if (isSamsung()) {
                // Knox reports whether the app is enabled, so the value is negated: a disabled app
                // counts as hidden; any failure reports not hidden.
                return !new SamsungHelper(context).getApplicationStateEnabled(packageName);
            }
            return dpm.isApplicationHidden(admin, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The given packages may pin themselves; this app always may.
     */
    public boolean setLockTaskPackages(String[] packages) {
        try {
            // Copied into an ArrayList because Arrays.asList is fixed-size and add would throw.
            // Example: ["com.a"] becomes ["com.a", this package]; a list already holding this
            // package is left as is. A null array throws and returns false.
            List<String> list = new ArrayList<>(Arrays.asList(packages));
            if (!list.contains(context.getPackageName())) {
                list.add(context.getPackageName());
            }
            dpm.setLockTaskPackages(admin, list.toArray(new String[0]));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * grantState: "grant", "deny" or anything else for the default (the user decides).
     */
    public boolean grantpermissions(String packageName, String permission, String grantState) {
        try {
            if (isSamsung()) {
                return new SamsungHelper(context).setPermissionPolicy(packageName, permission, grantState);
            }
            // Any other grantState, such as "prompt", keeps DEFAULT; a null grantState throws and
            // returns false. The Samsung path gets the raw string.
            int state = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
            if (grantState.equalsIgnoreCase("grant")) {
                state = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
            } else if (grantState.equalsIgnoreCase("deny")) {
                state = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
            }
            return dpm.setPermissionGrantState(admin, packageName, permission, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setSecurityLoggingEnabled(boolean enabled) {
        try {
            // No Samsung branch: security logging goes through the manager on every licence type.
            dpm.setSecurityLoggingEnabled(admin, enabled);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<SecurityLog.SecurityEvent> retrieveSecurityLogs() {
        List<SecurityLog.SecurityEvent> events = null;
        try {
            events = dpm.retrieveSecurityLogs(admin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result or a failure both give an empty list, so callers can loop without a null
        // check.
        return events != null ? events : new ArrayList<SecurityLog.SecurityEvent>();
    }

    /**
     * No try here: an exception from either path reaches the caller. wipeData(0) passes no extra
     * flags.
     */
    public void wipedata() {
        if (isSamsung()) {
            new SamsungHelper(context).wipeDevice();
        } else {
            dpm.wipeData(0);
        }
    }

    /**
     * Also keeps passwordsufficent, which the policy violation screen reads.
     */
    public boolean checkActivePasswordSufficient() {
        try {
            // When the check throws, the flag keeps its last value, true at start, and that value
            // is returned.
            passwordsufficent = dpm.isActivePasswordSufficient();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passwordsufficent;
    }

    public boolean getMobileDataStatus() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isDataEnabled();
    }

    public boolean allowMobileData(boolean enable) {
        try {
            if (isSamsung()) {
                SamsungHelper samsung = new SamsungHelper(context);
                // The Samsung path first calls allowMobileData(true) whatever enable is, then
                // turns data on or off.
                samsung.allowMobileData(true);
                if (enable) {
                    samsung.enableMobileData();
                } else {
                    samsung.disableMobileData();
                }
                return true;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.setDataEnabled(enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean flashlightEnable(boolean enable) {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Uses the first camera id the system lists; with no cameras it returns false without
            // trying, and a camera without a flash throws and also gives false.
            String[] ids = cm.getCameraIdList();
            if (ids.length > 0) {
                cm.setTorchMode(ids[0], enable);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The passed context is used only for the Samsung helper; the licence check uses the helper's
     * own context.
     */
    public boolean EnableLocation(Context context) {
        try {
            if (isSamsung()) {
                return new SamsungHelper(context).EnableGPS();
            }
            // From Android R the manager switches location on directly; earlier versions set the
            // secure location mode to high accuracy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dpm.setLocationEnabled(admin, true);
            } else {
                dpm.setSecureSetting(admin, Settings.Secure.LOCATION_MODE, String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only Knox keeps a notification allow-list; stock Android has none.
     */
    public void notificationWhitelist(List<String> packages) {
        // On other licences the call does nothing.
        if (isSamsung()) {
            new SamsungHelper(context).notificationWhitelist(packages);
        }
    }

    public void setHomeLauncher() {
        if (isSamsung()) {
            new SamsungHelper(context).setHomeLauncher();
            return;
        }
        try {
            // Matches the home intent (MAIN with HOME and DEFAULT), so pressing home opens
            // HomeLauncher without asking the user to choose.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addPersistentPreferredActivity(admin, filter, new ComponentName(context.getPackageName(), HomeLauncher.class.getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeHomeLauncher() {
        if (isSamsung()) {
            new SamsungHelper(context).removeHomeLauncher();
            return;
        }
        try {
            // Clears every persistent preferred activity this package set, not only the home one.
            dpm.clearPackagePersistentPreferredActivities(admin, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves kiosk mode. With violation set it only leaves a kiosk that a policy violation started
     * (the "kioskviolation" preference), and clears that mark.
     */
    public void stopKioskMode(boolean violation) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With violation=false the kiosk is always left; with violation=true it is left only when
        // the preference reads "true", so "false" or a missing value returns at once.
        if (violation && !prefs.getString("kioskviolation", "false").equalsIgnoreCase("true")) {
            return;
        }
        // commit writes synchronously, so the mark is cleared before the kiosk is stopped.
        prefs.edit().putString("kioskviolation", "false").commit();
        // Only the Samsung path stops a kiosk here; other licences only clear kiosk_status below.
        if (isSamsung()) {
            new SamsungHelper(context).stopkioskmode();
        }
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            ContentValues values = new ContentValues();
            values.put("kiosk_status", "false");
            // Updates the first device row; with no row the exception is printed and kiosk_status
            // stays as it was.
            deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
