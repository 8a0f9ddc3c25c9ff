/*
 * Reacts to package broadcasts. Removal goes to markUninstall, which records only one fixed
 * package in default shared preferences. Every other action goes to packageactions, which applies
 * stored policy to the package named in the intent. For a matching required or device-configured
 * row it sets uninstall blocking, grants permissions, may allow screen pinning, may stop kiosk
 * mode, logs the install, marks the policy row installed and broadcasts a log update; a
 * blacklisted match is hidden and logged as a violation. In pinned mode, the device's configured
 * package is then allowed for lock task and launched.
 */
package in.renroza.kardamom.listeners;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.FileHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageInstalledListener extends BroadcastReceiver {

    /**
     * Returns false when the package has no launch intent or its activity cannot be found;
     * otherwise it starts the activity and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch(ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This broad catch stops any failure, such as a null action, from escaping the receiver.
        try {
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
                markUninstall(context, intent);
            }
            else{
                packageactions(context,intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void packageactions(Context context,Intent intent){
        // For package broadcasts the data is a package: URI, and its scheme-specific part is the
        // bare package name.
        String pkg = intent.getData().getEncodedSchemeSpecificPart();
        Log.e("recieved", pkg);
        AppPolicyDB appPolicyDB = new AppPolicyDB(context);
        DevicePolicyDB devicePolicyDB = new DevicePolicyDB(context);
        try {
            // Without a device policy row, no app policy is applied and nothing is pinned.
            if (devicePolicyDB.select().length() > 0) {
                JSONObject devicedata = devicePolicyDB.select().getJSONObject(0);
                if (appPolicyDB.select() != null && appPolicyDB.select().length() > 0) {
                    JSONArray apppolicy = appPolicyDB.select();
                    for (int i = 0; i < apppolicy.length(); i++) {
                        JSONObject app = apppolicy.getJSONObject(i);
                        AdminHelper adminHelper = AdminHelper.getInstance(context);
                        // The package's own entry, if required or the device's configured package,
                        // gets its uninstall block, permissions, logging and status update here.
                        if (app.getString("package_name").equalsIgnoreCase(pkg) && (app.getString("type").equalsIgnoreCase("required")
                                || devicedata.optString("package_name").equalsIgnoreCase(pkg))) {
                            // Uninstall stays blocked unless the row explicitly has
                            // allow_uninstall set to "true"; a missing key or any other value
                            // blocks it.
                            if (app.has("allow_uninstall") && app.getString("allow_uninstall").equalsIgnoreCase("true"))
                                adminHelper.setUninstallBlocked(pkg, false);
                            else
                                adminHelper.setUninstallBlocked(pkg, true);
                            PermissionHelper.SelfGrantPermissions(context, pkg);
                            // Only a one-element array holding this package is passed for lock
                            // task.
                            if (app.has("allow_screenpinning") && app.getString("allow_screenpinning").equalsIgnoreCase("true"))
                                adminHelper.setLockTaskPackages(new String[]{pkg});
                            // Kiosk mode is stopped when violationcheck returns false.
                            if (!DeviceHelper.violationcheck(context))
                                AdminHelper.getInstance(context).stopKioskMode(true);

                            ActivityLogDB activityLogDB = new ActivityLogDB(context);
                            // This timestamp uses a fixed 12-hour pattern, not the
                            // MainActivity.DATE_FORMAT used for violation entries below.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                            String CurrentDateTime = df.format(new Date());
                            activityLogDB.setActivityLog(ActivityLogDB.INSTALL_SUCCESS, "", pkg, ActivityLogDB.SUCCESS, CurrentDateTime);
                            ContentValues values = new ContentValues();
                            values.put("status", "installed");
                            // A failure while marking the row installed is caught, so the log
                            // broadcast and the file cleanup below still run.
                            try {
                                AppPolicyDB appPolicyDB1 = new AppPolicyDB(context);
                                appPolicyDB1.updateAppPolicy(context, values, pkg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Intent updateLogintent = new Intent();
                            updateLogintent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                            // setPackage limits delivery of the broadcast to receivers in that one
                            // package.
                            updateLogintent.setPackage("in.renroza.kardamom");
                            context.sendBroadcast(updateLogintent);

                            FileHelper.checkAppFileandDelete(context, app);

                        }
                        // The list is rebuilt for each policy row, so it holds at most this one
                        // package. The resulting message reads, for example, "Blocked Apps :
                        // com.example.x , ".
                        List<String> blockedpackages = new ArrayList<>();
                        if (app.getString("package_name").equalsIgnoreCase(pkg) && app.getString("type").equalsIgnoreCase("blacklisted")) {
                            // A package that is already hidden is neither hidden again nor logged
                            // as a violation.
                            if (!adminHelper.isApplicationHidden(pkg)) {
                                adminHelper.hideapp(pkg);
                                blockedpackages.add(pkg);
                            }
                        }
                        if (blockedpackages.size() > 0) {
                            String blockedAppsMessage = "";
                            blockedAppsMessage = blockedAppsMessage + "Blocked Apps : ";
                            for (String blockedPackage : blockedpackages)
                                blockedAppsMessage = blockedAppsMessage + blockedPackage + " , ";
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                            String CurrentDateTime = simpleDateFormat.format(new Date());
                            new ActivityLogDB(context).setActivityLog(ActivityLogDB.POLICY_VIOLATION, "", blockedAppsMessage, ActivityLogDB.ERROR, CurrentDateTime);
                            new IntentReceiver.UpdateLogs(context).execute();
                        }

                    }
                }
                String[] packages = new String[1];
                packages[0] = pkg;
                // Pinning applies only when mdm_mode is "pinned" and the device's package_name
                // matches. If package_name is absent, getString throws and the outer catch logs
                // it.
                if (devicedata.has("mdm_mode") && devicedata.getString("mdm_mode").equalsIgnoreCase("pinned") && (devicedata.getString("package_name").equalsIgnoreCase(pkg))) {
                    AdminHelper.getInstance(context).setLockTaskPackages(packages);
                    openApp(context, pkg);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only removal of one fixed package is recorded, as the string "true" under a preference key,
     * and commit writes it synchronously. Removal of any other package does nothing.
     */
    public static void markUninstall(Context context, Intent intent ){
        try {
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            if(pkg.equalsIgnoreCase("com.poshantracker")) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("poshan_tracker_uninstall", "true");
                editor.commit();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
