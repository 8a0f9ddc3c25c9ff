/*
 * Handles Knox cloud MDM broadcasts and reports the enrollment result back. On the launch-app
 * action, onReceive reads launch parameters from the provider's launchparam content URI, saves the
 * payload (which also records the login URL) and the app secret, then starts this app's launch
 * activity. enrollmentStatusUpdate sends an enroll broadcast carrying that saved secret, a device
 * identifier and the result, delivered only to the package that owns the provider authority. It
 * has to run after a launch-app broadcast has stored the secret, or the secret extra is "". The
 * unenroll action is only logged.
 */
package in.renroza.kardamom.samsung_kde;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import in.renroza.kardamom.database.DeviceDB;

import org.json.JSONObject;

public class UMCReceiver extends BroadcastReceiver {
    private final String TAG = "APP MDM KME DEMO";
    /**
     * Shared by the content URI below and by the provider lookup that picks the broadcast target.
     */
    private static final String PROVIDER_AUTHORITY = "com.sec.enterprise.knox.cloudmdm.smdms.provider";
    private final String URI_CONTENT = "content://" + PROVIDER_AUTHORITY + "/launchparam";
    private static String ACTION_LAUNCH_APP = "com.sec.enterprise.knox.intent.action.LAUNCH_APP";
    private static String ACTION_UNENROLL_FROM_UMC = "com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC";
    private static String ACTION_ENROLL = "com.sec.enterprise.knox.intent.action.ENROLL";
    private static String EXTRA_APP_SECRET = "com.sec.enterprise.knox.intent.extra.APP_SECRET";
    private static String EXTRA_DEVICE_ID = "com.sec.enterprise.knox.intent.extra.DEVICE_ID";
    private static String EXTRA_RESULT = "com.sec.enterprise.knox.intent.extra.RESULT";
    private static String EXTRA_ELM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.ELM_ERROR_CODE";
    private static String EXTRA_KLM_ERROR_CODE = "com.sec.enterprise.knox.intent.extra.KLM_ERROR_CODE";
    private static String EXTRA_FAILURE_REASON = "com.sec.enterprise.knox.intent.extra.FAILURE_REASON";
    private static String EXTRA_USER_CREDENTIALS = "com.sec.enterprise.knox.intent.extra.USER_CREDENTIALS";
    private static String EXTRA_APP_PAYLOAD = "com.sec.enterprise.knox.intent.extra.APP_PAYLOAD";
    public CredentialStorage mCredentialStorage;

    public UMCReceiver() {
    }

    public static void enrollmentStatusUpdate(Context context, boolean isSuccessful, String failureReason) {
        CredentialStorage mCredentialStorage = new CredentialStorage(context);
        Intent intent = new Intent();
        intent.setAction(ACTION_ENROLL);
        String appSecret = mCredentialStorage.getAppSecret();
        intent.putExtra(EXTRA_APP_SECRET, appSecret);

        // Sent as is if both the database lookup and the telephony lookup fail.
        String deviceId = "not_found";
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            // The first choice is registered_imei from the first row of DeviceDB. Any exception,
            // such as an empty table or a missing field, falls through to the telephony lookup.
            deviceId = ((JSONObject) deviceDB.select().get(0)).getString("registered_imei");

        }catch (Exception e){
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // getImei exists from API 26 onward; older releases use getDeviceId. A missing
                // phone-state permission raises SecurityException, which leaves "not_found".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getImei();
                } else {
                    deviceId = telephonyManager.getDeviceId();
                }
            }catch (SecurityException se){
                se.printStackTrace();
            }
        }
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_RESULT, isSuccessful);
        // On success the failureReason argument is ignored and "SUCCESS" is sent in its place.
        if (isSuccessful) {
            intent.putExtra(EXTRA_FAILURE_REASON, "SUCCESS");
        } else {
            intent.putExtra(EXTRA_FAILURE_REASON, failureReason);
        }
        // If no installed package provides the authority, nothing is sent. Otherwise setPackage
        // limits delivery to that one package.
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(PROVIDER_AUTHORITY, 0);
        if (providerInfo == null) {
            return;
        }
        intent.setPackage(providerInfo.packageName);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mCredentialStorage = new CredentialStorage(context);

        if (intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_APP)) {
            Log.d(TAG, "MDM APP LAUNCHED");

            Uri uri = Uri.parse(URI_CONTENT);
            Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if(cursor != null){
                // Only the first row of the launch parameters is read.
                cursor.moveToFirst();
                String appPayload = cursor.getString(cursor.getColumnIndex("KEY_APP_PAYLOAD"));
                Log.d(TAG , appPayload);
                // The payload and secret are committed before the activity starts, so the saved
                // values and the login URL are already in place when it launches.
                mCredentialStorage.storeAppPayload(appPayload);

                String appSecret = cursor.getString(cursor.getColumnIndex("KEY_APP_SECRET"));
                mCredentialStorage.storeAppSecret(appSecret);
                cursor.close();
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage("in.renroza.kardamom");
                context.startActivity(startIntent);
            }

        } else if (intent.getAction().equalsIgnoreCase(ACTION_UNENROLL_FROM_UMC)) {
            Log.d(TAG, "Start Unenrollment");
        }
    }
}
