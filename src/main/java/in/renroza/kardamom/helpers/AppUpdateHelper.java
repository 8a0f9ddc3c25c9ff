package in.renroza.kardamom.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Request;

import in.renroza.kardamom.BuildConfig;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Downloads files through the shared Fetch instance (MainActivity.fetch) and installs APKs through
 * PackageInstaller (silent for the device owner), logging the result to the activity log and,
 * for a task's download, to the file log and the server's task status.
 */
public class AppUpdateHelper {

    public static final String ACTION_INSTALL_RESULT = "in.renroza.kardamom.INSTALL_RESULT";

    /**
     * Downloads url into the app's files folder as fileName and returns the file's path, or null
     * when the download failed.
     */
    public static String downloadFile(Context context, String url, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (fetchToFile(context, url, file))
            return file.getAbsolutePath();
        return null;
    }

    /**
     * Downloads url into the app's external Downloads folder as output_file_name, where the
     * callers install it from. Returns whether the file arrived.
     */
    public static boolean downloadnewFile(Context context, String url, String output_file_name, String package_name) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), output_file_name);
        boolean downloaded = fetchToFile(context, url, file);

        ActivityLogDB activityLogDB = new ActivityLogDB(context);
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
        if (!downloaded)
            activityLogDB.setActivityLog(ActivityLogDB.DOWNLOAD_FAILED, "", package_name, ActivityLogDB.ERROR, currentDateandTime);
        return downloaded;
    }

    /**
     * Downloads url to file through MainActivity.fetch (made here when there is none). The
     * download runs on the calling thread, so this runs off the main thread, as the callers'
     * background tasks do.
     */
    private static boolean fetchToFile(Context context, String url, File file) {
        if (file.exists())
            file.delete();

        synchronized (AppUpdateHelper.class) {
            if (MainActivity.fetch == null)
                MainActivity.fetch = new Fetch();
        }
        return MainActivity.fetch.download(new Request(url, file.getAbsolutePath())) && file.exists();
    }

    /**
     * Installs the APK at path through a PackageInstaller session. apkName names the session's
     * file, download (when given) the notification, title the app in the notification.
     * enable_log marks a task's download: its file log row and the server's task status get the
     * result too. The result arrives later, as a broadcast, and is logged then.
     */
    public static boolean InstallAPK(final Context context, String apkName, final String packageName, final Request download, String title, final String path, final boolean enable_log, final String task_id, final int file_log_id) {

        final int install_id = download != null ? download.getId() : 715;
        final String apptitle = (title == null || title.equalsIgnoreCase("")) ? packageName : title;

        final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel_01");
        mBuilder.setContentTitle("Installing " + apptitle + " ...")
                .setSmallIcon(R.drawable.ic_kardamom)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        mNotifyManager.notify(install_id, mBuilder.build());

        final Context appContext = context.getApplicationContext();
        PackageInstaller.Session session = null;
        try {
            File apk = new File(path);
            PackageInstaller packageInstaller = appContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            final int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite(apkName, 0, apk.length());
            byte[] buffer = new byte[65536];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            session.fsync(out);
            in.close();
            out.close();

            BroadcastReceiver resultReceiver = new BroadcastReceiver() {
                boolean finished = false;

                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // The installer's answer always carries a status; anything else is not it.
                    if (finished || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)
                            || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId) != sessionId)
                        return;
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // Not the device owner: the user confirms the install on the system screen.
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(confirm);
                        }
                        return;
                    }
                    finished = true;
                    try {
                        appContext.unregisterReceiver(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean installed = status == PackageInstaller.STATUS_SUCCESS;
                    mBuilder.setContentTitle((installed ? "Install Completed " : "Install Failed ") + apptitle);
                    mNotifyManager.notify(install_id, mBuilder.build());
                    logInstallResult(appContext, packageName, path, installed,
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), enable_log, task_id, file_log_id);
                }
            };
            ContextCompat.registerReceiver(appContext, resultReceiver, new IntentFilter(ACTION_INSTALL_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);

            Intent resultIntent = new Intent(ACTION_INSTALL_RESULT);
            resultIntent.setPackage(appContext.getPackageName());
            // Mutable, so the installer can add the status extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, sessionId, resultIntent, flags);

            session.commit(pendingIntent.getIntentSender());
            session.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (session != null)
                session.abandon();
            logInstallResult(appContext, packageName, path, false, e.getMessage(), enable_log, task_id, file_log_id);
        }
        return false;
    }

    /**
     * Logs an install's end as SamsungHelper.installApplicationfromlocal does: activity log,
     * app policy status, the APK removed after a success, and for a task the file log and the
     * server's task status.
     */
    private static void logInstallResult(Context context, String packageName, String path, boolean installed, String message, boolean enable_log, String task_id, int file_log_id) {
        ActivityLogDB activityLogDB = new ActivityLogDB(context);
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
        String sync_status = installed ? "completed" : "failed";
        if (installed) {
            activityLogDB.setActivityLog(ActivityLogDB.INSTALL_SUCCESS, "", packageName, ActivityLogDB.SUCCESS, currentDateandTime);
            new File(path).delete();
            ContentValues status = new ContentValues();
            status.put("status", "installed");
            try {
                new AppPolicyDB(context).updateAppPolicy(context, status, packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            activityLogDB.setActivityLog(ActivityLogDB.INSTALL_FAILED, "", packageName + " " + message, ActivityLogDB.ERROR, currentDateandTime);
        }
        Intent updateintent = new Intent();
        updateintent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
        updateintent.setPackage("in.renroza.kardamom");
        context.sendBroadcast(updateintent);
        if (enable_log) {
            String updated_on = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            try {
                new FileLogDB(context).updateFileLog(file_log_id, sync_status, "", updated_on);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new DeviceHelper.updateTaskStatus(context, task_id, sync_status).execute();
        }
    }

    /**
     * Asks the server (checkAppUpdate) for the newest build of this app and, when its version
     * code is higher than the running one, downloads and installs it. The check time is stored
     * under "last_apk_update", which the sync checks compare with kardamom_apk_frequency.
     * onComplete, when given, runs on the main thread afterwards.
     */
    public static class UpdateKardamomApp extends AsyncTask<Void, Void, Boolean> {

        Context context;
        Runnable onComplete;

        public UpdateKardamomApp(Context context, Runnable onComplete) {
            this.context = context;
            this.onComplete = onComplete;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject body = new JSONObject();
                body.put("package_name", context.getPackageName());
                body.put("version_code", BuildConfig.VERSION_CODE);
                body.put("version_name", BuildConfig.VERSION_NAME);

                JSONObject response = new ServerAPI().AuthenticatedRequest(context, "checkAppUpdate", body, true);

                // Stored once the server was asked, so a failed check waits a full interval.
                CredentialStorage.setLastUpdateTime(context, "last_apk_update");

                if (response == null || !response.optString("statuscode").equalsIgnoreCase("200") || response.optJSONObject("result") == null)
                    return false;

                JSONObject result = response.getJSONObject("result");
                String url = result.optString("url");
                if (url.equalsIgnoreCase("") || result.optInt("version_code", 0) <= BuildConfig.VERSION_CODE)
                    return false;

                String fileName = context.getPackageName() + ".apk";
                if (!downloadnewFile(context, url, fileName, context.getPackageName()))
                    return false;

                String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + fileName;
                return InstallAPK(context, fileName, context.getPackageName(), null, "Kardamom", path, false, "", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updating) {
            super.onPostExecute(updating);
            if (onComplete != null)
                onComplete.run();
        }
    }
}
