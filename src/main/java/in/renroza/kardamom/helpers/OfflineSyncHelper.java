/*
 * Applies device configuration and APKs placed in the app's external Downloads folder under
 * Kardamom, so they can be used without a server. FolderCreate and FolderCheck create the Kardamom
 * and Kardamom/apps folders. OfflineDataSync reads Kardamom/config.txt as JSON and hands its
 * policy and deviceusers parts to DeviceHelper and UserDB. OfflineAppInstall walks Kardamom/apps
 * and matches each APK to an AppPolicyDB entry by package name. It applies that entry's uninstall,
 * permission and screen pinning settings to an installed copy, and installs the file when the app
 * is missing or older than the policy version.
 */
package in.renroza.kardamom.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.UserDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineSyncHelper {

    /**
     * mkdir returns true only when it creates the apps folder in this call. It returns false when
     * the folder already exists or Kardamom is missing, so the result does not tell whether the
     * folder exists.
     */
    public static boolean FolderCheck(Context context){
        File SDcard = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/apps");
        return SDcard.mkdir();
    }
    public static void FolderCreate(Context context) {
        File SDcard = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom");
        // The apps folder is tried only when Kardamom was created in this call; if Kardamom
        // already existed, apps is not created here.
        boolean suc = SDcard.mkdir();
        if(suc){
            System.out.println("Directory 1 created");
            File SDcard1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/apps");
            boolean su = SDcard1.mkdir();
            if(su) {
                System.out.println("Directory 1 created");
            }
            else
            {
                System.out.println("Directory 1 is not created");
            }
        }
        else
        {
            System.out.println("Directory 1 is not created");
        }

    }


    public static void OfflineDataSync(Context context){
        File SDcard = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/config.txt");
        // Without config.txt the method does nothing.
        if (SDcard.exists()) {

            //Read text from the file
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(SDcard));
                String line;

                // Each line is appended with a trailing newline; the whole text is parsed as one
                // JSON object below.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
            }
            // If reading failed partway, the text read so far (possibly none) is still parsed, and
            // a parse error is caught below.
            String jsonFile = text.toString();
            try {
                JSONObject configObject = new JSONObject(jsonFile);
                if(configObject.has("policy")) {
                    // The notification is posted only after updatePolicies returns; if it throws,
                    // the catch below skips both the notification and the user update.
                    DeviceHelper.updatePolicies(context, configObject.getJSONObject("policy"));
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"channel_01");
                    builder.setContentTitle("Policies Updated")
                            .setSmallIcon(R.drawable.ic_kardamom)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true);
                    // With the fixed id 716, a later sync replaces this notification instead of
                    // adding a second one, and setOnlyAlertOnce keeps that replacement from
                    // alerting again.
                    notificationManager.notify(716, builder.build());
                }
                // Users are handled separately from policy, so a config with only deviceusers
                // still updates users.
                if(configObject.has("deviceusers")) {
                    JSONArray usersArray = configObject.getJSONArray("deviceusers");
                    UserDB userDB = new UserDB(context);
                    userDB.updateUser(usersArray);

                }
            } catch (
                    JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Unlike the other methods this one throws. If the apps folder is missing or cannot be listed,
     * listFiles returns null and the loop throws to the caller.
     */
    public static void OfflineAppInstall(Context context) throws Exception {
        String dest = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/apps";
        File filePath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/apps");
        File[] files = filePath.listFiles();

        for (File file : files)
        {
            String apk_file_name = file.getName();
            String apk_path = dest+"/"+apk_file_name;
            PackageInfo packageinfo = null;
            // A file that cannot be parsed as a package gives null, and package_name stays as the
            // empty string it was initialised to for the lookup below.
            packageinfo = context.getPackageManager().getPackageArchiveInfo(apk_path, 0);
            String package_name = "";
            if(packageinfo != null) {
                package_name = packageinfo.applicationInfo.packageName;
            }
            AppPolicyDB appPolicyDB = new AppPolicyDB(context);
            // Files with no AppPolicyDB row for their package are skipped. When there are several
            // rows, only the first is used.
            JSONArray response = appPolicyDB.select("package_name = ?", new String[]{package_name},null,null,null);
            if (response != null && response.length() > 0) {

                try {
                    JSONObject app = response.getJSONObject(0);

                    AdminHelper adminHelper = AdminHelper.getInstance(context);
                    PackageManager pm = context.getPackageManager();
                    // version and name are both required. A missing one throws JSONException,
                    // which is caught at the bottom, and the file is skipped.
                    String version_code = app.getString("version");
                    // a policy without a name is skipped
                    app.getString("name");
                    // This stays true if anything below throws, so a failure while checking the
                    // installed copy still leads to an install attempt.
                    boolean need_update = true;
                    List<String> lockTaskPackages = new ArrayList<>();
                    try {
                        adminHelper.unhideapp(package_name);
                        if (DeviceHelper.CheckAppExists(context, package_name, app)) {
                            PackageInfo pInfo = pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
                            if (pInfo != null) {

                                // Uninstall is allowed only when allow_uninstall is "true"; any
                                // other value or a missing key blocks it.
                                if (app.has("allow_uninstall")) {
                                    String allow_uninstall = app.getString("allow_uninstall");
                                    if (allow_uninstall.equalsIgnoreCase("true")) {
                                        adminHelper.setUninstallBlocked(package_name, false);
                                    } else {
                                        adminHelper.setUninstallBlocked(package_name, true);
                                    }
                                } else {
                                    adminHelper.setUninstallBlocked(package_name, true);
                                }
                                String permission_policy = "grant";

                                // A missing permission_policy makes getString throw, so the
                                // default "grant" is kept.
                                try {
                                    permission_policy = app.getString("permission_policy");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (permission_policy != null && !permission_policy.isEmpty())
                                    PermissionHelper.setApplicationPermissions(context, package_name, permission_policy);


                                try {
                                    // if allow screenpinning is set then apk will be added to lockTask list to make pin setting possible
                                    String screenpinning = app.getString("allow_screenpinning");
                                    if (screenpinning.equalsIgnoreCase("true")) {
                                        lockTaskPackages.add(package_name);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The long version code from getLongVersionCode is cast to int for
                                // the comparison.
                                int installed_version_code = 0;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    installed_version_code = (int) pInfo.getLongVersionCode();
                                } else {
                                    installed_version_code = pInfo.versionCode;
                                }


                                // For example, installed 12 against policy "15" needs an update,
                                // while 15 against "15" does not. A non-numeric version throws, is
                                // caught below and leaves need_update true.
                                if (installed_version_code < Integer.parseInt(version_code))
                                    need_update = true;
                                else {
                                    need_update = false;
                                }
                            } else {
                                need_update = true;
                            }
                        } else {
                            need_update = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The list holds at most this one package, so lock task packages are set for
                    // each file with a single entry.
                    if (lockTaskPackages.size() > 0)
                        adminHelper.setLockTaskPackages(lockTaskPackages.toArray(new String[0]));

                    if (need_update) {

                        try {

                            String apk_path_full = null;
                            // This is built from the same folder and file name as apk_path. The
                            // install runs only if the file is still there.
                            apk_path_full = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/Kardamom/apps" + File.separator + apk_file_name;
                            File file_full = new File(apk_path_full);
                            if (file_full.exists()) {
                                // install through the Samsung helper on Samsung licences
                                if (AdminHelper.getInstance(context).getLicenceType(context).equalsIgnoreCase("samsung")) {
                                    SamsungHelper samsung = new SamsungHelper(context);
                                    samsung.installApplicationfromlocal(context, package_name, apk_path_full, null, package_name, false, "", 0);
                                } else {
                                    // android installation
                                   AppUpdateHelper.InstallAPK(context, package_name + ".apk", package_name, null, package_name, apk_path_full, false, "", 0);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
