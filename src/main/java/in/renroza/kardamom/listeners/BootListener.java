/*
 * Handles two kinds of broadcast. The app's own restart action reopens the splash screen. Every
 * other action starts the alarm foreground service, runs the device lock check, binds to that
 * service through MainActivity's shared connection and schedules the data sync alarm.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import in.renroza.kardamom.helpers.AlarmHelper;
import in.renroza.kardamom.helpers.LockHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.pages.SplashScreen;
import in.renroza.kardamom.services.AlarmServiceForeground;

public class BootListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equalsIgnoreCase("in.renroza.kardamom.RESTART_APP"))
        {
            Intent appIntent = new Intent(context, SplashScreen.class);
            // A receiver's context has no activity task, so NEW_TASK is required to start an
            // activity from here. CLEAR_TOP finishes any activities stacked above an existing
            // splash instance.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(appIntent);
        } else {
            Log.i("Kardamom_boot", "Kardamom_boot");
            Intent serviceIntent = new Intent(context.getApplicationContext(), AlarmServiceForeground.class);
            // From API 26, a service started from the background has to be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.getApplicationContext().startService(serviceIntent);
            }
            LockHelper.CheckDeviceLock(context);
            // The binding goes through the application context because a receiver's own context
            // cannot bind to services.
            context.getApplicationContext().bindService(serviceIntent, MainActivity.mServiceConnection, Context.BIND_AUTO_CREATE);
            AlarmHelper.startDataSyncAlarm(context);
        }
    }
}
