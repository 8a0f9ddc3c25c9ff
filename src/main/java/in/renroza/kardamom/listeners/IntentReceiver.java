/*
 * Receives the app's broadcasts and turns each recognised action into work. Most sync actions
 * start an AsyncTask that either pushes local database rows to the server or pulls server data
 * into local tables. A few actions are handled inline: hotspot control, clearing the lock status,
 * relaying the stored password, and opening the home launcher. Download completions are matched
 * against the download log, then the outcome is logged and either a finished APK is installed or
 * the owning task and file log are updated. Successful syncs record a last-update time under a
 * per-sync key, and pulled policies and permissions are enforced right after they are stored.
 */
package in.renroza.kardamom.listeners;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import in.renroza.kardamom.database.ActionLogDB;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DeviceAppsDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLocationDB;
import in.renroza.kardamom.database.DownloadLogDB;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.database.PermissionDB;
import in.renroza.kardamom.database.SecuritylogDB;
import in.renroza.kardamom.database.TaskDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.firebase.FirebaseUtils;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AppUpdateHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.LocationHelper;
import in.renroza.kardamom.helpers.SamsungHelper;
import in.renroza.kardamom.helpers.WifiAPHelper;
import in.renroza.kardamom.launcher.HomeLauncher;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentReceiver extends BroadcastReceiver {

    /**
     * A public no-argument constructor lets the platform create the receiver by reflection when it
     * is declared in the manifest.
     */
    public IntentReceiver() {
        super();
    }

    /**
     * Returns the DownloadManager status constant for the given id, unchanged for the five handled
     * states. It returns 0 when no row matches or the column holds any other value. 0 is none of
     * DownloadManager's status values, so callers can treat it as unknown. Example: a finished
     * download yields STATUS_SUCCESSFUL, which is 8.
     */
    public static int getDownloadManagerStatus(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int statusCode;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = downloadManager.query(query);
        // The cursor is closed on both branches before returning.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    statusCode = DownloadManager.STATUS_FAILED;
                    break;
                case DownloadManager.STATUS_PAUSED:
                    statusCode = DownloadManager.STATUS_PAUSED;
                    break;
                case DownloadManager.STATUS_PENDING:
                    statusCode = DownloadManager.STATUS_PENDING;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    statusCode = DownloadManager.STATUS_RUNNING;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    statusCode = DownloadManager.STATUS_SUCCESSFUL;
                    break;
                default:
                    statusCode = 0;
                    break;
            }
            c.close();
            return statusCode;
        } else {
            c.close();
            return 0;
        }
    }

    /**
     * Each known action string is tested in its own case-insensitive if. Because the strings
     * differ, one intent matches at most one branch, but every test is still evaluated. Database
     * and network work is handed to an AsyncTask because onReceive runs on the main thread.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.FIREBASETOKEN_UDPATE")) {
            FirebaseUtils.RefreshFirebaseToken(context);
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.LOCATION_UPDATE")) {
            IntentReceiver.UpdateLocation(context);
        }
        // Pushes the stored device record; on success the task's onPostExecute also resets the
        // token flag and the update_now column.
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.DEVICE_UPDATE")) {
            new UpdateDevice(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.POLICY_ENFORCE")) {
            IntentReceiver.EnforcePolicy(context);
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.POLICY_SYNC")) {
            // Pulling policies also ends in EnforcePolicy, once the pull finishes.
            new PullPolicy(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.DEVICE_APP_UPDATE")) {
            new UpdateApps(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.ACTIVITY_LOG_UPDATE")) {
            // The same action is broadcast by openDownloadedAttachment after it writes a download
            // entry, so new activity log rows are uploaded promptly.
            new UpdateLogs(context).execute();
        }
        // USER_PRESENT is the platform broadcast sent when the user unlocks the screen, and it
        // clears the stored lock mark.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.USER_PRESENT")) {
            DeviceHelper.UnMarkLockStatus(context);
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.START_HOTSPOT")) {
            try {
                String ssid = intent.getStringExtra("name");
                String password = intent.getStringExtra("key");
                // Either extra being present is enough to proceed, and a missing one is passed on
                // as null. The write-permission settings screen is opened before the configuration
                // is built and the access point is enabled. Any failure is printed and ignored.
                if (ssid != null || password != null) {
                    WifiAPHelper wifiAPHelper = new WifiAPHelper(context);
                    WifiAPHelper.showWritePermissionSettings(context);
                    wifiAPHelper.setWifiApEnabled(wifiAPHelper.setWifiApConfiguration(ssid, password), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.STOP_HOTSPOT")) {
            WifiAPHelper wifiAPHelper = new WifiAPHelper(context);
            // A blank WifiConfiguration fills the configuration parameter, and the false flag
            // requests that the access point be turned off.
            wifiAPHelper.setWifiApEnabled(new WifiConfiguration(),false);
        }
        // Reads the password column of the first DeviceDB row and rebroadcasts it under
        // UNLOCK_PASSWORD. setPackage limits delivery to receivers in the app's own package. If
        // the table is empty or lacks the column, the exception is printed and an empty string is
        // sent.
        if (intent.getAction().equalsIgnoreCase("in.renroza.googleemm.PASSWORD_REQUEST")) {
            DeviceDB mDatabase = new DeviceDB(context);
            JSONArray mData = mDatabase.select();
            String pwd = "";
            try {
                pwd = mData.getJSONObject(0).get("password").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent unlockIntent = new Intent();
            unlockIntent.setAction("in.renroza.kardamom.UNLOCK_PASSWORD");
            unlockIntent.putExtra("password", pwd);
            unlockIntent.setPackage("in.renroza.kardamom");
            context.sendBroadcast(unlockIntent);
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.PERMISSION_SYNC")) {
            new PullPermissions(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.FETCH_DEVICE_APPS")) {
            new FetchDeviceApps(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.TASK_ENFORCE")) {
            new PullTask(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.UPLOAD_DB")) {
            new Utils.UploadtoFtpServer(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("android.intent.action.DOWNLOAD_COMPLETE")) {
            // getLongExtra returns -1 when the intent carries no id, and that value is looked up
            // like any other id.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            openDownloadedAttachment(context, downloadId);
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.ACTION_LOG_UPDATE")) {
            new UpdateActionLogs(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.UPDATE_DEVICE_USERS")) {
            new PullDeviceUsers(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.GLOBAL_SETTINGS_UPDATE")) {
            new PullGlobalSettings(context).execute();
        }
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SECURITY_LOGS_UPDATE")) {
            new UpdateSecurityLogs(context).execute();
        }
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context
        // such as a receiver's; without it startActivity throws.
        if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.LAUNCH_HOME")) {
            Intent home = new Intent(context, HomeLauncher.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        }
    }

    /**
     * Starts a location fetch and uploads the first fix it delivers. Fetching is stopped in both
     * callbacks so the helper does not keep running. On timeout nothing is uploaded and no update
     * time is recorded. The nested task shares this method's name, and new UpdateLocation(...)
     * below creates that task rather than calling this method.
     */
    public static void UpdateLocation(final Context mContext) {

        try {
            final LocationHelper lochelper = new LocationHelper(mContext);

            lochelper.fetchLocation(90000, new LocationHelper.LocationResponse() {
                @Override
                public void onLocationAquired(Location location) {
                    lochelper.stopFetch();
                    new UpdateLocation(mContext, location).execute();
                }

                @Override
                public void onTimeout() {
                    super.onTimeout();
                    lochelper.stopFetch();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs DeviceHelper.PolicyCheck against the policies already stored on the device. Exceptions
     * are printed and swallowed, so a failing check cannot break onReceive or PullPolicy's
     * onPostExecute, which also calls this.
     */
    public static void EnforcePolicy(Context mContext) {
        try {
            DeviceHelper.PolicyCheck(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a DownloadManager download recorded in DownloadLogDB. The log row decides whether
     * the download belongs to a task. A task_id of "0", or no task_id at all, means a plain
     * download. Any other value marks a task download and supplies TaskId and fileLogId. A
     * download with no log row leaves download_details null, so nothing below runs.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        boolean TaskDownload = false;
        String TaskId = "";
        int fileLogId = 0;
        JSONObject download_details = null;
        DownloadLogDB db = new DownloadLogDB(context);
        JSONArray download_logs = db.select("download_id = ?", new String[]{String.valueOf(downloadId)}, null, null, null);
        // If reading the row throws after download_details was assigned, the flags keep their
        // defaults and processing continues as a plain download.
        if (download_logs != null && download_logs.length() > 0) {
            try {
                download_details = download_logs.getJSONObject(0);
                if (download_details.has("task_id")) {
                    if (download_details.getString("task_id").equalsIgnoreCase("0")) {
                        TaskDownload = false;
                    } else {
                        TaskDownload = true;
                        TaskId = download_details.getString("task_id");
                        fileLogId = download_details.getInt("file_log_id");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(download_details != null) {
            Cursor c = downloadManager.query(query);
            // Only the first matching row is read. Pending, running and paused statuses match
            // neither branch below and cause no action.
            if (c != null && c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                String packageName = "";
                if (uriString != null && !uriString.equalsIgnoreCase("") && uriString.contains("/") && uriString.contains(".")) {
                    packageName = uriString.substring(uriString.lastIndexOf("/") + 1, uriString.lastIndexOf("."));
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
                    ActivityLogDB logs = new ActivityLogDB(context);
                    // hh with the a marker gives a 12-hour clock, so 14:05 is written as 02:05:00
                    // PM. The file log below uses 24-hour HH instead.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                    String currentDateTime = formatter.format(new Date());
                    logs.setActivityLog(ActivityLogDB.DOWNLOAD_SUCCESS, "", packageName, ActivityLogDB.SUCCESS, currentDateTime);
                    // Broadcasting ACTIVITY_LOG_UPDATE to the own package makes UpdateLogs push
                    // the new entry right away.
                    Intent logUpdateIntent = new Intent();
                    logUpdateIntent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                    logUpdateIntent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(logUpdateIntent);
                    // Only downloads with the APK MIME type go through installation. Other
                    // successful downloads change the task and file log only when they belong to a
                    // task.
                    if (mediaType.equalsIgnoreCase("application/vnd.android.package-archive")) {
                        try {
                            // Clears the uninstall block for the package before the install steps.
                            // A failure here is printed, and installation still proceeds.
                            AdminHelper.getInstance(context).setUninstallBlocked(packageName, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (uriString.startsWith("file://")) {
                            uriString = uriString.substring(7);
                        }
                        ContentValues cValues = new ContentValues();
                        // Sets the package's app policy status to downloaded before installation
                        // starts. A failed update is printed and does not stop the install.
                        cValues.put("status", "downloaded");
                        try {
                            AppPolicyDB mDatabase = new AppPolicyDB(context);
                            mDatabase.updateAppPolicy(context, cValues, packageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The licence type picks between the vendor helper's local install and
                            // AppUpdateHelper.InstallAPK. Both receive the task flag, task id and
                            // file log id read from the log row.
                            String licenceType = AdminHelper.getInstance(context).getLicenceType(context);
                            if (licenceType.equalsIgnoreCase("samsung")) {
                                new SamsungHelper(context);
                                SamsungHelper.installApplicationfromlocal(context, packageName, uriString,null,"", TaskDownload, TaskId, fileLogId);
                            } else {
                                AppUpdateHelper.InstallAPK(context, packageName + ".apk", packageName,null,"", uriString, TaskDownload, TaskId, fileLogId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if(TaskDownload) {
                        try {
                            new DeviceHelper.updateTaskStatus(context,download_details.getString("task_id"), "completed").execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentDate = sdf.format(new Date());
                        try {
                            FileLogDB mDB = new FileLogDB(context);
                            mDB.updateFileLog(download_details.getInt("file_log_id"), "completed",currentDate,"");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    if(TaskDownload) {
                        try {
                            new DeviceHelper.updateTaskStatus(context,download_details.getString("task_id"), "failed").execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ActivityLogDB logs = new ActivityLogDB(context);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                    String currentDateTime = formatter.format(new Date());
                    logs.setActivityLog(ActivityLogDB.DOWNLOAD_FAILED, "", packageName, ActivityLogDB.ERROR, currentDateTime);
                    Intent logUpdateIntent = new Intent();
                    logUpdateIntent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                    logUpdateIntent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(logUpdateIntent);
                }
            }
            c.close();
        }
    }

    /**
     * Uploads security log rows, and when the reply has no "error" key, deletes all local rows. A
     * null reply or an exception keeps the rows for the next attempt. The returned value is false
     * on each path, and onPostExecute does nothing with it.
     */
    public static class UpdateSecurityLogs extends AsyncTask<Void,Void,Boolean> {

        Context mContext;

        public UpdateSecurityLogs(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                SecuritylogDB mDatabase = new SecuritylogDB(mContext);
                JSONObject response_data = mDatabase.PushToServer();
                if(response_data != null) {
                    if (response_data.has("error")) {
                        return false;
                    } else {
                        mDatabase.deleteAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Works in two steps. It first asks the server for the last location time and lets
     * DeviceLocationDB.CheckAndDelete use that result to drop rows, then pushes what the table
     * holds. Only an error-free push records last_device_locations_update and returns true.
     */
    public static class UpdateDeviceLocations extends AsyncTask<Void,Void,Boolean> {

        Context mContext;

        public UpdateDeviceLocations(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DeviceLocationDB mDatabase = new DeviceLocationDB(mContext);
                ServerAPI mAPI = ServerAPI.getInstance();

                JSONObject response_data = mAPI.AuthenticatedRequest(mContext,"getLastLocationTime",null,true);
                // The result must exist and be non-null; otherwise the delete step is skipped and
                // the push still runs.
                if(response_data != null && response_data.has("result") && !response_data.isNull("result")){
                    mDatabase.CheckAndDelete(mContext,response_data.getJSONObject("result"));
                }
                JSONObject new_response_data = mDatabase.PushToServer();
                if(new_response_data != null) {
                    if (new_response_data.has("error")) {
                        return false;
                    } else {
                        CredentialStorage.setLastUpdateTime(mContext,"last_device_locations_update");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Pushes action log rows. After an error-free reply, last_logs_update is stamped only if the
     * local table still has rows; UpdateLogs uses the same key. The returned value is false on
     * each path.
     */
    public static class UpdateActionLogs extends AsyncTask<Void,Void,Boolean> {

        Context mContext;

        public UpdateActionLogs(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ActionLogDB mDatabase = new ActionLogDB(mContext);
                JSONObject response_data = mDatabase.PushToServer();
                if(response_data != null) {
                    if (response_data.has("error")) {
                        return false;
                    } else {
                        JSONArray local_data = mDatabase.select();
                        if(local_data.length() != 0) {
                            CredentialStorage.setLastUpdateTime(mContext, "last_logs_update");
                        }

                        if(response_data.has("result")) {
                            response_data.getJSONArray("result");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Pushes activity log rows, then deletes only the rows the server acknowledged by old_id, so
     * unacknowledged rows stay for the next push. It returns true only when the acknowledged list
     * is non-empty and the delete runs.
     */
    public static class UpdateLogs extends AsyncTask<Void,Void,Boolean> {

        Context mContext;

        public UpdateLogs(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ActivityLogDB mDatabase = new ActivityLogDB(mContext);
                JSONObject response_data = mDatabase.PushToServer();
                if(response_data != null) {
                    if (response_data.has("error")) {
                        return false;
                    } else {
                        JSONArray local_data = mDatabase.select();
                        // This check runs before the acknowledged rows are deleted below, so a
                        // table holding only just-sent rows still records the time.
                        if(local_data.length() != 0) {
                            CredentialStorage.setLastUpdateTime(mContext, "last_logs_update");
                        }

                        if(response_data.has("result")) {
                            JSONArray result = response_data.getJSONArray("result");
                            if(result != null){
                                String ids = "";
                                for(int i=0;i<result.length();i++){
                                   // ids come from the server and are placed into SQL, so only numbers are accepted
                                   ids += "," + result.getJSONObject(i).getLong("old_id");
                                }
                                // Example: a result of [{"old_id":4},{"old_id":9}] builds ",4,9".
                                // Dropping the leading comma gives "4,9" and the clause id IN
                                // (4,9). An empty result leaves ids empty, so nothing is deleted
                                // and the task returns false.
                                if(ids.length() > 0){
                                    ids = ids.substring(1,ids.length());
                                    mDatabase.delete("id IN ("+ids+")",null);
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Refreshes the local app table with UpdateAppData, then pushes it. An error-free reply stamps
     * last_deviceapps_update. Exceptions return false without being printed.
     */
    public static class UpdateApps extends AsyncTask<Void,Void,Boolean> {

        Context mContext;

        public UpdateApps(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DeviceAppsDB mDatabase = new DeviceAppsDB(mContext);
                mDatabase.UpdateAppData();
                JSONObject response_data = mDatabase.PushToServer();
                if(response_data != null) {
                    if (response_data.has("error")) {
                        return false;
                    } else {
                        CredentialStorage.setLastUpdateTime(mContext, "last_deviceapps_update");
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Fetches getGlobalSettings and stores the result object when statuscode is "200". It returns
     * true unless an exception occurs, so a non-200 reply also yields true. No update time is
     * recorded for this sync.
     */
    public static class PullGlobalSettings extends AsyncTask<Void,Void,Boolean> {

        Context context;

        public PullGlobalSettings(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ServerAPI mAPI = new ServerAPI();
                JSONObject response_data = mAPI.AuthenticatedRequest(this.context,"getGlobalSettings",null,true);
                if(response_data!= null){
                    // statuscode is compared as a string. getString throws JSONException when the
                    // key is missing, and the catch turns that into false.
                    if(response_data.getString("statuscode").equalsIgnoreCase("200") && response_data.has("result")){
                        GlobalSettingsDB mDatabase = new GlobalSettingsDB(this.context);
                        mDatabase.updateGlobalSettings(response_data.getJSONObject("result"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * Fetches getDeviceUsers and passes the result array to UserDB.updateUser. As with the other
     * pulls, only an exception yields false. last_users_update is stamped in onPostExecute, on the
     * main thread, after a true result.
     */
    public static class PullDeviceUsers extends AsyncTask<Void,Void,Boolean> {

        Context context;

        public PullDeviceUsers(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ServerAPI mAPI = new ServerAPI();
                JSONObject response_data = mAPI.AuthenticatedRequest(this.context,"getDeviceUsers",null,true);
                if(response_data != null){
                    if(response_data.getString("statuscode").equalsIgnoreCase("200") && response_data.has("result")){
                        JSONArray users_data = response_data.getJSONArray("result");
                        UserDB mDatabase = new UserDB(this.context);
                        mDatabase.updateUser(users_data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if(data){
                CredentialStorage.setLastUpdateTime(context,"last_users_update");
            }
        }
    }

    /**
     * Uploads one location fix through DeviceDB.updateLocation. last_location_update is stamped
     * only on an error-free reply. A null reply or an exception yields false without stamping.
     */
    public static class UpdateLocation extends AsyncTask<Void,Void,Boolean>{

        Location location;
        Context mContext;

        public UpdateLocation(Context context,Location location){
            this.mContext = context;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                DeviceDB mDatabase = new DeviceDB(mContext);
                JSONObject response_data = mDatabase.updateLocation(location);
                if(response_data != null) {
                    if (response_data.has("error")) {
                        return false;
                    } else {
                        CredentialStorage.setLastUpdateTime(mContext, "last_location_update");
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
        }
    }

    /**
     * A non-static inner class, so each instance holds a reference to the enclosing receiver;
     * onReceive creates it through its implicit this. It reports "success" or "failed" as strings
     * and uploads through ServerAPI.updateDeviceApps rather than DeviceAppsDB.PushToServer. There
     * is no try block, so an exception from these calls is not caught here.
     */
    public class FetchDeviceApps extends AsyncTask<String,Void,String> {
        Context context;
        public FetchDeviceApps(Context context){
            this.context = context;
        }
        @Override
        protected String doInBackground(String... params) {
            DeviceAppsDB mDatabase = new DeviceAppsDB(this.context);
            mDatabase.UpdateAppData();
            ServerAPI mAPI = ServerAPI.getInstance();
            JSONObject response_data = mAPI.updateDeviceApps(this.context);
            if(response_data != null) {
                if (response_data.has("error")) {
                    return "failed";
                } else {
                    CredentialStorage.setLastUpdateTime(context,"last_deviceapps_update");
                    return "success";
                }
            }
            return "failed";
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Pushes the stored device record, and an error-free reply records last_device_update and
     * returns true.
     */
    public static class UpdateDevice extends AsyncTask<Void,Void,Boolean>{

        Context mContext;

        public UpdateDevice(Context context){
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                DeviceDB mDatabase = new DeviceDB(mContext);
                JSONObject data = mDatabase.PushToServer();
                if(data != null) {
                    if (data.has("error")) {
                        return false;
                    } else {
                        CredentialStorage.setLastUpdateTime(mContext, "last_device_update");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread. After a successful push, it clears token_updated in the default
         * shared preferences and writes update_now "false" to the first DeviceDB row, matched by
         * its id. commit() writes the preference synchronously before the database update.
         */
        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if(data){

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor spe = sp.edit();
                spe.putBoolean("token_updated",false);
                spe.commit();

                DeviceDB db = new DeviceDB(mContext);
                ContentValues cValues = new ContentValues();
                cValues.put("update_now","false");
                try {
                    // An empty device table makes getJSONObject(0) throw JSONException, which is
                    // printed and skips the update.
                    db.UpdateRecord(db.select().getJSONObject(0).getString("id"),cValues);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches getDeviceTasks and hands the result array to TaskDB.updateTasks. Only an exception
     * yields false, and a true result stamps last_task_update in onPostExecute.
     */
    public static class PullTask extends AsyncTask<Void,Void,Boolean> {

        Context context;

        public PullTask(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ServerAPI mAPI = new ServerAPI();
                JSONObject data = mAPI.AuthenticatedRequest(context,"getDeviceTasks",null,true);
                if(data != null){
                    if(data.getString("statuscode").equalsIgnoreCase("200") && data.has("result")){
                        JSONArray task_data = data.getJSONArray("result");
                        TaskDB mDatabase = new TaskDB(context);
                        mDatabase.updateTasks(task_data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if(data){
                CredentialStorage.setLastUpdateTime(context,"last_task_update");
            }
        }
    }

    /**
     * Fetches policy/pull and hands the result object to DeviceHelper.updatePolicies. A non-200
     * reply still yields true, while an exception yields false.
     */
    public static class PullPolicy extends AsyncTask<Void,Void,Boolean> {

        Context context;

        public PullPolicy(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ServerAPI mAPI = new ServerAPI();
                JSONObject data = mAPI.AuthenticatedRequest(this.context,"policy/pull",null,true);
                if(data != null){
                    if(data.getString("statuscode").equalsIgnoreCase("200") && data.has("result")){
                        DeviceHelper.updatePolicies(this.context,data.getJSONObject("result"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if(data){
                CredentialStorage.setLastUpdateTime(context,"last_policy_update");
            }
            // Enforcement runs whether or not the pull succeeded, so the policies already stored
            // are applied again even when the server is unreachable.
            EnforcePolicy(this.context);
        }
    }

    /**
     * Returns true only when the reply has statuscode "200" and a result array, which is stored
     * through PermissionDB.updatePermissions. A null reply, a non-200 reply or an exception yields
     * false.
     */
    public static class PullPermissions extends AsyncTask<Void,Void,Boolean> {

        Context context;

        public PullPermissions(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ServerAPI mAPI = new ServerAPI();
                JSONObject data = mAPI.AuthenticatedRequest(this.context,"permission/pull",null,true);
                if(data != null){
                    if(data.getString("statuscode").equalsIgnoreCase("200") && data.has("result")){
                            PermissionDB mDatabase = new PermissionDB(this.context);
                        mDatabase.updatePermissions(data.getJSONArray("result"));
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            // Permissions are enforced only after a successful store, and this happens on the main
            // thread.
            if(data){
                DeviceHelper.EnforcePermissions(context);
            }
        }
    }
}
