package in.renroza.kardamom.services;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.FileLogDB;
import in.renroza.kardamom.database.GeoTrackPolicyDB;
import in.renroza.kardamom.database.PermissionDB;
import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AlarmHelper;
import in.renroza.kardamom.helpers.AppUpdateHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.FileHelper;
import in.renroza.kardamom.helpers.LocationHelper;
import in.renroza.kardamom.helpers.LockHelper;
import in.renroza.kardamom.helpers.OfflineSyncHelper;
import in.renroza.kardamom.listeners.IntentReceiver;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.register.EnrollDeviceRequest;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the periodic sync and enforcement checks. The registration status read from DeviceDB
 * decides whether the enrolled checks run or an enrollment request is made.
 */
public class AlarmFunctions {

    Context context;
    /**
     * Kept if the DeviceDB read fails, which sends the pass down the enrollment path. devicechecks
     * overwrites it with the server status.
     */
    String registration="not_registered";

    public void alarmStuff(final Context context)
    {

        try {

            this.context=context;

            DeviceDB db=new DeviceDB(context);

            try
            {

                // If this read throws, registration keeps its last value. On a fresh instance that
                // is "not_registered", which triggers MakeEnrollRequest below.
                registration=db.select().getJSONObject(0).getString("status");

            } catch (Exception e) {

                e.printStackTrace();

            }

            // Throws when DeviceDB has no row, and the outer catch then skips both the enrolled
            // checks and enrollment.
            checknewSim(db.select().getJSONObject(0).getString("registered_imei"));


            // The Check* calls run in this order and declare Exception. Only PolicyCheck is
            // wrapped, so any other throw ends the pass and skips every later check.
            if (registration.equalsIgnoreCase("enrolled"))
            {


               CheckAppUpdate(context);



               CheckFileDelete(context);


               // Runs before CheckDeviceSync. Both use the "last_device_update" timestamp, so the
               // offline limit is measured against its value from before this pass's device sync.
               CheckMaxOfflineDays(context);



               CheckLocationSync(context);



               CheckDeviceSync(context);



               CheckLogsSync(context);



               CheckPolicySync(context);


               CheckGeoTrackSync(context);


                  try
                  {

                      DeviceHelper.PolicyCheck(context);

                  }
                  catch (Exception e)
                  {

                      e.printStackTrace();

                  }


               CheckDeviceAppsSync(context);


               CheckOfflineDataSync(context);


            }

            // Compared after the enrolled block. A status other than "enrolled" or
            // "not_registered" does neither.
            if (registration.equalsIgnoreCase("not_registered"))
            {

                MakeEnrollRequest(context);

            }



        } catch (Exception e) {

            e.printStackTrace();

        }


    }


    /** CHECK OFFLINE DATA UPDATE CHECK */

    public static void CheckOfflineDataSync(Context context) {

        if (!OfflineSyncHelper.FolderCheck(context)) {
            OfflineSyncHelper.FolderCreate(context);
        }

        OfflineSyncHelper.OfflineDataSync(context);

        try {
            OfflineSyncHelper.OfflineAppInstall(context);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }



    /**
     * Only acts when the primary external storage is removable and mounted. For each file-log row
     * older than 43800 minutes, roughly 30.4 days at 1440 per day, it deletes the row's file from
     * the app's external Downloads folder.
     */
    private void CheckFileDelete(Context context)
    {

        try
        {

            FileLogDB fileLogDB=new FileLogDB(context);

            JSONArray jsonArray=fileLogDB.select();


            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            Boolean isSDSupportedDevice = Environment.isExternalStorageRemovable();

            if(isSDSupportedDevice && isSDPresent)
            {

                for (int i=0;i<jsonArray.length();i++)
                {

                    try
                    {

                        JSONObject jsonObject=jsonArray.getJSONObject(i);

                        if (fileTimeCheck(jsonObject.getString("downloaded_at"),43800))
                        {

                            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator + jsonObject.getString("file_name"));

                            if(file.exists())
                            {

                                // Attempt to delete it
                                file.delete();

                                // The log row is dropped only when the file existed. Otherwise
                                // the row stays and is checked again on the next pass.
                                fileLogDB.delete(jsonObject.getInt("id"));

                            }

                        }

                    }
                    catch (JSONException e)
                    {

                        e.printStackTrace();

                    }

                }

            }

        }
        catch (Exception e)
        {

            e.printStackTrace();

        }

    }


    /**
     * Returns true when "time" is more than "minutes" old. Any parse failure, or a value without a
     * space, returns false, so a malformed row is never treated as expired.
     */
    private boolean fileTimeCheck(String time, int minutes)
    {

        boolean checkResult = false;

        try
        {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);

            simpleDateFormat.setTimeZone(new SimpleTimeZone(2, "UTC"));

            // Turns "<date> <time>" into "<date>T<time>.000Z" to match MainActivity.DATE_FORMAT.
            // With no space, indexOf gives -1 and substring throws, which the catch turns into
            // false.
            String dateInString = time.substring(0, time.indexOf(" ")) + "T" + time.substring(time.indexOf(" ") + 1, time.length()) + ".000Z";

            Date lastSavedDate;

            if (null == dateInString) {

                return false;

            } else {

                lastSavedDate = simpleDateFormat.parse(dateInString);
                // Elapsed whole minutes. For example, 90 000 ms gives 1, so a threshold of 1 is
                // not yet exceeded.
                long difference = (new Date().getTime() - lastSavedDate.getTime()) / (60 * 1000);

                if (difference > minutes)
                    checkResult = true;

            }

        }
        catch (Exception e)
        {

            e.printStackTrace();

            checkResult = false;

        }

        return checkResult;

    }


    /**
     * Compares each slot's current ICCID with the one stored under "sim1id"/"sim2id" and reports
     * changes through LockHelper.sendsms. When a slot that had a stored ICCID is now empty, the
     * server is told via UpdateMobileNumber.
     */
    private void checknewSim(String imei)
    {

        String imei2="";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // imei2 stays "" (or null, from getImei) when no second IMEI can be read. An empty or
        // null imei2 skips all SIM2 checks further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {


                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {

                    imei2= telephonyManager.getImei(1);

                }
                else
                {

                    imei2=telephonyManager.getDeviceId(1);

                }


        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {

            try
            {
                // Below M there is no public getDeviceId(int), so it is called reflectively. Any
                // failure leaves imei2 empty.
                final Method method = telephonyManager.getClass().getMethod("getDeviceId", int.class);
                imei2=  (String) method.invoke(telephonyManager, 1);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                imei2="";
            }

        }






        String iccid1;
        String iccid2;
        int subscription1 = 0, subscription2 = 0;
        List<SubscriptionInfo> subInfoList=null;


        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {

            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);



            subInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            iccid1="";
            iccid2="";

            if (subInfoList != null && subInfoList.size() > 0)

            {

                for (int i = 0; i < subInfoList.size(); i++) {

                    // Only slots 0 and 1 are mapped. Subscriptions in other slots are ignored, and
                    // their subscription ids stay 0.
                    if (subInfoList.get(i).getSimSlotIndex() == 0) {

                        iccid1 = subInfoList.get(i).getIccId();

                        subscription1 = subInfoList.get(i).getSubscriptionId();

                    } else if (subInfoList.get(i).getSimSlotIndex() == 1) {

                        iccid2 = subInfoList.get(i).getIccId();

                        subscription2 = subInfoList.get(i).getSubscriptionId();

                    }

                }

            }

        }
        else
        {

            iccid1="";
            iccid2="";

        }





            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);



        if (subInfoList!=null)
        {


            if (subInfoList.size()>0)
            {



                //START SIM1 CHECKS

                if (sharedPref.getString("sim1id", "null").equalsIgnoreCase("null"))
                {

                    if (null!=iccid1 && !iccid1.equalsIgnoreCase(""))
                    {

                        LockHelper.sendsms(context, iccid1, "null", subscription1, subscription2);

                    }

                }
                else
                {


                    if (!sharedPref.getString("sim1id", "null").equalsIgnoreCase(iccid1))
                    {


                        if (null!=iccid1 && !iccid1.equalsIgnoreCase(""))
                        {

                            LockHelper.sendsms(context, iccid1, "null", subscription1, subscription2);

                        }
                        else
                        {


                            // The slot had a recorded ICCID but is now empty. Once the server takes
                            // the update, onPostExecute resets the stored id to "null".
                            UpdateMobileNumber updateMobileNumber=new UpdateMobileNumber(" ", imei, sharedPref.getString("serverurl", "null"),"1");

                            updateMobileNumber.execute();

                        }

                    }

                }

                //END SIM1 CHECKS

            }



            if (imei2 != null && !imei2.equalsIgnoreCase(""))
            {



                //START SIM2 CHECKS

                if (sharedPref.getString("sim2id", "null").equalsIgnoreCase("null"))
                {

                    if (null!=iccid2 && !iccid2.equalsIgnoreCase(""))
                    {

                        LockHelper.sendsms(context, "null", iccid2, subscription1, subscription2);

                    }

                }
                else
                {


                    if (!sharedPref.getString("sim2id", "null").equalsIgnoreCase(iccid2))
                    {


                        if (null!=iccid2 && !iccid2.equalsIgnoreCase(""))
                        {

                            LockHelper.sendsms(context, "null", iccid2, subscription1, subscription2);

                        }
                        else
                        {


                            UpdateMobileNumber updateMobileNumber=new UpdateMobileNumber(" ", imei, sharedPref.getString("serverurl", "null"),"2");

                            updateMobileNumber.execute();

                        }

                    }

                }

                //END SIM2 CHECKS

            }


        }


    }


    private void sendActivityLog(String iccid)
    {

        ActivityLogDB activityLogDB = new ActivityLogDB(context);

        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

        String currentDate=dateFormat.format(new Date());

        activityLogDB.setActivityLog(ActivityLogDB.SIM_CHANGED, currentDate,iccid+" removed", ActivityLogDB.SUCCESS, currentDate);

    }

    /**
     * Sends a mobile-number update for slot "1" or "2". Returns "success", "no_internet" (null
     * reply with no connection) or "failed".
     */
    public class UpdateMobileNumber extends AsyncTask<String, Void, String> {

        String mobile = "";
        String imei = "";
        String url = "";
        String number = "";

        public UpdateMobileNumber(String mobile, String imei, String url, String number) {

            this.mobile = mobile;
            this.imei = imei;
            this.url = url;
            this.number = number;

        }

        @Override
        protected String doInBackground(String... params) {
            try {

                ServerAPI api = ServerAPI.getInstance();
                JSONObject jsonObject = api.updateMobile(mobile, imei, url,number);
                if (jsonObject != null && jsonObject.has("success")) {

                    return "success";

                }

                if (jsonObject == null && !ServerAPI.hasConnection) {

                    return "no_internet";

                } else {

                    return "failed";

                }

            } catch (Exception e) {

                e.printStackTrace();
                return "failed";

            }
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);


                // The stored SIM id is cleared only once the server took the update, so a failed
                // one is sent again on the next pass. Any number other than "1" is treated as slot 2.
                if (!data.equalsIgnoreCase("success"))
                    return;
                if (number.equalsIgnoreCase("1"))
                {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("sim1id", "null");
                    editor.commit();

                }
                else
                {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("sim2id", "null");
                    editor.commit();

                }


        }


    }


    /**
     * Pulls the device record from the server and stores status, lost_status and lock_status.
     * Unenrollment is broadcast. A lost_status change away from "true" restores the default
     * data-sync interval.
     */
    private void devicechecks(Context context)
    {

        DeviceDB db=new DeviceDB(context);

        try
        {

            String lastStatus="";

            try
            {
                lastStatus=db.select().getJSONObject(0).getString("lost_status");
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            JSONObject jsonObject=db.PullFromServer();

            // An "error" reply leaves the local record unchanged. registration is still refreshed
            // from the local row below.
            if (jsonObject != null && jsonObject.has("error"))
            {


            }
            else
            {

                if (jsonObject != null && jsonObject.has("result"))
                {

                    registration=jsonObject.getJSONObject("result").getString("status");

                    if (registration.equalsIgnoreCase("unenrolled"))
                    {


                            Intent intent1 = new Intent();
                            intent1.setAction("in.renroza.kardamom.UNENROLL");
                            intent1.setPackage("in.renroza.kardamom");
                            context.sendBroadcast(intent1);


                    }

                    ContentValues values = new ContentValues();
                    values.put("status", registration);


                    if (jsonObject.getJSONObject("result").has("lost_status"))
                    {

                         values.put("lost_status",jsonObject.getJSONObject("result").getString("lost_status"));

                    }


                    if (jsonObject.getJSONObject("result").has("lock_status"))
                    {



                        values.put("lock_status",jsonObject.getJSONObject("result").getString("lock_status"));

                    }



                    // Only the first DeviceDB row is updated. The code assumes a single device
                    // record.
                    db.UpdateRecord(db.select().getJSONObject(0).getString("id"), values);


                }


            }


            registration=db.select().getJSONObject(0).getString("status");


            try
            {

                // Throws when the pull returned null or no "result". The catch then skips the
                // interval reset, and lastStatus stays "" if it could not be read earlier.
                String newStatus=jsonObject.getJSONObject("result").getString("lost_status");

                if (!newStatus.equalsIgnoreCase(lastStatus))
                {

                        // Only leaving lost mode ("true" to anything else) resets the alarm.
                        // Entering lost mode changes nothing here.
                        if (lastStatus.equals("true"))
                        {

                            AlarmHelper.setDefaultInterval();
                            AlarmHelper.startDataSyncAlarm(context);

                        }


                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }


        }
        catch (Exception e)
        {

            e.printStackTrace();

        }



    }



    private void sendNotification(String message, Context context)
    {


        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // Messages under 15 characters fit as plain content text. Longer ones use BigTextStyle so
        // the text can expand.
        if (message.length()<15)
        {

            mBuilder.setSmallIcon(R.drawable.kardamom_vector_logo)
                    .setContentTitle("EMI Reminder")
                    .setContentText(message)
                    .addAction(R.drawable.ic_touch_app_black_24dp, "Pay Now", null)
                    .setAutoCancel(true)
                    .setSound(sound);

            mBuilder.setColor(context.getResources().getColor(R.color.blue_btn_bg_color));

        }
        else
        {

            mBuilder.setSmallIcon(R.drawable.kardamom_vector_logo)
                    .setContentTitle("EMI Reminder")
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(message))
                    .addAction(R.drawable.ic_touch_app_black_24dp, "Pay Now", null)
                    .setAutoCancel(true)
                    .setSound(sound);
            mBuilder.setColor(context.getResources().getColor(R.color.blue_btn_bg_color));

        }

        // Set after the branches, so this color replaces the resource color set in either branch.
        mBuilder.setColor(Color.parseColor("#162B58"));

        NotificationManager mNotifyMgr =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id, so each new reminder replaces the previous one instead of stacking.
        mNotifyMgr.notify(IMAGE_NOTIFICATION, mBuilder.build());


    }


    private static final int IMAGE_NOTIFICATION = 716;





    private void UpdateDeviceApps(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("in.renroza.kardamom.DEVICE_APP_UPDATE");
        intent.setPackage("in.renroza.kardamom");
        context.sendBroadcast(intent);
    }


    private void UpdateLogs(Context context)
    {

        IntentReceiver.UpdateLogs updateLogs=new IntentReceiver.UpdateLogs(context);
        updateLogs.execute();

    }


    private void UpdateDeviceData(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("in.renroza.kardamom.DEVICE_UPDATE");
        intent.setPackage("in.renroza.kardamom");
        context.sendBroadcast(intent);
    }


    /**
     * Requests a fine location for up to 60 000 ms, then enrolls. On timeout, or if starting the
     * fetch throws, it enrolls with a null location, so enrollment never waits on location.
     */
    private void MakeEnrollRequest(final Context context)
    {

        EnrollDeviceRequest.EnrollResponse enrollResponse=new EnrollDeviceRequest.EnrollResponse() {
            @Override
            public void onResponse(String status) {

                if (status.equalsIgnoreCase("enrolled"))
                {

                    UpdateDeviceData(context);

                }

            }
        };

        try
        {

            final LocationHelper helper = new LocationHelper(context);

            helper.fetchLocation(60000L, LocationHelper.Accuracy.FINE, new LocationHelper.LocationResponse() {
                @Override
                public void onLocationAquired(Location location) {

                    // Stops updates before sending, so one fetch leads to one enrollment request.
                    helper.stopFetch();

                    new EnrollDeviceRequest(context, location, "", "", enrollResponse).execute();

                }

                @Override
                public void onTimeout() {

                    super.onTimeout();

                    new EnrollDeviceRequest(context, null, "", "", enrollResponse).execute();

                }
            });

        }
        catch (Exception e)
        {

            e.printStackTrace();


            new EnrollDeviceRequest(context, null, "", "", enrollResponse).execute();

        }

    }


    /**
     * Pulls policies and applies the "result" only on statuscode "200".
     */
    private void UpdatePolicy(Context context)
    {

        try
        {

            ServerAPI apiInterface = new ServerAPI();

            JSONObject jsonObject = apiInterface.AuthenticatedRequest(context, "policy/pull",null, true);

			if (jsonObject!=null && jsonObject.getString("statuscode").equalsIgnoreCase("200"))
				if (jsonObject.has("result"))
					DeviceHelper.updatePolicies(context,jsonObject.getJSONObject("result"));

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Written even when the pull failed or threw. A failed pull therefore still waits a full
        // policy_frequency before retrying.
        CredentialStorage.setLastUpdateTime(context, "last_policy_update");

    }


    public void UpdateLocation(Context context)
    {

        Intent i = new Intent();
        i.setAction("in.renroza.kardamom.LOCATION_UPDATE");
        i.setPackage("in.renroza.kardamom");
        context.sendBroadcast(i);


    }


    public void UpdateDeviceLocations(Context context)
    {


        IntentReceiver.UpdateDeviceLocations updateDeviceLocations=new IntentReceiver.UpdateDeviceLocations(context);

        updateDeviceLocations.execute();


    }


    /**
     * Decides whether a sync is due. "time" is the CredentialStorage key of the last run, and
     * "frequencyName" is the SyncPolicyDB column holding the interval in minutes (max_offline_days
     * in days). -1 disables the check.
     */
    public boolean CheckLastUpdate( Context context, String time,String frequencyName) throws Exception
    {

        try
        {


            boolean checkResult = false;

            String currentDateandTime = "";


            SyncPolicyDB db= new SyncPolicyDB(context);



            // With no sync policy row, policies are pulled first. If the table is still empty, the
            // read below throws and the outer catch decides.
            if (db.select().length()==0)
            {

                UpdatePolicy(context);

            }

            Integer timeFrequency=db.select().getJSONObject(0).getInt(frequencyName);

            if (timeFrequency.intValue() == -1)
            {

                return false;

            }

            // max_offline_days is a number of days; the comparison below is in minutes.
            if (frequencyName.equalsIgnoreCase("max_offline_days"))
                timeFrequency = timeFrequency * 24 * 60;


            currentDateandTime=CredentialStorage.getLastUpdateTime(context, time);;

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);

                simpleDateFormat.setTimeZone(new SimpleTimeZone(2, "UTC"));

                Date lastSavedDate;

                // No timestamp, or the value "false", counts as never synced, so the sync is due
                // at once.
                if (null == currentDateandTime) {

                    //means that date is not captured yet, So sync for the first time
                    return true;

                } else if (currentDateandTime.length() > 0 && currentDateandTime.equalsIgnoreCase("false")) {

                    return true;

                } else {

                    lastSavedDate = simpleDateFormat.parse(currentDateandTime);
                    // Minutes since the last run. For example, with a frequency of 60, a run 61
                    // minutes ago is due and one 60 minutes ago is not.
                    long difference = (new Date().getTime() - lastSavedDate.getTime()) / (60 * 1000);

                    if (difference > timeFrequency.intValue())
                        checkResult = true;

                }

            } catch (Exception e) {

                e.printStackTrace();

                // On errors every sync defaults to due except max_offline_days. That way a read or
                // parse failure never triggers the offline lock.
                checkResult = !frequencyName.equalsIgnoreCase("max_offline_days");
            }

            return checkResult;
        }
        catch (Exception e)
        {

            Log.e("CheckLastUpdate",e.toString());

            if (frequencyName.equalsIgnoreCase("max_offline_days"))
                return false;
            else
                return true;

        }

    }


    public void CheckDeviceSync(Context context) throws Exception
    {

        DeviceDB db=new DeviceDB(context);

        // Throws when DeviceDB is empty, which stops this check and, through alarmStuff, every
        // check after it.
        JSONObject jsonObject=db.select().getJSONObject(0);


        if (CheckLastUpdate(context, "last_device_update","device_frequency"))
        {

            devicechecks(context);
            UpdateDeviceData(context);


        }
        else
        {

            if (jsonObject!=null)
            {

                // An "update_now" flag of "true" forces a device data broadcast between scheduled
                // syncs.
                if (jsonObject.has("update_now"))
                {

                    if (jsonObject.getString("update_now").equalsIgnoreCase("true"))
                    {

                        UpdateDeviceData(context);

                    }

                }

            }

        }

    }


    public void CheckAppUpdate(Context context) throws Exception
    {

        if (CheckLastUpdate(context, "last_apk_update","kardamom_apk_frequency"))
        {

            AppUpdateHelper.UpdateKardamomApp updateKardamomApp=new AppUpdateHelper.UpdateKardamomApp(context, null);

            updateKardamomApp.execute();

        }

    }


    public void CheckLogsSync(Context context) throws Exception
    {


        if (CheckLastUpdate(context, "last_logs_update","activity_frequency"))
        {

            UpdateLogs(context);

        }


    }


    public void CheckDeviceAppsSync(Context context) throws Exception
    {

        if (CheckLastUpdate(context, "last_deviceapps_update","deviceapps_frequency"))
        {

            UpdateDeviceApps(context);

        }

    }


    public void CheckLocationSync(Context context) throws Exception
    {

        // When UPDATE_LOCATION is set, the interval check is bypassed and a location update is
        // sent every pass.
        if (AlarmHelper.UPDATE_LOCATION)
        {

            UpdateLocation(context);

        }
        else
        {

            if (CheckLastUpdate(context, "last_location_update","location_frequency"))
            {

                UpdateLocation(context);

            }

        }

    }


    public void CheckPolicySync(Context context) throws Exception
    {

        // Files of "required" apps are checked and deleted before the new policies are pulled. The
        // broadcasts and permission download follow, so they act on the freshly pulled policies.
        if (CheckLastUpdate(context, "last_policy_update","policy_frequency"))
        {

            AppPolicyDB db=new AppPolicyDB(context);

            JSONArray jsonArray=db.select("type = ?", new String[]{"required"},null,null,null);

            FileHelper.checkAppFilesandDelete(context,jsonArray);

            UpdatePolicy(context);

            Intent intent=new Intent();
            intent.setAction("in.renroza.kardamom.UPDATE_DEVICE_USERS");
            intent.setPackage("in.renroza.kardamom");
            context.sendBroadcast(intent);

            PermissionDB permissionDB = new PermissionDB(context);

            permissionDB.downloadPermissions(context);

            Intent settingsIntent = new Intent();
            settingsIntent.setAction("in.renroza.kardamom.GLOBAL_SETTINGS_UPDATE");
            settingsIntent.setPackage("in.renroza.kardamom");
            context.sendBroadcast(settingsIntent);

        }


    }


    /**
     * Acts only when the first geo-track row has enabled "true". It shares location_frequency with
     * CheckLocationSync but keeps its own timestamp key, so each runs on its own schedule.
     */
    public void CheckGeoTrackSync(Context context) throws Exception
    {

        GeoTrackPolicyDB geoTrackPolicyDB=new GeoTrackPolicyDB(context);

        JSONArray jsonArray=geoTrackPolicyDB.select();

        if (jsonArray.length()==0)
            return;

        JSONObject jsonObject=jsonArray.getJSONObject(0);

        if (jsonObject.has("enabled"))
        {

            if (jsonObject.getString("enabled").equalsIgnoreCase("true"))
            {

                AdminHelper.getInstance(context).EnableLocation(context);


                if (AlarmHelper.UPDATE_LOCATION)
                {

                    UpdateDeviceLocations(context);

                }
                else
                {

                    if (CheckLastUpdate(context, "last_device_locations_update","location_frequency"))
                    {

                        UpdateDeviceLocations(context);

                    }

                }



            }

        }


    }


    public void CheckMaxOfflineDays(Context context) throws Exception
    {

        // When the time since "last_device_update" exceeds max_offline_days, the device is locked
        // with reason "offline". The value is a number of days.
        if (CheckLastUpdate(context, "last_device_update","max_offline_days"))
        {


            LockHelper.LockDevice(context, "offline");

        }

    }


}
