/*
 * Checks for and obtains the permissions and special access this app needs, and grants runtime
 * permissions to other packages through AdminHelper. CheckAndRequestPermissions and
 * CheckHasPermissions both first call CheckPermissionState, which self-grants when the app is
 * device owner or the device type is "samsung". They then test each requested runtime permission
 * outside an exclusion list and whether device admin is active; only the first one asks the user
 * for what is missing. CheckUsageAccess, CheckWritePermission, CheckOverlays and CheckNotification
 * test kinds of special access that the runtime check leaves out. The three granting methods pass
 * each requested permission of a package to AdminHelper.grantpermissions, only on Android M and
 * later and only when the device type is not "none".
 */
package in.renroza.kardamom.helpers;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.pages.SplashScreen;

public class PermissionHelper {

    /**
     * Request codes sent with the admin activation and the runtime permission request below, so
     * the calling activity can tell the two results apart.
     */
    public static final int REQUEST_CODE_ENABLE_ADMIN = 222;
    public static final int REQUEST_ALL_APP_PERMISSIONS = 223;

    /**
     * Returns true only when every checked permission is granted and device admin is active. The
     * listed permissions are left out of the check, and nothing is checked below Android M. When
     * something is missing, requests are started only if the context is SplashScreen or
     * MainActivity; any other context gets false with no prompt.
     */
    public static boolean CheckAndRequestPermissions(Context context) {

        boolean passed=true;
        // Runs first so that a self-grant can take effect before the loop counts a permission as
        // missing.
        CheckPermissionState(context);
        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions lists every permission in the manifest. A manifest with none
            // gives null, which makes the loop throw, and the catch below leaves passed true.
            String[] permissions = pi.requestedPermissions;
            for(String permission:permissions)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!permission.equalsIgnoreCase(Manifest.permission.PACKAGE_USAGE_STATS)
                            && !permission.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SETTING")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SYSTEM")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_PROKIOSK")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SEALEDMODE")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.READ")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.WRITE")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_KIOSK_MODE")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_APP_MGMT")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_LOCKSCREEN")
                            && !permission.equalsIgnoreCase("com.mediatek.permission.CTA_ENABLE_WIFI")
                            && !permission.equalsIgnoreCase("com.mediatek.permission.CTA_CONFERENCE_CALL")
                            && !permission.equalsIgnoreCase(Manifest.permission.FOREGROUND_SERVICE)
                            && !permission.equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS)
                            && !permission.equalsIgnoreCase(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                            && !permission.equalsIgnoreCase("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")
                    ) {

                        if (ContextCompat.checkSelfPermission(context, permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            passed = false;
                        }

                    }

                }
            }
            if(!passed) {
                if (context instanceof SplashScreen) {
                    // The full requested list is passed, excluded entries included, not only the
                    // missing ones.
                    ActivityCompat.requestPermissions((SplashScreen)context, permissions, REQUEST_ALL_APP_PERMISSIONS);
                }
                else if (context instanceof MainActivity) {
                    ActivityCompat.requestPermissions((MainActivity)context, permissions, REQUEST_ALL_APP_PERMISSIONS);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AdminHelper.isAdminActive(context)) {
                // Admin already enabled
            } else {
                // Admin activation is started in addition to the runtime request, so one call can
                // launch both prompts.
                passed = false;
                ComponentName name = new ComponentName(context, AdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Required to enable kardamom MDM features");
                if (context instanceof SplashScreen) {
                    ActivityCompat.startActivityForResult((SplashScreen)context,intent, REQUEST_CODE_ENABLE_ADMIN,null);

                }
                else if (context instanceof MainActivity) {
                    ActivityCompat.startActivityForResult((MainActivity)context,intent, REQUEST_CODE_ENABLE_ADMIN,null);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return passed;
    }

    /**
     * Below Lollipop usage access is taken as granted. MODE_ALLOWED gives true, and any other mode
     * except MODE_DEFAULT gives false.
     */
    public static boolean CheckUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                // MODE_DEFAULT falls back to the permission itself
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    //noinspection ResourceType
                    return context
                            .checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
                }
                return false;
            }
        }
        return true;
    }
    /**
     * Below Android M, writing system settings needs no user grant, so true is returned.
     */
    public static boolean CheckWritePermission(Context context) {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                canWrite = false;
            }
        }
        return  canWrite;
    }
    /**
     * Below Android M, drawing overlays needs no user grant, so true is returned.
     */
    public static boolean CheckOverlays(Context context) {
        boolean isOverlaysAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                isOverlaysAllowed = false;
            }
        }
        return isOverlaysAllowed;
    }
    /**
     * The secure setting holds colon-separated flattened component names, for example
     * "com.a/.Listener:com.b/.Other". The result is true when any entry's package equals this
     * app's package. Entries that do not parse are skipped, and an empty or missing setting gives
     * false.
     */
    public static boolean CheckNotification(Context context) {
        boolean permitAccess = false;
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        permitAccess = true;
                        break;
                    }
                }
            }
        }

        return permitAccess;
    }

    /**
     * The two grants are independent: on a "samsung" device whose device owner is this app, both
     * run, the device-owner grant first.
     */
    public static void CheckPermissionState(Context context){
        try {
            if (AdminHelper.isDeviceOwnerApp(context, context.getPackageName())) {
                PermissionHelper.SelfGrantPermissions(context, context.getPackageName());
            }
            if (AdminHelper.GetDeviceType(context).equalsIgnoreCase("samsung")) {
                SamsungHelper samsung = new SamsungHelper(context);
                samsung.SelfGrantAllPermissions();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each permission is granted inside its own try, so a failure or exception on one is logged
     * and the rest are still tried. The exclusion list here is shorter than the one in
     * CheckAndRequestPermissions, so the other entries are passed to grantpermissions.
     */
    public static void SelfGrantPermissions(Context context, String package_name) {
        try {
            AdminHelper adminHelper = AdminHelper.getInstance(context);
            // Below Android M, or when the device type is "none", nothing is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AdminHelper.GetDeviceType(context).equalsIgnoreCase("none")) {
                //runtime permissions supported
                // get list of requested permissions
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    for (String perm : requestedPermissions) {
                        try {
                            boolean result = false;
                            // Some predefined permissions will not be accepted by system
                            if (!perm.equalsIgnoreCase(Manifest.permission.PACKAGE_USAGE_STATS)
                                    && !perm.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SETTING")
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SYSTEM")
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_PROKIOSK")
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SEALEDMODE")
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.READ")
                                    && !perm.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.WRITE")
                                    && !perm.equalsIgnoreCase("android.permission.sec.MDM_KIOSK_MODE")
                                    && !perm.equalsIgnoreCase("android.permission.sec.MDM_APP_MGMT")
                                    && !perm.equalsIgnoreCase("android.permission.sec.MDM_LOCKSCREEN")) {
                                result = adminHelper.grantpermissions(package_name, perm, "grant");
                                if (!result) {
                                    Log.e("GrantPermission", "Failed to auto grant permission to " + package_name + " : " + perm);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes grantState through for every requested permission, with no exclusions. A failed grant
     * is logged, and the loop goes on with the next permission.
     */
    public static  void GrantPermissions(Context context, String package_name, String grantState) {
        try {
            AdminHelper adminHelper = AdminHelper.getInstance(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AdminHelper.GetDeviceType(context).equalsIgnoreCase("none")) {
                //runtime permissions supported
                // get list of requested permissions
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    for (String perm : requestedPermissions) {
                        try {
                            boolean result = false;

                            result = adminHelper.grantpermissions(package_name, perm, grantState);
                            if (!result) {
                                Log.e("GrantPermission", "Failed to auto grant permission to " + package_name + " : " + perm);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same walk as GrantPermissions with the policy value, but the grant results are dropped
     * without logging. OfflineSyncHelper calls this with an app's permission_policy.
     */
    public static void setApplicationPermissions(Context context, String package_name, String policy) {
        try {
            AdminHelper adminHelper = AdminHelper.getInstance(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AdminHelper.GetDeviceType(context).equalsIgnoreCase("none")) {
                //runtime permissions supported
                // get list of requested permissions
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    for (String perm : requestedPermissions) {
                        try {
                            boolean result = false;

                            result = adminHelper.grantpermissions(package_name, perm, policy);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same test as CheckAndRequestPermissions, with the same exclusions in a different
     * order, but starts no request or admin activation. CheckPermissionState may still grant
     * permissions before the check.
     */
    public static boolean CheckHasPermissions(Context context) {

        boolean passed=true;
        CheckPermissionState(context);
        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;
            for(String permission:permissions)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!permission.equalsIgnoreCase(Manifest.permission.PACKAGE_USAGE_STATS)
                            && !permission.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SETTING")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SYSTEM")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_PROKIOSK")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.permission.CUSTOM_SEALEDMODE")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.READ")
                            && !permission.equalsIgnoreCase("com.sec.enterprise.knox.cloudmdm.smdms.provider.permission.WRITE")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_KIOSK_MODE")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_APP_MGMT")
                            && !permission.equalsIgnoreCase("android.permission.sec.MDM_LOCKSCREEN")
                            && !permission.equalsIgnoreCase("com.mediatek.permission.CTA_ENABLE_WIFI")
                            && !permission.equalsIgnoreCase("com.mediatek.permission.CTA_CONFERENCE_CALL")
                            && !permission.equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS)
                            && !permission.equalsIgnoreCase(Manifest.permission.FOREGROUND_SERVICE)
                            && !permission.equalsIgnoreCase(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                            && !permission.equalsIgnoreCase("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")
                    ) {

                        if (ContextCompat.checkSelfPermission(context, permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            passed = false;
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
        if (AdminHelper.isAdminActive(context)) {
            // Admin already enabled
        } else {
            // An inactive device admin alone makes the result false.
            passed = false;
        }} catch(Exception e) {
            e.printStackTrace();
        }
        return passed;
    }
}
