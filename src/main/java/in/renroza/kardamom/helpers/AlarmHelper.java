package in.renroza.kardamom.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.listeners.DataSyncAlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets the repeating alarm that reaches DataSyncAlarmReceiver, which runs AlarmFunctions. Each
 * sync in AlarmFunctions keeps its own interval from the sync policy, so the alarm repeats at the
 * shortest of them: that way no sync waits longer than its interval.
 */
public class AlarmHelper {

    /** When set, AlarmFunctions sends the location on every pass instead of on its interval. */
    public static boolean UPDATE_LOCATION = false;

    /** Minutes between passes when the sync policy gives none. */
    public static final int DEFAULT_INTERVAL = 15;

    private static final int REQUEST_CODE = 1002;

    /** The sync policy columns that hold a sync interval (max_offline_days is a limit, not a sync). */
    private static final String[] FREQUENCIES = {"policy_frequency", "device_frequency", "deviceapps_frequency",
            "activity_frequency", "location_frequency", "kardamom_apk_frequency"};

    static int interval = DEFAULT_INTERVAL;

    public static void setDefaultInterval() {
        interval = DEFAULT_INTERVAL;
        UPDATE_LOCATION = false;
    }

    /**
     * (Re)sets the repeating alarm, replacing an earlier one, with the shortest interval of the
     * stored sync policy (-1 turns a sync off and is skipped), or the default when there is none.
     */
    public static void startDataSyncAlarm(Context context) {

        int minutes = -1;
        try {
            JSONArray rows = new SyncPolicyDB(context).select();
            if (rows != null && rows.length() > 0) {
                JSONObject policy = rows.getJSONObject(0);
                for (String key : FREQUENCIES) {
                    int value = policy.optInt(key, -1);
                    if (value > 0 && (minutes == -1 || value < minutes))
                        minutes = value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (minutes > 0)
            interval = minutes;
        else
            setDefaultInterval();

        long intervalMillis = interval * 60L * 1000L;

        Intent intent = new Intent(context, DataSyncAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, intervalMillis, pendingIntent);

        Log.i("AlarmHelper", "data sync alarm every " + interval + " minutes");
    }
}
