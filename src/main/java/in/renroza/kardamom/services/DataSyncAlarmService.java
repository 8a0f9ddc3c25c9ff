/*
 * Handles background-sync intents on the IntentService worker thread. Each intent first
 * self-grants permissions when the device type is not samsung and the permission check passes. It
 * then decides from the stored sync policy whether to start an app update, and finally launches
 * PerformAlarmTask. The update runs when there is no policy row, no recorded update time, or any
 * error, and otherwise when more minutes have passed than the policy's "kardamom_apk_frequency".
 * When the task is removed, onTaskRemoved sets a one-shot alarm that sends the same action back to
 * this service.
 */
package in.renroza.kardamom.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AppUpdateHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class DataSyncAlarmService extends IntentService {

    private static final String TAG = DataSyncAlarmService.class.getSimpleName();

    /**
     * onHandleIntent ignores any intent whose action does not match this string, compared without
     * regard to case.
     */
    public static final String ACTION_BACKGROUNDSYNC = "in.renroza.kardamom.ACTION_BACKGROUNDSYNC";

    /**
     * @param name Used to name the worker thread, important only for debugging.
     */
    public DataSyncAlarmService(String name) {
        super(name);
    }

    /**
     * The system builds the service through this no-argument constructor. Intent redelivery makes
     * the system send the last intent again if the process dies before onHandleIntent returns.
     */
    public DataSyncAlarmService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The super call queues the intent for the worker thread. Returning START_STICKY replaces
        // its result, so a service restarted after being killed can receive a null intent, which
        // the null check in onHandleIntent skips.
        super.onStartCommand(intent, flags, startId);
        // To restart service in case of the crash
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_BACKGROUNDSYNC.equalsIgnoreCase(intent.getAction())) {

            Context context = getApplicationContext();

            Log.e("DataSyncAlarmService  ", "called");

            // Self-granting runs only when the device type is not samsung and
            // PermissionHelper.CheckHasPermissions returns true.
            if(!AdminHelper.GetDeviceType(context).equalsIgnoreCase("samsung") &&
                    !AdminHelper.GetDeviceType(context).equalsIgnoreCase("samsung")&&PermissionHelper.CheckHasPermissions(context)){
                PermissionHelper.SelfGrantPermissions(context, context.getPackageName());

            }

           // A failure in the update check is only logged, so the alarm task below still starts.
           try {
                CheckAppUpdate(context);
           }catch(Exception e){
                e.printStackTrace();
           }
            // The task runs asynchronously, so onHandleIntent returns without waiting for it.
            new PerformAlarmTask(context).execute();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("DataSyncAlarmService3", "TASK REMOVED");
        // Request code 1001 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent service = PendingIntent.getService(
                getApplicationContext(),
                1001,
                new Intent(getApplicationContext(), DataSyncAlarmService.class).setAction(ACTION_BACKGROUNDSYNC),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The trigger is an absolute time since boot, and 1000 ms is already past on a running
        // device, so the alarm fires as soon as possible.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, service);
        Log.e("DataSyncAlarmService3", "called");
    }

    /**
     * Reads the first sync-policy row and compares whole minutes since the stored
     * "last_apk_update" time with that row's frequency. For example, with a frequency of 60 and a
     * last update 90 minutes ago, the difference is 5,400,000 ms, which gives 90 minutes, and 90 >
     * 60 starts the update. At exactly 60 minutes nothing starts, because the comparison is
     * strict.
     */
    private void CheckAppUpdate(Context context)throws Exception{
        Integer kardamomUpdatePolicy = null;

        try {
            SyncPolicyDB syncPolicyDB = new SyncPolicyDB(context);
            JSONArray syncPolicyArray = syncPolicyDB.select();
            if(syncPolicyArray.length() == 0){
                new AppUpdateHelper.UpdateKardamomApp(context,null).execute();
                return;
            }
            // Only the first row is used. A missing key throws here, and the catch below then
            // starts the update.
            kardamomUpdatePolicy = syncPolicyArray.getJSONObject(0).getInt("kardamom_apk_frequency");

            String str_lastDownloaded_time = CredentialStorage.getLastUpdateTime(context,"last_apk_update");

            if(str_lastDownloaded_time != null) {
                // The stored time must match MainActivity.DATE_FORMAT. A parse failure also falls
                // through to the catch, which starts the update.
                SimpleDateFormat format = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                Date lastDownloaded_time = format.parse(str_lastDownloaded_time);

                Date current_Time = new Date();
                long diff = current_Time.getTime() - lastDownloaded_time.getTime();
                // Integer division truncates, so 119,999 ms counts as 1 minute.
                long diffMinutes = diff / (60 * 1000);
                if (diffMinutes > kardamomUpdatePolicy) {
                    new AppUpdateHelper.UpdateKardamomApp(context,null).execute();
                }
            }else{
                new AppUpdateHelper.UpdateKardamomApp(context,null).execute();
            }
        }catch (Exception e){
            new AppUpdateHelper.UpdateKardamomApp(context,null).execute();
            e.printStackTrace();
        }
    }
}
