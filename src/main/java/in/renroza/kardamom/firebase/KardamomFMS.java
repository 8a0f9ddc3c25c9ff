package in.renroza.kardamom.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Receives the server's push messages. The data's "command" names what the server wants done;
 * it is sent on as the broadcast "in.renroza.kardamom." + command that AdminReceiver,
 * IntentReceiver or a screen's receiver handles, with the other data entries as string extras
 * (START_HOTSPOT reads "name" and "key"). A title and body, in the notification or in the data,
 * are shown as a notification.
 */
public class KardamomFMS extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "channel_01";
    private static final String ACTION_PREFIX = "in.renroza.kardamom.";

    /**
     * The commands the server may send: each is the action suffix its receiver tests for.
     */
    private static final List<String> COMMANDS = Arrays.asList(
            "LOCK_DEVICE", "LOST_DEVICE", "WIPE_DATA", "ENABLE_CAMERA", "DISABLE_CAMERA",
            "LOCATION_UPDATE", "DEVICE_UPDATE", "POLICY_SYNC", "POLICY_ENFORCE", "PERMISSION_SYNC",
            "TASK_ENFORCE", "UPDATE_DEVICE_USERS", "GLOBAL_SETTINGS_UPDATE", "ACTIVITY_LOG_UPDATE",
            "ACTION_LOG_UPDATE", "SECURITY_LOGS_UPDATE", "DEVICE_APP_UPDATE", "FETCH_DEVICE_APPS",
            "START_HOTSPOT", "STOP_HOTSPOT", "UPLOAD_DB", "FIREBASETOKEN_UDPATE", "UNENROLL",
            "SET_PASSWORD");

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        String command = data.get("command");
        if (command != null && COMMANDS.contains(command)) {
            Intent intent = new Intent(ACTION_PREFIX + command);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        String title = data.get("title");
        String body = data.get("body");
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        if (body != null) {
            AdminReceiver.sendnotification(this, title != null ? title : getString(R.string.app_name), body);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FirebaseUtils.RefreshFirebaseToken(this, token);
    }

    /**
     * Creates the channel every notification of the app is posted on (needed from Android O).
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Downloads an image; null when it can't be fetched or decoded. Call it off the main thread.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
