/*
 * Installed by MainActivity.onCreate as the default handler for every thread. On any uncaught
 * exception it sets a one-shot alarm for two seconds later that reopens MainActivity in a fresh
 * task with a "crash" extra. It then finishes the activity and ends the process with status 2.
 */
package in.renroza.kardamom.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;

    public UncaughtExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    public void uncaughtException(Thread thread, Throwable e) {
        final Intent intent = new Intent(this.activity, MainActivity.class);
        intent.putExtra("crash", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getInstance().getBaseContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) MyApplication.getInstance().getBaseContext().getSystemService(MyApplication.getInstance().getBaseContext().ALARM_SERVICE);
        // RTC does not wake the device, so if the device is asleep the relaunch waits until it
        // wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
        this.activity.finish();
        System.exit(2);
    }
}
