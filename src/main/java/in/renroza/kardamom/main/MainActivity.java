/*
 * Main screen of the enrolment app. It picks one of four fragments from the device status stored
 * in DeviceDB, runs Samsung licence activation in two steps (KLM, then ELM), and reacts to the
 * app's own broadcasts. onCreate registers the receiver before anything can send to it, works out
 * LOGIN_SERVER_URL, then routes by status. A SAMSUNG_KLM_ACTIVATED broadcast starts ELM
 * activation. SAMSUNG_ELM_ACTIVATED marks the device enrolled and runs CompleteEnrollment, which
 * starts the sync alarm and foreground service before DeviceDetails is shown. State shared across
 * these paths sits in static fields: reauthenticate, LOGIN_SERVER_URL, fetch, mService and
 * mServiceConnection.
 */
package in.renroza.kardamom.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tonyodev.fetch2.Fetch;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLicenseDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AlarmHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.helpers.SamsungHelper;
import in.renroza.kardamom.listeners.PackageInstalledListener;
import in.renroza.kardamom.pages.DeviceDetails;
import in.renroza.kardamom.register.EnrollWizard;
import in.renroza.kardamom.register.PendingApproval;
import in.renroza.kardamom.register.RegisterCheck;
import in.renroza.kardamom.samsung_kde.CredentialStorage;
import in.renroza.kardamom.services.AlarmServiceForeground;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * onActivityResult skips results with this code; any other request code except the device
     * admin one, such as 111 from the pinned install, is handled as an install result.
     */
    public static final int REQUEST_CONFIRM_CREDENTIAL = 223;
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Default login server; onCreate replaces it with a URL from credential storage or from the
     * app payload when one is found.
     */
    public static String LOGIN_SERVER_URL = "https://login.vendor.example";
    /**
     * Shared by every instance of the activity; onDestroy closes it and sets it to null, so any
     * use after that must create a new one.
     */
    public static Fetch fetch;
    /**
     * When true, activate() re-runs KLM activation even if the device row already records it as
     * done. The ELM-activated broadcast handler sets it back to false.
     */
    public static Boolean reauthenticate = false;
    BroadcastReceiver broadcastReceiver;
    FragmentManager fragmentManager = null;
    Context context = null;
    /**
     * Guards registerReceiver and unregisterReceiver so that neither runs twice; onBackPressed,
     * onPause and onDestroy each clear it after unregistering.
     */
    Boolean receiver_registered = false;
    /**
     * Set by the INSTALL_PINNED broadcast and read later in onActivityResult to name the package
     * in the install-success log entry.
     */
    String packagename = "";


    /**
     * Runs only when a licence row exists with name "Samsung KLM" and an empty status. Without a
     * KLM activation (or when reauthenticate is set) it activates KLM only, and ELM then follows
     * from the SAMSUNG_KLM_ACTIVATED broadcast. If KLM is recorded as done, it activates ELM with
     * the first SAMSUNG_ELM row. Example: klm_activated "true" and elm_activated "false" leads to
     * activateELM; both "true" with reauthenticate false does nothing.
     */
    public static void activate(Context context) {
        SamsungHelper samsungHelper = new SamsungHelper(context);
        DeviceLicenseDB deviceLicenseDB = new DeviceLicenseDB(context);
        DeviceDB deviceDB = new DeviceDB(context);
        String elmstatus = "false";
        String klmstatus = "false";
        // With no device row, both flags stay "false", so the KLM step is chosen.
        if (DatabaseHelper.isDeviceAdded(context)) {
            try {
                // If elm_activated reads but klm_activated is missing, the JSONException leaves
                // klmstatus at "false" and KLM is activated again.
                elmstatus = deviceDB.select().getJSONObject(0).getString("elm_activated");
                klmstatus = deviceDB.select().getJSONObject(0).getString("klm_activated");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONArray klm_license = deviceLicenseDB.select("name=? and status=?", new String[]{"Samsung KLM", ""}, null, null, null);
            if (klm_license.length() > 0) {

                // equalsIgnoreCase, so a stored "FALSE" also counts as not activated.
                if (klmstatus.equalsIgnoreCase("false") || reauthenticate) {
                    samsungHelper.activateKLM(klm_license.getJSONObject(0).getString("value"));
                } else {

                    if (elmstatus.equalsIgnoreCase("false") || reauthenticate) {
                        JSONArray elm_license = deviceLicenseDB.select("name=?", new String[]{"SAMSUNG_ELM"}, null, null, null);
                        if (elm_license.length() > 0) {
                            samsungHelper.activateELM(elm_license.getJSONObject(0).getString("value"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parent of the cache directory is the app's data directory. Every entry there is deleted
     * except "lib", including databases and preferences, so the next launch sees no DeviceDB and
     * routes to RegisterCheck.
     */
    public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Deletes depth first and returns true only if every child and the file itself were removed; a
     * null file returns true. Example: children give true, false, true, so the result is false
     * even though the directory delete is still attempted.
     */
    public static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteFile(new File(file, children[i]));
                    // Once any child fails, deletedAll stays false for the rest of the loop.
                    if (success && deletedAll) {
                        deletedAll = true;
                    } else {
                        deletedAll = false;
                    }
                }
                // the emptied directory itself goes too
                if (!file.delete()) {
                    deletedAll = false;
                }
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }

    /**
     * From API 23 the lock task state covers both pinned and fully locked modes. API 21–22 only
     * offer the boolean check, and lock task mode does not exist before API 21, so false is
     * returned there.
     */
    public boolean isAppInLockTaskMode() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return am.isInLockTaskMode();
        } else return false;
    }

    /**
     * One receiver handles every app action. It is registered as not exported, so other apps
     * cannot deliver these custom actions to it.
     */
    public void initializeIntentRecievers() {

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action is tested in its own if rather than an else-if chain, but an intent
                // has one action, so at most one branch runs.
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.CLOSE_APP")) {
                    finish();
                }
                // Order matters here. The device row becomes "enrolled", the uninstall block is
                // lifted, permissions are self-granted, reauthenticate is reset and lock task mode
                // is left before CompleteEnrollment and policy enforcement begin.
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SAMSUNG_ELM_ACTIVATED")) {
                    DeviceDB deviceDB = new DeviceDB(context);
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("status", "enrolled");
                        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), contentValues);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    try {
                        AdminHelper.getInstance(context).setUninstallBlocked(context.getPackageName(), false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    SamsungHelper samsungHelper = new SamsungHelper(context);
                    samsungHelper.SelfGrantAllPermissions();
                    reauthenticate = false;
                    if (isAppInLockTaskMode()) {
                        stopLockTask();
                    }

                    // CompleteEnrollment runs in the background and then shows DeviceDetails. The
                    // POLICY_ENFORCE broadcast below goes out at once, without waiting for it to
                    // finish.
                    new CompleteEnrollment().execute();
                    Intent intent1 = new Intent();
                    intent1.setAction("in.renroza.kardamom.POLICY_ENFORCE");
                    context.sendBroadcast(intent1);
                }
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SAMSUNG_ELM_FAILED")) {
                    // A failed step goes back through activate(), which decides from the stored
                    // flags which step to retry.
                    activate(context);
                }

                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SAMSUNG_KLM_FAILED")) {
                    activate(context);
                }

                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.UNENROLL")) {
                    new Unenroll().execute();
                }

                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.INSTALL_PINNED")) {
                    try {
                        String filename = intent.getStringExtra("filename");
                        packagename = intent.getStringExtra("package");
                        // Looks for the APK in the app's external Downloads directory; if the file
                        // is absent, nothing happens.
                        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename);
                        if (file.exists()) {
                            // From Android 7 a file URI may not leave the app; the installer reads
                            // the APK through the app's file provider instead.
                            Intent intent1 = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                            intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Asks the installer to return a result code, so that onActivityResult
                            // can tell a completed install from a cancelled one.
                            intent1.putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true);
                            // Request code 111 is neither the admin nor the credential code, so
                            // its result goes to the install-logging branch of onActivityResult.
                            ActivityCompat.startActivityForResult((MainActivity) context, intent1, 111, null);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }


                }

                // Second activation step: KLM is active, so ELM is activated with the first
                // SAMSUNG_ELM licence row; with no such row nothing happens.
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SAMSUNG_KLM_ACTIVATED")) {
                    try {
                        DeviceLicenseDB deviceLicenseDB = new DeviceLicenseDB(context);
                        JSONArray elm_license = deviceLicenseDB.select("name=?", new String[]{"SAMSUNG_ELM"}, null, null, null);
                        SamsungHelper samsungHelper = new SamsungHelper(context);

                        if (elm_license.length() > 0) {
                            samsungHelper.activateELM(elm_license.getJSONObject(0).getString("value"));
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }

                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SAMSUNG_REACTIVATE")) {
                    // With reauthenticate set, activate() starts again from KLM even when both
                    // steps are recorded as done.
                    activate(context);
                }

                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_INSTALL) || intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) {
                    PackageInstalledListener.packageactions(context, intent);
                }


                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {

                    DeviceDB deviceDB = new DeviceDB(context);
                    String status = "not_registered";

                    try {
                        status = deviceDB.select().getJSONObject(0).getString("status");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("in.renroza.kardamom.SAMSUNG_ELM_ACTIVATED");
        intentFilter.addAction("in.renroza.kardamom.SAMSUNG_ELM_FAILED");
        intentFilter.addAction("in.renroza.kardamom.SAMSUNG_KLM_ACTIVATED");
        intentFilter.addAction("in.renroza.kardamom.SAMSUNG_KLM_FAILED");
        intentFilter.addAction("in.renroza.kardamom.SAMSUNG_REACTIVATE");
        intentFilter.addAction("in.renroza.kardamom.UNENROLL");
        intentFilter.addAction("in.renroza.kardamom.INSTALL_PINNED");
        intentFilter.addAction("in.renroza.kardamom.CLOSE_APP");
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        // Calling this method again only rebuilds the receiver object and does not register it
        // again while the flag is set.
        if (!receiver_registered) {
            try {
                ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                receiver_registered = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void startFragment(Fragment fragment, Boolean addToBackStack) {
        startFragment(fragment, addToBackStack, false);
    }

    /**
     * Replaces whatever is in fragment_container. A transaction without the back stack uses
     * commit, which throws once state is saved; that case is caught and logged. A back-stack
     * transaction uses commitAllowingStateLoss, so it still goes through after state is saved.
     */
    public void startFragment(Fragment fragment, Boolean addToBackStack, boolean popUpStack) {


        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (!addToBackStack) {
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            }


        } catch (Exception exception) {
            Log.e("error", exception.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the fragment back stack. Only when the stack is empty does it
        // unregister the receiver and close the activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            if (receiver_registered) {
                receiver_registered = false;
                unregisterReceiver(broadcastReceiver);
            }
            this.finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Last chance to unregister if neither back nor onPause already did. It also closes the shared
     * download client, which affects any other holder of the static field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver_registered) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver_registered = false;
        }
        if (fetch != null) {
            fetch.close();
            fetch = null;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // A paused screen keeps hearing the licence and enrolment results; it lets go only as it
        // finishes.
        if (receiver_registered && isFinishing()) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver_registered = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Synchronous form of the Unenroll task: clears restrictions, wipes app data and finishes,
     * without writing an activity log entry.
     */
    public void unenroll() {

        try {
            DeviceHelper.ClearAllRestrictions(context);
            clearApplicationData(MainActivity.this);
            finish();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        // Registered before the status routing below, because activate() and the fragments may
        // trigger broadcasts this receiver must catch.
        initializeIntentRecievers();


        fragmentManager = getSupportFragmentManager();
        // From here on, a crash on any thread restarts the app through UncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        try {
            AdminHelper.getInstance(context).setUninstallBlocked(context.getPackageName(), false);
            AdminHelper.getInstance(context).allowSafeBoot(false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Any failure to read the device row leaves "not_registered", which routes to
        // RegisterCheck.
        String status = "not_registered";
        if (DatabaseHelper.doesDatabaseExist(context)) {
            DeviceDB deviceDB = new DeviceDB(context);
            try {
                status = deviceDB.select().getJSONObject(0).getString("status");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            status = "not_registered";
        }

        CredentialStorage credentialStorage = new CredentialStorage(context);


        // A stored URL other than the text "null" wins. Otherwise the URL comes from the app
        // payload, first from the loginurl of the JSON string held in mdmProfileCustomData, then
        // from a top-level loginurl. It is saved so later launches take the first path. If neither
        // key exists, the default stays.
        if (!credentialStorage.getLoginUrl().equalsIgnoreCase("null")) {
            LOGIN_SERVER_URL = credentialStorage.getLoginUrl();
        } else {
            try {
                String payload = new CredentialStorage(context).getAppPayload();
                if (payload != null && !payload.equalsIgnoreCase("")) {
                    JSONObject appPayload = new JSONObject(new CredentialStorage(context).getAppPayload());

                    if (appPayload.has("mdmProfileCustomData")) {
                        credentialStorage.setLoginUrl(new JSONObject(appPayload.getString("mdmProfileCustomData")).getString("loginurl"));
                        LOGIN_SERVER_URL = new JSONObject(appPayload.getString("mdmProfileCustomData")).getString("loginurl");
                    } else if (appPayload.has("loginurl")) {
                        credentialStorage.setLoginUrl(appPayload.getString("loginurl"));
                        LOGIN_SERVER_URL = appPayload.getString("loginurl");
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }


        // Lowercasing lets both "enrolled" from the receiver and "ENROLLED" from
        // CompleteEnrollment route to DeviceDetails. Pending states leave lock task mode first,
        // and "licensepending" restarts licence activation. Any other status, including
        // "not_registered", shows RegisterCheck.
        switch (status.toLowerCase()) {
            case "pending":
                if (isAppInLockTaskMode()) {
                    stopLockTask();
                }
                startFragment(new EnrollWizard(), false);
                break;

            case "enrolled":
                postEnrollmentTasks();
                startFragment(new DeviceDetails(), false);
                break;
            case "licensepending":
                if (isAppInLockTaskMode()) {
                    stopLockTask();
                }
                MainActivity.activate(this.context);
                startFragment(new PendingApproval(), false);
                break;

            default:
                startFragment(new RegisterCheck(), false);
                break;
        }


        // Diagnostics only: the token and admin states are logged, and a failure here does not
        // affect startup.
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i("Firebase Token", "Current token: " + token);


            Log.e("Device Admin", "Device Admin Status : " + AdminHelper.isAdminActive(context));
            Log.e("Device Owner", "Device Owner Status : " + AdminHelper.isDeviceOwnerApp(context, context.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches by class name against the list of running services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 222 is the device admin request; if it is declined, permissions are requested again.
        if (requestCode == PermissionHelper.REQUEST_CODE_ENABLE_ADMIN) {
            if (resultCode != RESULT_OK) {
                PermissionHelper.CheckAndRequestPermissions(context);
            }
        } else if (requestCode != REQUEST_CONFIRM_CREDENTIAL) {
            // Restrictions are enforced again whether or not the install succeeded. Only a success
            // is logged, with a 12-hour time and AM/PM marker, followed by an ACTIVITY_LOG_UPDATE
            // broadcast limited to this app's package.
            if (resultCode == RESULT_OK) {
                DeviceHelper.EnforceDeviceRestrictions(context);

                ActivityLogDB logDB = new ActivityLogDB(context);
                String current_time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
                logDB.setActivityLog(ActivityLogDB.INSTALL_SUCCESS, "", packagename, ActivityLogDB.SUCCESS, current_time);
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                intent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(intent);

            } else {
                DeviceHelper.EnforceDeviceRestrictions(context);
            }
        }
    }


    /**
     * Schedules the data sync alarm, then starts and binds AlarmServiceForeground only if it is
     * not already running. Both calls use the application context, so the service and binding are
     * not tied to this activity.
     */
    public void postEnrollmentTasks() {
        try {
            AlarmHelper.startDataSyncAlarm(context);
            if (!isMyServiceRunning(AlarmServiceForeground.class)) {
                Intent intent = new Intent(context.getApplicationContext(), AlarmServiceForeground.class);
                context.getApplicationContext().startService(intent);
                context.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when the binding connects and cleared on disconnect; it stays null until then.
     */
    public static AlarmServiceForeground mService = null;


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public static ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AlarmServiceForeground, cast the IBinder and keep the service instance
            AlarmServiceForeground.LocalBinder binder = (AlarmServiceForeground.LocalBinder) service;
            mService = binder.getService();
            AlarmServiceForeground.mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            AlarmServiceForeground.mBound = false;
        }
    };

    /**
     * Static, so it holds only the given context and not the activity. Policies are stored only
     * when the response has statuscode "200" and a result object. PolicyCheck runs after that in
     * every case, including when the request fails or throws.
     */
    public static class PullPolicy extends AsyncTask<String, Void, String> {
        Context context;

        public PullPolicy(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                JSONObject response = new ServerAPI().AuthenticatedRequest(context, "policy/pull", null, true);
                if (response != null) {
                    if (response.getString("statuscode").equalsIgnoreCase("200")) {
                        if (response.has("result")) {
                            DeviceHelper.updatePolicies(context, response.getJSONObject("result"));
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                DeviceHelper.PolicyCheck(context);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Marks the device row "ENROLLED" and reports the registered IMEI to the server with empty
     * username and id values. The result is "success", "failed" or "no_internet".
     */
    public class CompleteEnrollment extends AsyncTask<String, Void, String> {


        public CompleteEnrollment() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                DeviceDB deviceDB = new DeviceDB(context);
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", "ENROLLED");
                deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), contentValues);
                ServerAPI serverAPI = ServerAPI.getInstance();
                String imei = deviceDB.select().getJSONObject(0).getString("registered_imei");
                JSONObject response = serverAPI.updateUsernameandID(context, "", "", imei);
                if (response != null) {
                    if (response.has("success")) {
                        return "success";
                    } else {
                        return "failed";
                    }
                } else {
                    // A null response counts as "no_internet" only when ServerAPI reports no
                    // connection; otherwise it is "failed".
                    if (ServerAPI.hasConnection) {
                        return "failed";
                    } else {
                        return "no_internet";
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return "failed";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread and moves to DeviceDetails whatever the server result was,
            // because enrolment is already recorded locally.
            postEnrollmentTasks();
            ((MainActivity) context).startFragment(new DeviceDetails(), false);
        }
    }

    public class Unenroll extends AsyncTask<String, Void, String> {


        public Unenroll() {
        }

        /**
         * If clearing restrictions throws, "failed" is returned and app data is left untouched.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                DeviceHelper.ClearAllRestrictions(context);


            } catch (Exception e1) {
                e1.printStackTrace();
                return "failed";
            }

            try {
                ActivityLogDB logDB = new ActivityLogDB(context);
                String current_time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
                logDB.setActivityLog(ActivityLogDB.UNENROLL, "", "Policies Removed", ActivityLogDB.SUCCESS, current_time);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return "success";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Only a successful clear wipes app data and closes the activity.
            if (s.equalsIgnoreCase("success")) {

                clearApplicationData(context);
                finish();

            }
        }
    }


}
