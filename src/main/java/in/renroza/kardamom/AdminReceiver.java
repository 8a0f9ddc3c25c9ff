/*
 * Device admin receiver that turns system broadcasts into device actions and stored data.
 * onReceive routes the custom lock, lost, wipe and camera broadcasts to the AdminHelper singleton.
 * Security log batches are flattened into JSON rows and written through SecuritylogDB. When
 * profile provisioning ends, admin extras are saved in CredentialStorage and a setup or splash
 * screen opens. The static helpers give other code the admin component name and a way to post a
 * single, replaceable notification.
 */
package in.renroza.kardamom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.renroza.kardamom.database.SecuritylogDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.pages.SplashScreen;
import in.renroza.kardamom.register.SetupScreen;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Notification id used by sendnotification; because one id is reused, each new notification
     * replaces the one still shown.
     */
    public static final int DEFAULT_NOTIFICATION = 715;
    public static final int IMAGE_NOTIFICATION = 716;
    /**
     * The pattern ends in a literal Z, so the formatter must be set to UTC for that suffix to be
     * true; onSecurityLogsAvailable does this.
     */
    String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Built from the application context, so every caller's context yields the same admin
     * component for DevicePolicyManager calls.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches standard admin broadcasts to their callbacks, such as
        // onSecurityLogsAvailable; the custom actions are checked only after that.
        super.onReceive(context, intent);

        try {
            // The enable broadcast is skipped entirely. For any other action, the helper is
            // fetched and the action is compared case-insensitively with the app's own action
            // strings; an action that matches none does nothing.
            if (!intent.getAction().equalsIgnoreCase(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)) {
                AdminHelper adminHelper = AdminHelper.getInstance(context);
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.LOCK_DEVICE")) {
                    adminHelper.LockDevice(context, "lock");
                } else if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.LOST_DEVICE")) {
                    adminHelper.DeviceLost(context, "lost");
                } else if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.WIPE_DATA")) {
                    adminHelper.wipedata();
                } else if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.DISABLE_CAMERA")) {
                    adminHelper.allowCamera(false);
                } else if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.ENABLE_CAMERA")) {
                    adminHelper.allowCamera(true);
                }
            }
        } catch (Exception e) {
            // Any exception from the helper is printed and swallowed, so one failed command does
            // not crash the receiver.
            e.printStackTrace();
        }
    }

    @Override
    public void onSecurityLogsAvailable(Context context, Intent intent) {
        super.onSecurityLogsAvailable(context, intent);

        // Security logs are read only on API 24 and later; on older versions the callback does
        // nothing beyond the base call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                AdminHelper helper = AdminHelper.getInstance(context);
                List<SecurityLog.SecurityEvent> events = helper.retrieveSecurityLogs();

                // The database housekeeping call runs once per batch, before any new row is
                // written.
                SecuritylogDB securitylogDB = new SecuritylogDB(context);
                securitylogDB.CheckAndDelete();

                for (SecurityLog.SecurityEvent event : events) {
                    // Nanoseconds are cut to milliseconds for Date. For example, 1,500,000,000 ns
                    // becomes 1500 ms, which formats in UTC as 1970-01-01T00:00:01.500Z.
                    SimpleDateFormat changeFormat = new SimpleDateFormat(DATE_FORMAT);
                    changeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String log_time = changeFormat.format(new Date(TimeUnit.NANOSECONDS.toMillis(event.getTimeNanos())));

                    StringBuilder sb = new StringBuilder();
                    // Event ids and log levels exist only from API 28. On API 24 to 27 the value
                    // string starts empty and the row has no log_level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        sb.append(event.getId() + ": ");
                    }

                    JSONObject dataobj = new JSONObject();
                    // The tag is stored as the raw integer constant, not as a name.
                    dataobj.put("tag", event.getTag());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        dataobj.put("log_level", event.getLogLevel());
                    }
                    // The value is the flattened event payload, prefixed with the id when there is
                    // one. For example, id 7 with data {"com.app", 1234} gives "7: com.app 1234 ".
                    dataobj.put("value", processData(sb, event.getData()));
                    dataobj.put("log_time", log_time);
                    securitylogDB.updateSecurityLogs(dataobj);
                }
                Log.i("Kardamom", "logs retrieved");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Appends each scalar in the payload followed by a space, walking nested Object arrays
     * depth-first. Integer, Long, Float and String values are printed with toString; null,
     * primitive arrays and any other type add nothing. Returns the same builder it was given.
     */
    private StringBuilder processData(StringBuilder sb, Object data) {
        if (data instanceof Integer || data instanceof Long || data instanceof Float
                || data instanceof String) {
            sb.append(data.toString());
            sb.append(" ");
        } else if (data instanceof Object[]) {
            Object[] arr = (Object[]) data;
            for (Object entry : arr) {
                /* Recursive call */
                processData(sb, entry);
            }
        }
        return sb;
    }

    /**
     * Runs after managed provisioning finishes. It names the profile after the app, copies the
     * provisioning extras into CredentialStorage, then opens the next screen in a new task.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {

        // Get the component name of this DeviceAdminReceiver
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = AdminReceiver.getComponentName(context);

        // Set the profile name
        dpm.setProfileName(admin, context.getString(R.string.app_name));
        CredentialStorage storage = new CredentialStorage(context);
        // Get extras
        PersistableBundle data = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        //convert PersistableBundle to JSONObject
        try {
            // company_key is stored as provision_company_key, and loginurl is read only when
            // company_key is present; the payload is saved only in that case.
            JSONObject obj = new JSONObject();
            if (data.containsKey("company_key")) {
                obj.put("provision_company_key", data.getString("company_key"));
                if (data.containsKey("loginurl")) {
                    obj.put("loginurl", data.getString("loginurl"));
                }
                storage.storeAppPayload(obj.toString());
            }

            if (data.containsKey("license")) {
                String license_holder = data.getString("license");
                // The license holder is compared case-insensitively, so "Google" or "GOOGLE" also
                // sets the Google setup flag.
                if (license_holder.equalsIgnoreCase("google")) {
                    storage.setGoogleSetup(true);
                }
            }
        } catch (Exception e) {
            // Errors while reading the extras are printed and skipped, so the screen launch below
            // still happens.
            e.printStackTrace();
        }

        storage.setGoogleSetup(true);

        if (storage.getGoogleSetup()) {
            Intent mainIntent = new Intent(context, SetupScreen.class);
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // CLEAR_TOP closes any activities above an existing instance of the screen instead of
            // stacking another one.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mainIntent);
        } else {
            Intent mainIntent = new Intent(context, SplashScreen.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mainIntent);
        }
    }

    /**
     * Posts one notification on channel_01, creating the channel first. It uses the default
     * notification sound, is cancelled on tap and carries a fixed accent colour.
     */
    public static void sendnotification(Context context, String title, String message) {
        KardamomFMS.createNotificationChannel(context);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "channel_01");

        // Messages under 15 characters go in the collapsed content text; longer ones use
        // BigTextStyle so the full text shows when expanded. For example, "Device locked" (13)
        // stays plain, while "Camera disabled by admin" (24) uses big text.
        if (message.length() < 15) {
            mBuilder.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultRingtoneUri);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle(mBuilder)
                            .bigText(message)
                            .setSummaryText("new message"))
                    .setAutoCancel(true)
                    .setSound(defaultRingtoneUri);

        }
        mBuilder.setColor(Color.parseColor("#162B58"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mBuilder.build();
        // Send the notification.
        manager.notify(DEFAULT_NOTIFICATION, notification);
    }

    /**
     * Maps a SecurityLog tag constant to its name; any tag not listed returns UNKNOWN followed by
     * the number, for example UNKNOWN(99999).
     */
    private String getStringEventTagFromId(int tag) {
        String eventText = "";
        switch (tag) {
            case SecurityLog.TAG_ADB_SHELL_INTERACTIVE:
                eventText = "ADB_SHELL_INTERACTIVE";
                break;
            case SecurityLog.TAG_ADB_SHELL_CMD:
                eventText = "ADB_SHELL_CMD";
                break;
            case SecurityLog.TAG_SYNC_RECV_FILE:
                eventText = "SYNC_RECV_FILE";
                break;
            case SecurityLog.TAG_SYNC_SEND_FILE:
                eventText = "SYNC_SEND_FILE";
                break;
            case SecurityLog.TAG_APP_PROCESS_START:
                eventText = "APP_PROCESS_START";
                break;
            case SecurityLog.TAG_KEYGUARD_DISMISSED:
                eventText = "KEYGUARD_DISMISSED";
                break;
            case SecurityLog.TAG_KEYGUARD_DISMISS_AUTH_ATTEMPT:
                eventText = "KEYGUARD_DISMISS_AUTH_ATTEMPT";
                break;
            case SecurityLog.TAG_KEYGUARD_SECURED:
                eventText = "KEYGUARD_SECURED";
                break;
            case SecurityLog.TAG_OS_STARTUP:
                eventText = "OS_STARTUP";
                break;
            case SecurityLog.TAG_OS_SHUTDOWN:
                eventText = "OS_SHUTDOWN";
                break;
            case SecurityLog.TAG_LOGGING_STARTED:
                eventText = "LOGGING_STARTED";
                break;
            case SecurityLog.TAG_LOGGING_STOPPED:
                eventText = "LOGGING_STOPPED";
                break;
            case SecurityLog.TAG_MEDIA_MOUNT:
                eventText = "MEDIA_MOUNT";
                break;
            case SecurityLog.TAG_MEDIA_UNMOUNT:
                eventText = "MEDIA_UNMOUNT";
                break;
            case SecurityLog.TAG_LOG_BUFFER_SIZE_CRITICAL:
                eventText = "LOG_BUFFER_SIZE_CRITICAL";
                break;
            case SecurityLog.TAG_PASSWORD_EXPIRATION_SET:
                eventText = "PASSWORD_EXPIRATION_SET";
                break;
            case SecurityLog.TAG_PASSWORD_COMPLEXITY_SET:
                eventText = "PASSWORD_COMPLEXITY_SET";
                break;
            case SecurityLog.TAG_PASSWORD_HISTORY_LENGTH_SET:
                eventText = "PASSWORD_HISTORY_LENGTH_SET";
                break;
            case SecurityLog.TAG_MAX_SCREEN_LOCK_TIMEOUT_SET:
                eventText = "MAX_SCREEN_LOCK_TIMEOUT_SET";
                break;
            case SecurityLog.TAG_MAX_PASSWORD_ATTEMPTS_SET:
                eventText = "MAX_PASSWORD_ATTEMPTS_SET";
                break;
            case SecurityLog.TAG_KEYGUARD_DISABLED_FEATURES_SET:
                eventText = "KEYGUARD_DISABLED_FEATURES_SET";
                break;
            case SecurityLog.TAG_REMOTE_LOCK:
                eventText = "REMOTE_LOCK";
                break;
            case SecurityLog.TAG_WIPE_FAILURE:
                eventText = "WIPE_FAILURE";
                break;
            case SecurityLog.TAG_KEY_GENERATED:
                eventText = "KEY_GENERATED";
                break;
            case SecurityLog.TAG_KEY_IMPORT:
                eventText = "KEY_IMPORT";
                break;
            case SecurityLog.TAG_KEY_DESTRUCTION:
                eventText = "KEY_DESTRUCTION";
                break;
            case SecurityLog.TAG_USER_RESTRICTION_ADDED:
                eventText = "USER_RESTRICTION_ADDED";
                break;
            case SecurityLog.TAG_USER_RESTRICTION_REMOVED:
                eventText = "USER_RESTRICTION_REMOVED";
                break;
            case SecurityLog.TAG_CERT_AUTHORITY_INSTALLED:
                eventText = "CERT_AUTHORITY_INSTALLED";
                break;
            case SecurityLog.TAG_CERT_AUTHORITY_REMOVED:
                eventText = "CERT_AUTHORITY_REMOVED";
                break;
            case SecurityLog.TAG_CRYPTO_SELF_TEST_COMPLETED:
                eventText = "CRYPTO_SELF_TEST_COMPLETED";
                break;
            case SecurityLog.TAG_KEY_INTEGRITY_VIOLATION:
                eventText = "KEY_INTEGRITY_VIOLATION";
                break;
            case SecurityLog.TAG_CERT_VALIDATION_FAILURE:
                eventText = "CERT_VALIDATION_FAILURE";
                break;
            default:
                eventText = "UNKNOWN(" + tag + ")";
        }
        return eventText;
    }

}
