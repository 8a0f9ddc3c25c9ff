/*
 * Collects device and SIM details for reporting, stores the policy object the server sends into
 * one table per section, and reads those tables back to apply restrictions through AdminHelper, or
 * through SamsungHelper when getLicenceType returns "samsung". updatePolicies writes the tables.
 * The enforcement methods read the stored rows, not the JSON that was passed in. PolicyCheck runs
 * device restrictions, app policy, the Wi-Fi check and policyViolationCheck in that order.
 * Violation state carries from one run to the next through the "kioskviolation" preference. Most
 * failures are printed and skipped, so one bad row or call does not stop the rest.
 */
package in.renroza.kardamom.helpers;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLocationDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.database.DownloadLogDB;
import in.renroza.kardamom.database.EmiDB;
import in.renroza.kardamom.database.GeoFenceDB;
import in.renroza.kardamom.database.GeoTrackPolicyDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.database.HiddenAppDB;
import in.renroza.kardamom.database.PermissionDB;
import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.database.UrlPolicyDB;
import in.renroza.kardamom.database.WifiPolicyDB;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device details, and the policy engine: stores the server's policy object and applies or undoes
 * it through AdminHelper (or SamsungHelper on a Samsung licence).
 */
public class DeviceHelper {

    /**
     * device_policy keys (allowed when "true") and the user restriction each one lifts.
     */
    static final String[][] RESTRICTIONS = {
            {"sideload", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES},
            {"allow_factory_reset", UserManager.DISALLOW_FACTORY_RESET},
            {"allow_add_user", UserManager.DISALLOW_ADD_USER},
            {"allow_remove_user", UserManager.DISALLOW_REMOVE_USER},
            {"allow_install_apps", UserManager.DISALLOW_INSTALL_APPS},
            {"allow_uninstall_apps", UserManager.DISALLOW_UNINSTALL_APPS},
            {"allow_outgoing_calls", UserManager.DISALLOW_OUTGOING_CALLS},
            {"allow_outgoing_sms", UserManager.DISALLOW_SMS},
            {"allow_bluetooth", UserManager.DISALLOW_BLUETOOTH},
            {"allow_bluetooth_config", UserManager.DISALLOW_CONFIG_BLUETOOTH},
            {"allow_cellbroadcast_config", UserManager.DISALLOW_CONFIG_CELL_BROADCASTS},
            {"allow_mobilenetwork_config", UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS},
            {"allow_data_roaming", UserManager.DISALLOW_DATA_ROAMING},
            {"allow_tethering_config", UserManager.DISALLOW_CONFIG_TETHERING},
            {"allow_adjust_volume", UserManager.DISALLOW_ADJUST_VOLUME},
            {"allow_unmute_microphone", UserManager.DISALLOW_UNMUTE_MICROPHONE},
    };

    /**
     * A plain holder filled by getDeviceDetails. The string fields start as "" so a value that
     * cannot be read stays empty rather than null; app_version is the exception, because it is
     * copied from versionName without going through blank.
     */
    public static class DeviceInfo {
        public String brand = "", manufacturer = "", model = "", os_version = "", os_build_version = "", app_version = "";
        public String sim1Imei = "", sim2Imei = "", sim1Carrier = "", sim2Carrier = "", sim1Number = "", sim2Number = "", sim1_id = "", sim2_id = "";
        /**
         * These stay false when the AdminHelper or PermissionHelper calls throw.
         */
        public boolean has_owner, has_admin, has_netstat;
        /**
         * Runtime permissions the app asks for and does not hold.
         */
        public int failed_permissions;
    }

    /**
     * Works in separate try blocks (package info, admin state, IMEI, subscriptions), so a failure
     * in one group leaves that group at its defaults while the other groups are still filled.
     */
    public static DeviceInfo getDeviceDetails(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.brand = Build.BRAND;
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.os_version = Build.VERSION.RELEASE;
        info.os_build_version = String.valueOf(Build.VERSION.SDK_INT);
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            info.app_version = pi.versionName;
            if (pi.requestedPermissions != null) {
                for (String permission : pi.requestedPermissions) {
                    try {
                        PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                        // Only permissions whose base protection level is dangerous are counted,
                        // because normal permissions are granted at install. For example, a
                        // requested CAMERA permission that has not been granted adds 1, while
                        // INTERNET is skipped.
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                                && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            info.failed_permissions++;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // a permission of a missing package (Knox on other devices)
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            info.has_owner = AdminHelper.isDeviceOwnerApp(context, context.getPackageName());
            info.has_admin = AdminHelper.isAdminActive(context);
            info.has_netstat = PermissionHelper.CheckUsageAccess(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei takes a slot index. If slot 0 succeeds and slot 1 throws, sim1Imei keeps its
            // value and sim2Imei stays empty.
            info.sim1Imei = blank(tm.getImei(0));
            info.sim2Imei = blank(tm.getImei(1));
        } catch (Exception e) {
            // only a device owner may read the IMEI
        }
        // Without a readable IMEI, sim1Imei falls back to ANDROID_ID; sim2Imei gets no fallback.
        if (info.sim1Imei.equalsIgnoreCase("")) {
            info.sim1Imei = blank(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptions = sm.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                // Subscriptions are matched by slot index, not by list order. A subscription in
                // any other slot is ignored, and a slot with no active subscription keeps its
                // empty fields.
                for (SubscriptionInfo sub : subscriptions) {
                    String carrier = sub.getCarrierName() == null ? "" : sub.getCarrierName().toString();
                    if (sub.getSimSlotIndex() == 0) {
                        info.sim1Carrier = carrier;
                        info.sim1Number = blank(sub.getNumber());
                        info.sim1_id = blank(sub.getIccId());
                    } else if (sub.getSimSlotIndex() == 1) {
                        info.sim2Carrier = carrier;
                        info.sim2Number = blank(sub.getNumber());
                        info.sim2_id = blank(sub.getIccId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Maps null to "", so callers can use equalsIgnoreCase without a null check.
     */
    private static String blank(String value) {
        return value == null ? "" : value;
    }

    /**
     * Stores each part of the policy object in its table. A part that is missing keeps what was
     * stored; a part that fails is reported in the return value and does not stop the others.
     */
    public static boolean updatePolicies(Context context, JSONObject policy) {
        // Starts true and can only turn false. One failing section makes the whole call return
        // false, even though the sections before and after it were written.
        boolean stored = true;
        // Each section is guarded by has(), so a missing key leaves that table as it is. A key
        // that is present with the wrong JSON type, such as an object where an array is read,
        // throws and counts as a failure.
        if (policy.has("app_policy")) {
            try {
                // app_policy, wifi_policy, url_policy and permissions are read as arrays; every
                // other section is read as a single object.
                new AppPolicyDB(context).updateAppPolicy(context, policy.getJSONArray("app_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("device_policy")) {
            try {
                new DevicePolicyDB(context).updateDevicePolicy(policy.getJSONObject("device_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("geofence")) {
            try {
                new GeoFenceDB(context).updateGeofence(policy.getJSONObject("geofence"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("geotrack_policy")) {
            try {
                new GeoTrackPolicyDB(context).UpdateGeoTrackPolicy(policy.getJSONObject("geotrack_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("emi")) {
            try {
                new EmiDB(context).updateEMI(policy.getJSONObject("emi"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("configuration_policy")) {
            try {
                new ConfigurationPolicyDB(context).updateConfigurationPolicy(policy.getJSONObject("configuration_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("sync_policy")) {
            try {
                new SyncPolicyDB(context).updateSyncPolicy(policy.getJSONObject("sync_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("wifi_policy")) {
            try {
                new WifiPolicyDB(context).updateWifiPolicy(policy.getJSONArray("wifi_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("url_policy")) {
            try {
                new UrlPolicyDB(context).updateUrlPolicy(policy.getJSONArray("url_policy"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("permissions")) {
            try {
                new PermissionDB(context).updatePermissions(policy.getJSONArray("permissions"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        if (policy.has("globalsettings")) {
            try {
                new GlobalSettingsDB(context).updateGlobalSettings(policy.getJSONObject("globalsettings"));
            } catch (Exception e) {
                e.printStackTrace();
                stored = false;
            }
        }
        return stored;
    }

    /**
     * The fallback is used only when the key is absent; any value other than true (string or
     * boolean, case ignored) reads as false. For example, {"camera":"TRUE"} gives true,
     * {"camera":1} gives false, and {} with fallback "true" gives true.
     */
    private static boolean isTrue(JSONObject obj, String key, String fallback) {
        return obj.optString(key, fallback).equalsIgnoreCase("true");
    }

    private static void logViolation(Context context, String details) {
        SimpleDateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        // Each call writes one POLICY_VIOLATION row at ERROR level, stamped with the current time
        // in MainActivity.DATE_FORMAT; the second argument is always "".
        new ActivityLogDB(context).setActivityLog(ActivityLogDB.POLICY_VIOLATION, "", details, ActivityLogDB.ERROR, df.format(new Date()));
    }

    /**
     * Applies the stored device policy.
     */
    public static void EnforceDeviceRestrictions(Context context) {
        JSONObject policy;
        try {
            // Only the first row of the device policy table is used.
            policy = new DevicePolicyDB(context).select().getJSONObject(0);
        } catch (Exception e) {
            // no device policy stored yet
            return;
        }
        AdminHelper adminHelper = AdminHelper.getInstance(context);
        // These six settings are applied for every licence type, before the branch. A missing key
        // counts as allowed.
        adminHelper.allowCamera(isTrue(policy, "camera", "true"));
        adminHelper.allowSettings(isTrue(policy, "allow_settings", "true"));
        adminHelper.allowSafeBoot(isTrue(policy, "allow_safe_boot", "true"));
        adminHelper.allowDebugging(isTrue(policy, "debugging", "true"));
        adminHelper.allowDeveloperMode(isTrue(policy, "allow_developer_options", "true"));
        adminHelper.allowUSB(isTrue(policy, "usb", "true"));

        // The two branches are exclusive: the RESTRICTIONS table, screen capture, volume, OTA,
        // permission policy, auto time and password complexity are applied only on the
        // non-"samsung" path.
        if (adminHelper.getLicenceType(context).equalsIgnoreCase("samsung")) {
            applySamsungRestrictions(context, policy);
        } else {
            for (String[] restriction : RESTRICTIONS) {
                // restriction[1] is the UserManager constant, and the policy value is passed as
                // the allowed flag. For example, {"allow_bluetooth":"false"} becomes
                // allowRestriction(DISALLOW_BLUETOOTH, false).
                adminHelper.allowRestriction(restriction[1], isTrue(policy, restriction[0], "true"));
            }
            DevicePolicyManager dpm = adminHelper.dpm;
            try {
                // The value is inverted because the policy key says "allow" while the platform
                // call takes "disabled". All dpm calls in this branch use adminHelper.admin as the
                // admin component.
                dpm.setScreenCaptureDisabled(adminHelper.admin, !isTrue(policy, "allow_screen_capture", "true"));
                // Unlike the other keys, this one defaults to "false", so an absent key leaves the
                // master volume unmuted.
                dpm.setMasterVolumeMuted(adminHelper.admin, isTrue(policy, "mute_master_volume", "false"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Passing null clears any system update policy; otherwise installs are postponed.
                dpm.setSystemUpdatePolicy(adminHelper.admin, isTrue(policy, "allow_ota", "true") ? null : SystemUpdatePolicy.createPostponeInstallPolicy());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // "grant" (also the default when the key is absent) maps to auto grant and "deny"
                // maps to auto deny. Any other value, for example "ask", stays at PROMPT.
                String permissionPolicy = policy.optString("permission_policy", "grant");
                int state = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
                if (permissionPolicy.equalsIgnoreCase("grant")) {
                    state = DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
                } else if (permissionPolicy.equalsIgnoreCase("deny")) {
                    state = DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
                }
                dpm.setPermissionPolicy(adminHelper.admin, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // This only turns auto time on; a "false" or absent key changes nothing. From API
                // 30 (R) the method uses setAutoTimeEnabled, and on older releases
                // setAutoTimeRequired.
                if (isTrue(policy, "auto_time_required", "false")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        dpm.setAutoTimeEnabled(adminHelper.admin, true);
                    } else {
                        dpm.setAutoTimeRequired(adminHelper.admin, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Complexity is set only on API 31 (S) and later; on older releases
                // password_policy is not applied on this path. "any" and "numeric" map to LOW,
                // "alphanumeric" to MEDIUM, "complex" to HIGH, and anything else to NONE.
                if (policy.has("password_policy") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String quality = policy.getString("password_policy");
                    int complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
                    if (quality.equalsIgnoreCase("any") || quality.equalsIgnoreCase("numeric")) {
                        complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
                    } else if (quality.equalsIgnoreCase("alphanumeric")) {
                        complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
                    } else if (quality.equalsIgnoreCase("complex")) {
                        complexity = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
                    }
                    dpm.setRequiredPasswordComplexity(complexity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Runs for both licence types. A "pinned" mdm_mode with a non-empty package_name
            // passes that single package to setLockTaskPackages.
            if (policy.optString("mdm_mode").equalsIgnoreCase("pinned") && !policy.optString("package_name").equalsIgnoreCase("")) {
                adminHelper.setLockTaskPackages(new String[]{policy.getString("package_name")});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The boolean this returns is ignored here; violationcheck calls the same method and uses
        // its result.
        adminHelper.checkActivePasswordSufficient();
    }

    /**
     * Applies the device policy through Knox; a key the policy lacks is allowed.
     */
    private static void applySamsungRestrictions(Context context, JSONObject policy) {
        try {
            // A single try covers the whole block, so the first SamsungHelper call that throws
            // skips every later setting, including password quality.
            SamsungHelper samsung = new SamsungHelper(context);
            samsung.allowUnknownSources(isTrue(policy, "sideload", "true"));
            samsung.AllowFactoryReset(isTrue(policy, "allow_factory_reset", "true"));
            // Several keys here, such as sideload, allow_factory_reset and allow_bluetooth, are
            // the same keys the RESTRICTIONS table uses. flashing, mock_location, allow_home_key,
            // allow_power_off, the incoming call and SMS keys, allow_mobile_data and
            // allow_admin_removable are read only on this path.
            samsung.AllowFirmwareRecovery(isTrue(policy, "flashing", "true"));
            samsung.AllowMockLocation(isTrue(policy, "mock_location", "true"));
            samsung.allowInstallApps(isTrue(policy, "allow_install_apps", "true"));
            samsung.allowUninstallApps(isTrue(policy, "allow_uninstall_apps", "true"));
            samsung.allowHomeKey(isTrue(policy, "allow_home_key", "true"));
            samsung.allowPowerOff(isTrue(policy, "allow_power_off", "true"));
            samsung.allowIncomingCalls(isTrue(policy, "allow_incoming_calls", "true"));
            samsung.allowOutgoingCalls(isTrue(policy, "allow_outgoing_calls", "true"));
            samsung.allowIncomingSMS(isTrue(policy, "allow_incoming_sms", "true"));
            samsung.allowOutgoingSMS(isTrue(policy, "allow_outgoing_sms", "true"));
            samsung.allowMobileData(isTrue(policy, "allow_mobile_data", "true"));
            samsung.AllowOTAUpdate(isTrue(policy, "allow_ota", "true"));
            samsung.AllowBluetooth(isTrue(policy, "allow_bluetooth", "true"));
            samsung.setAdminRemovable(isTrue(policy, "allow_admin_removable", "true"));
            if (policy.has("password_policy")) {
                samsung.setPasswordQuality(policy.getString("password_policy"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored app policy: required apps are kept (and fetched when a url is given),
     * blacklisted apps hidden, limited apps hidden while the data limit is passed.
     */
    public static void EnforceApplicationPolicy(Context context) {
        AdminHelper adminHelper = AdminHelper.getInstance(context);
        JSONArray apps = new AppPolicyDB(context).select();
        // Worked out once before the loop, so every "limited" row sees the same answer.
        boolean limitExceeded = checkDeviceDataLimitExceeded(context);
        List<String> lockTaskPackages = new ArrayList<>();
        try {
            JSONObject devicePolicy = new DevicePolicyDB(context).select().getJSONObject(0);
            // The pinned package from the device policy is seeded into the list, so the
            // setLockTaskPackages call at the end includes it alongside any screen-pinning apps.
            if (devicePolicy.optString("mdm_mode").equalsIgnoreCase("pinned") && !devicePolicy.optString("package_name").equalsIgnoreCase("")) {
                lockTaskPackages.add(devicePolicy.getString("package_name"));
            }
        } catch (Exception e) {
            // no device policy stored yet
        }
        for (int i = 0; i < apps.length(); i++) {
            // Each row has its own try, so a row that lacks package_name or type is skipped
            // without affecting the others.
            try {
                JSONObject app = apps.getJSONObject(i);
                String pkg = app.getString("package_name");
                String type = app.getString("type");
                if (type.equalsIgnoreCase("required")) {
                    // Passing the row lets CheckAppExists check the minimum version. An older
                    // installed version counts as missing and falls through to the download
                    // branch.
                    if (CheckAppExists(context, pkg, app)) {
                        if (adminHelper.isApplicationHidden(pkg)) {
                            adminHelper.unhideapp(pkg);
                        }
                        // allow_uninstall defaults to "false", so required apps are blocked from
                        // uninstall unless the row says otherwise.
                        adminHelper.setUninstallBlocked(pkg, !isTrue(app, "allow_uninstall", "false"));
                        PermissionHelper.setApplicationPermissions(context, pkg, app.optString("permission_policy", "grant"));
                        if (isTrue(app, "allow_screenpinning", "false")) {
                            lockTaskPackages.add(pkg);
                        }
                        // The row is written only when its status is not already "installed", so
                        // repeat runs do no write.
                        if (!app.optString("status").equalsIgnoreCase("installed")) {
                            ContentValues values = new ContentValues();
                            values.put("status", "installed");
                            new AppPolicyDB(context).updateAppPolicy(context, values, pkg);
                        }
                    } else if (!app.optString("url").equalsIgnoreCase("")
                            && !app.optString("status").equalsIgnoreCase("in progress")
                            && !app.optString("status").equalsIgnoreCase("downloaded")) {
                        // Reached only for a missing app that has a url and whose status is
                        // neither "in progress" nor "downloaded". downloadApp sets "in progress",
                        // so later PolicyCheck runs do not queue the same download again.
                        downloadApp(context, adminHelper, pkg, app.getString("url"));
                    }
                } else if (type.equalsIgnoreCase("blacklisted") || (type.equalsIgnoreCase("limited") && limitExceeded)) {
                    // Blacklisted apps are hidden whenever they are installed; limited apps are
                    // hidden only while limitExceeded is true. An app that is already hidden is
                    // skipped, and a violation is logged only when hideapp returns true, so each
                    // hide is logged once.
                    if (CheckAppExists(context, pkg, null) && !adminHelper.isApplicationHidden(pkg)) {
                        if (adminHelper.hideapp(pkg)) {
                            logViolation(context, "Blocked Apps : " + pkg);
                        }
                    }
                } else if (type.equalsIgnoreCase("limited")) {
                    // A limited app is unhidden while usage is under the limit. Because the
                    // traffic counters reset at boot, a hidden limited app is shown again on the
                    // first run after a restart.
                    if (adminHelper.isApplicationHidden(pkg)) {
                        adminHelper.unhideapp(pkg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the list is empty the call is skipped, so a run with no pinned package and no
        // screen-pinning apps does not change the lock task packages.
        if (lockTaskPackages.size() > 0) {
            adminHelper.setLockTaskPackages(lockTaskPackages.toArray(new String[0]));
        }
    }

    /**
     * Fetches a required app; IntentReceiver installs it when the download completes (the file is
     * named after the package, which is how it finds the policy row again).
     */
    private static void downloadApp(Context context, AdminHelper adminHelper, String pkg, String url) throws Exception {
        // On the "samsung" licence, SamsungHelper.DownloadAndInstallApp runs the download, and
        // only the status is stored; no download id or DownloadLogDB row is written.
        if (adminHelper.getLicenceType(context).equalsIgnoreCase("samsung")) {
            new SamsungHelper.DownloadAndInstallApp(context, pkg, url, pkg + ".apk").execute();
            ContentValues values = new ContentValues();
            values.put("status", "in progress");
            new AppPolicyDB(context).updateAppPolicy(context, values, pkg);
            return;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, pkg + ".apk");
        // The id from enqueue is cast to int, both for the log row and for the policy row's
        // download_id.
        long downloadId = dm.enqueue(request);
        new DownloadLogDB(context).createDownloadLog((int) downloadId, pkg + ".apk", pkg, "", 0);
        ContentValues values = new ContentValues();
        values.put("status", "in progress");
        // With the status set to "in progress", EnforceApplicationPolicy skips this app until the
        // status changes.
        values.put("download_id", (int) downloadId);
        new AppPolicyDB(context).updateAppPolicy(context, values, pkg);
    }

    /**
     * Applies the permission table: each row names a package and its permissions, each either a
     * name (granted) or {"permission": name, "state": "grant" | "deny" | "default"}.
     */
    public static void EnforcePermissions(Context context) {
        AdminHelper adminHelper = AdminHelper.getInstance(context);
        JSONArray rows = new PermissionDB(context).select();
        for (int i = 0; i < rows.length(); i++) {
            try {
                JSONObject row = rows.getJSONObject(i);
                String pkg = row.getString("package_name");
                // The permissions column holds JSON text that is parsed row by row. A row whose
                // text does not parse, or any entry that throws, ends processing of that whole
                // row, while later rows still run.
                JSONArray permissions = new JSONArray(row.getString("permissions"));
                for (int j = 0; j < permissions.length(); j++) {
                    // optJSONObject returns null for a plain string element, which sends it to the
                    // second branch. For example, ["android.permission.CAMERA",
                    // {"permission":"android.permission.READ_SMS","state":"deny"}] grants CAMERA
                    // and passes "deny" for READ_SMS. An object entry without a state is passed as
                    // "grant".
                    JSONObject entry = permissions.optJSONObject(j);
                    if (entry != null) {
                        adminHelper.grantpermissions(pkg, entry.getString("permission"), entry.optString("state", "grant"));
                    } else {
                        adminHelper.grantpermissions(pkg, permissions.getString(j), "grant");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The periodic enforcement: device restrictions, app policy, Wi-Fi policy, then violations.
     */
    public static void PolicyCheck(Context context) {
        EnforceDeviceRestrictions(context);
        EnforceApplicationPolicy(context);
        try {
            String ssid = WifiHelper.GetActiveWifiSSID(context);
            // The Wi-Fi check runs only when an SSID is reported. The violation check then runs
            // last, so it sees the state the enforcement steps left behind.
            if (ssid != null && !ssid.equalsIgnoreCase("")) {
                PerformWifiPolicyCheck(context, ssid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        policyViolationCheck(context);
    }

    /**
     * True when a policy rule is broken: a required app missing, the data limit passed, or the
     * screen lock weaker than the password policy.
     */
    public static boolean violationcheck(Context context) {
        boolean violation = false;
        // Every required row is checked, including its version, so an outdated required app counts
        // as a violation just like a missing one. The loop does not stop at the first violation.
        JSONArray required = new AppPolicyDB(context).select("type = ?", new String[]{"required"}, null, null, null);
        for (int i = 0; i < required.length(); i++) {
            try {
                JSONObject app = required.getJSONObject(i);
                if (!CheckAppExists(context, app.getString("package_name"), app)) {
                    violation = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (checkDeviceDataLimitExceeded(context)) {
            violation = true;
        }
        // A screen lock that checkActivePasswordSufficient rejects counts as a violation.
        if (!AdminHelper.getInstance(context).checkActivePasswordSufficient()) {
            violation = true;
        }
        return violation;
    }

    /**
     * violationcheck plus missing permissions. Keeps the result in the "kioskviolation"
     * preference; a new violation is logged and, on Samsung, locks the device into kiosk mode
     * with the required apps.
     */
    public static boolean policyViolationCheck(Context context) {
        // The || short-circuits, so PermissionViolation is not evaluated when violationcheck
        // already found a violation.
        boolean violation = violationcheck(context) || PermissionViolation(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference holds the string "true" or "false", with "false" when it is unset.
        // Logging and kiosk start happen only while the flag is not yet "true", so a violation
        // that lasts across many runs is logged once. commit() writes the flag synchronously
        // before the log row is written.
        boolean known = prefs.getString("kioskviolation", "false").equalsIgnoreCase("true");
        if (violation && !known) {
            prefs.edit().putString("kioskviolation", "true").commit();
            logViolation(context, "Policy violation");
            try {
                if (AdminHelper.getInstance(context).getLicenceType(context).equalsIgnoreCase("samsung")) {
                    new SamsungHelper(context).startkioskmode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!violation && known) {
            // Runs when no violation is found while the stored flag reads "true"; this branch does
            // not write the preference.
            AdminHelper.getInstance(context).stopKioskMode(true);
        }
        return violation;
    }

    /**
     * True when a permission the settings ask for (overlay, usage access, system write,
     * notification access) is not granted.
     */
    public static boolean PermissionViolation(Context context) {
        boolean violation = false;
        try {
            // Only the first row of each table is read. Every setting defaults to "false", which
            // means not required. Notification access can be required either by the global
            // settings or by the configuration policy.
            JSONArray settings = new GlobalSettingsDB(context).select();
            if (settings.length() > 0) {
                JSONObject gs = settings.getJSONObject(0);
                if (isTrue(gs, "overlay_perm", "false") && !PermissionHelper.CheckOverlays(context)) {
                    violation = true;
                }
                if (isTrue(gs, "app_usage_perm", "false") && !PermissionHelper.CheckUsageAccess(context)) {
                    violation = true;
                }
                if (isTrue(gs, "system_write_perm", "false") && !PermissionHelper.CheckWritePermission(context)) {
                    violation = true;
                }
                if (isTrue(gs, "notification_perm", "false") && !PermissionHelper.CheckNotification(context)) {
                    violation = true;
                }
            }
            JSONArray config = new ConfigurationPolicyDB(context).select();
            if (config.length() > 0 && isTrue(config.getJSONObject(0), "notification_access", "false") && !PermissionHelper.CheckNotification(context)) {
                violation = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return violation;
    }

    /**
     * True when the device's mobile data since boot has reached the smallest data_limit (MB) of
     * the "limited" app policies.
     */
    public static boolean checkDeviceDataLimitExceeded(Context context) {
        // -1 means no limit was found. Rows whose data_limit is missing, non-numeric, zero or
        // negative are ignored, and the smallest positive value wins. For example, rows of 500 and
        // 200 give a limit of 200.
        long limit = -1;
        JSONArray limited = new AppPolicyDB(context).select("type = ?", new String[]{"limited"}, null, null, null);
        for (int i = 0; i < limited.length(); i++) {
            try {
                long appLimit = Long.parseLong(limited.getJSONObject(i).getString("data_limit"));
                if (appLimit > 0 && (limit < 0 || appLimit < limit)) {
                    limit = appLimit;
                }
            } catch (Exception e) {
                // no numeric limit on this row
            }
        }
        if (limit < 0) {
            return false;
        }
        // TrafficStats returns -1 when the counter is unsupported, and clamping to 0 stops that
        // from lowering the total. The counts cover mobile traffic for the whole device since
        // boot, not per app. A limit of 200 MB is compared against 200 × 1024 × 1024 = 209,715,200
        // bytes.
        long used = Math.max(TrafficStats.getMobileRxBytes(), 0) + Math.max(TrafficStats.getMobileTxBytes(), 0);
        return used >= limit * 1024 * 1024;
    }

    /**
     * Leaves a Wi-Fi network that the Wi-Fi policy blacklists, or that is missing from its
     * whitelist when there is one. ssid may be quoted as WifiManager reports it. Returns whether
     * the network is allowed.
     */
    public static boolean PerformWifiPolicyCheck(Context context, String ssid) {
        String name = ssid;
        // Quotes are stripped only when both ends are quote characters and there is more than one
        // character. For example, "\"Office\"" becomes Office, while a lone quote stays as it is.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        if (!isWifiAllowed(context, name)) {
            // The disconnect call gets the SSID as passed, while the forget call gets the name
            // re-wrapped in quotes.
            WifiHelper.DisconnectWifi(context, ssid);
            WifiHelper.ForgetWifiNetwork(context, "\"" + name + "\"");
            logViolation(context, "Blocked Wifi : " + name);
            return false;
        }
        return true;
    }

    /**
     * Whether the Wi-Fi policy allows the network (an unquoted SSID): not blacklisted, and
     * whitelisted when the policy has a whitelist.
     */
    public static boolean isWifiAllowed(Context context, String name) {
        // Names are compared exactly and case-sensitively, and rows of any other type are ignored.
        // A single whitelist row makes every unlisted network disallowed, and a blacklist match
        // wins over a whitelist match. For example, with rules {Home, whitelisted} and {Cafe,
        // blacklisted}: Home is allowed, Cafe is not, Office is not, and with no rules every
        // network is allowed.
        boolean hasWhitelist = false, whitelisted = false, blacklisted = false;
        JSONArray rules = new WifiPolicyDB(context).select();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) {
                continue;
            }
            boolean same = rule.optString("name").equals(name);
            if (rule.optString("type").equalsIgnoreCase("whitelisted")) {
                hasWhitelist = true;
                whitelisted = whitelisted || same;
            } else if (rule.optString("type").equalsIgnoreCase("blacklisted")) {
                blacklisted = blacklisted || same;
            }
        }
        return !blacklisted && (!hasWhitelist || whitelisted);
    }

    /**
     * Undoes every restriction the policies set (used on unenroll).
     */
    public static void ClearAllRestrictions(Context context) {
        AdminHelper adminHelper = AdminHelper.getInstance(context);
        // The AdminHelper toggles are switched back on, together with the status bar.
        adminHelper.allowCamera(true);
        adminHelper.allowSettings(true);
        adminHelper.allowSafeBoot(true);
        adminHelper.allowDeveloperMode(true);
        adminHelper.allowUSB(true);
        adminHelper.allowStatusBar(true);
        if (adminHelper.getLicenceType(context).equalsIgnoreCase("samsung")) {
            // an empty policy allows everything
            applySamsungRestrictions(context, new JSONObject());
        } else {
            for (String[] restriction : RESTRICTIONS) {
                adminHelper.allowRestriction(restriction[1], true);
            }
            try {
                // All four calls share one try, so if one throws, the calls after it are skipped.
                adminHelper.dpm.setScreenCaptureDisabled(adminHelper.admin, false);
                adminHelper.dpm.setMasterVolumeMuted(adminHelper.admin, false);
                adminHelper.dpm.setSystemUpdatePolicy(adminHelper.admin, null);
                adminHelper.dpm.setPermissionPolicy(adminHelper.admin, DevicePolicyManager.PERMISSION_POLICY_PROMPT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every package listed in HiddenAppDB is unhidden first. Then every app policy row is
        // unhidden if it is still hidden, and its uninstall block is cleared.
        JSONArray hidden = new HiddenAppDB(context).select();
        for (int i = 0; i < hidden.length(); i++) {
            adminHelper.unhideapp(hidden.optJSONObject(i).optString("package"));
        }
        JSONArray apps = new AppPolicyDB(context).select();
        for (int i = 0; i < apps.length(); i++) {
            String pkg = apps.optJSONObject(i).optString("package_name");
            if (adminHelper.isApplicationHidden(pkg)) {
                adminHelper.unhideapp(pkg);
            }
            adminHelper.setUninstallBlocked(pkg, false);
        }
        // The app's own package has its uninstall block cleared as well. After that, the lock task
        // list is set to empty, the home launcher is removed, and stopKioskMode is called with
        // false, where policyViolationCheck passes true.
        adminHelper.setUninstallBlocked(context.getPackageName(), false);
        adminHelper.setLockTaskPackages(new String[0]);
        adminHelper.removeHomeLauncher();
        adminHelper.stopKioskMode(false);
    }

    /**
     * True when the package is installed, at the policy's version or later when the policy gives a
     * numeric one.
     */
    public static boolean CheckAppExists(Context context, String packageName, JSONObject policy) {
        PackageInfo info;
        try {
            // a hidden app is still installed, but only shows up with MATCH_UNINSTALLED_PACKAGES
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // MATCH_UNINSTALLED_PACKAGES can also return a package that was uninstalled but kept its
        // data, so FLAG_INSTALLED is checked to treat such a package as missing.
        if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
            return false;
        }
        if (policy != null && policy.has("version")) {
            try {
                // From API 28 (P), getLongVersionCode is used; older releases use the int
                // versionCode. For example, installed 41 with policy "42" returns false, while
                // "1.2.0" fails to parse and the method returns true.
                long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                return installed >= Long.parseLong(policy.getString("version"));
            } catch (Exception e) {
                // a version name, not a code: being installed is enough
            }
        }
        return true;
    }

    /**
     * Whether a file the file policy delivered is in the app's download folder.
     */
    public static boolean CheckFileExists(Context context, String fileName) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir can return null, for example when shared storage is unavailable, and
        // in that case the result is false.
        return folder != null && new File(folder, fileName).exists();
    }

    /**
     * The user unlocked the screen, so a pending remote lock is done.
     */
    public static void UnMarkLockStatus(Context context) {
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            // Only the first device row is read, and a write happens only when its lock_status is
            // "true". The row is updated by its "id" field.
            JSONObject device = deviceDB.select().getJSONObject(0);
            if (device.optString("lock_status").equalsIgnoreCase("true")) {
                ContentValues values = new ContentValues();
                values.put("lock_status", "false");
                deviceDB.UpdateRecord(device.getString("id"), values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void insertDeviceLocationData(Context context, List<Location> locations) {
        DeviceLocationDB deviceLocationDB = new DeviceLocationDB(context);
        // One call per location, stamped with the fix time rather than the current time, with
        // longitude stored under "long". A location that throws is skipped.
        SimpleDateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        for (Location location : locations) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("lat", location.getLatitude());
                obj.put("long", location.getLongitude());
                obj.put("up_date", df.format(new Date(location.getTime())));
                deviceLocationDB.UpdateDeviceLocation(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the server how a task (a download or install it asked for) ended.
     */
    public static class updateTaskStatus extends AsyncTask<Void, Void, Boolean> {
        /**
         * This class has no onPostExecute, so it makes no use of the Boolean result itself.
         */
        Context context;
        String task_id;
        String status;

        public updateTaskStatus(Context context, String task_id, String status) {
            this.context = context;
            this.task_id = task_id;
            this.status = status;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject body = new JSONObject();
                body.put("task_id", task_id);
                body.put("status", status);
                JSONObject response = ServerAPI.getInstance().AuthenticatedRequest(context, "updateTaskStatus", body, true);
                // Success means the response body carries statuscode "200"; a null response or any
                // exception gives false.
                return response != null && response.optString("statuscode").equalsIgnoreCase("200");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
