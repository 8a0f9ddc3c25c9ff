/*
 * Receives geofencing events. An error event is logged with a readable form of its status code. An
 * exit transition is stored as a policy violation in the activity log, and a log upload is then
 * started. Other transitions are ignored, and the notification helper is not called by the shown
 * code.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GeoFenceService extends BroadcastReceiver {

    private static final String TAG = GeoFenceService.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event carries no transition, so the transition is read only on the else branch.
        if (geofencingEvent.hasError()) {
            Log.e("Kardamom", "GeofencingEvent error " + getErrorString(geofencingEvent.getErrorCode()));
        } else {
            int transition = geofencingEvent.getGeofenceTransition();
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                //Triggered = You exited GEOFENCE
                List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();
                // The violation message is fixed text and does not include the request id of the
                // first triggering geofence.
                String notificationDetails = triggered.get(0).getRequestId();
                setPolicyViolation("Exited Geofence!!", context);

            }
        }
    }

    /**
     * Timestamps the entry with MainActivity's shared date format, stores it as an error of type
     * policy violation, and then starts UpdateLogs so the new entry is sent.
     */
    private void setPolicyViolation(String data, Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        String CurrentDateTime = simpleDateFormat.format(new Date());
        new ActivityLogDB(context).setActivityLog(ActivityLogDB.POLICY_VIOLATION, "", data, ActivityLogDB.ERROR, CurrentDateTime);
        new IntentReceiver.UpdateLogs(context).execute();
    }

    private void sendNotification(String msg, Context context) {
        // Uses the "channel_01" channel, which must already exist on API 26 and above for the
        // notification to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_01")
                .setSmallIcon(R.drawable.ic_kardamom)
                .setContentTitle("Geofence Violation")
                .setContentText("You exited " + msg).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id is fixed, so each new notification replaces the previous one instead of stacking.
        int notificationId = 1;
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Maps the three known geofence status codes to text; any other code reads "Unknown error.".
     */
    private static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }
}
