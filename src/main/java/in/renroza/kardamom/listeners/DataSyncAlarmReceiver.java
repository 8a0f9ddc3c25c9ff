/*
 * On each sync alarm, may self-grant permissions, then decides whether to start an app update
 * task, and always starts PerformAlarmTask last. The update decision compares the minutes since
 * the stored last update time with kardamom_apk_frequency from the first sync policy row. A
 * missing policy row, a missing stored time or any failure along the way all lead to an update.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AppUpdateHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.samsung_kde.CredentialStorage;
import in.renroza.kardamom.services.PerformAlarmTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class DataSyncAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("DataSyncAlarmReceiver  ", "called");
        // Permissions are self-granted only when the device type is not "samsung" (in any letter
        // case) and CheckHasPermissions returns true; otherwise the empty branch does nothing.
        if(AdminHelper.GetDeviceType(context).equalsIgnoreCase("samsung") || AdminHelper.GetDeviceType(context).equalsIgnoreCase("samsung") || !PermissionHelper.CheckHasPermissions(context)) {}
        else {
            PermissionHelper.SelfGrantPermissions(context, context.getPackageName());
        }
        // Update errors are caught here so that the alarm task below still runs.
        try {
            CheckAppUpdate(context);
        }catch (Exception e){
            e.printStackTrace();
        }
        new PerformAlarmTask(context).execute();

    }

    private void CheckAppUpdate(Context context) throws Exception{
        try{
            SyncPolicyDB syncPolicyDB = new SyncPolicyDB(context);
            JSONArray syncPolicies = syncPolicyDB.select();
            // With no sync policy stored yet, there is no frequency to compare against, so the
            // update runs unconditionally.
            if(syncPolicies.length() == 0){
                new AppUpdateHelper.UpdateKardamomApp(context, null).execute();
                return;
            }
            Integer apk_update_frequency = syncPolicies.getJSONObject(0).getInt("kardamom_apk_frequency");
            String last_AppUpdate_time = CredentialStorage.getLastUpdateTime(context, "last_apk_update");

            if (last_AppUpdate_time != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                Date lastCheckedDATE = simpleDateFormat.parse(last_AppUpdate_time);
                // Example: last update at 10:00 and now 11:30 gives 90 minutes. With a frequency
                // of 60, 90 > 60 and the update starts; exactly 60 minutes would not start it.
                Long diffInMin = (new Date().getTime() - lastCheckedDATE.getTime()) / (60 * 1000); // convert milisecond to minutes
                if(diffInMin > apk_update_frequency)
                    new AppUpdateHelper.UpdateKardamomApp(context, null).execute();
            }
            else
                new AppUpdateHelper.UpdateKardamomApp(context,null).execute();
        }catch(Exception e){
            new AppUpdateHelper.UpdateKardamomApp(context, null).execute();
            e.printStackTrace();
        }
    }

}
