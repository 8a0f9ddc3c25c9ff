/*
 * Home screen activity for a managed device. It shows a grid of launchable apps limited to itself
 * and the apps the policy database marks required, unless the static isAdmin flag lets every
 * launcher app through. onCreate builds the grid and the exit, notification and settings controls,
 * and setupView applies the stored configuration policy to their visibility and to whether
 * AdminHelper makes this app the home launcher. A receiver sends the user to login after unlock
 * when sign-on is enforced, runs Unenroll to clear restrictions and wipe app data, and refreshes
 * the grid on request.
 */
package in.renroza.kardamom.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.NotificationHistoryDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.settings.SettingsActivity;
import in.renroza.kardamom.usersignon.LoginActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeLauncher extends AppCompatActivity {
    static Boolean canExit = false;
    /**
     * Static, so the grid and adapter are shared beyond one activity instance; each onCreate
     * replaces both.
     */
    static GridView gridview;
    static LauncherGridAdapter launcherGridAdapter;
    Context mContext;
    TextView bottom_text;
    BroadcastReceiver broadcastReceiver;
    /**
     * When true, fetchLaunchApps returns every launcher activity and collapseNow stops repeating
     * after one pass.
     */
    public static Boolean isAdmin = false;
    /**
     * Static guard shared across instances so the receiver is registered once; onDestroy and
     * onPause reset it after unregistering.
     */
    static Boolean receiver_registered = false;
    ImageView exitLauncher;
    LinearLayout notification_layout, settings_layout,custom_settings_layout;
    TextView notification_text;
    /**
     * currentFocus mirrors window focus and isPaused the pause state; collapseNow reads both to
     * decide whether to keep collapsing.
     */
    boolean currentFocus,isPaused;
    /**
     * Device table rows loaded in onCreate; row 0 supplies the company key and the enrollment
     * status.
     */
    JSONArray devicearray;
    /**
     * Created lazily by collapseNow; the exit button cancels its pending posts and drops it.
     */
    Handler collapseNotificationHandler;
    /**
     * The overlay added by preventExpansion, kept so allowStatusBarExpansion can remove that same
     * view.
     */
    customViewGroup statusBarOverlay;
    /**
     * Re-queries the allowed apps, feeds them to the grid adapter created in onCreate and to the
     * notification whitelist, then reapplies policy visibility through setupView.
     */
    public void updateHomeApps(Context mContext){
        List<ResolveInfo> infos = fetchLaunchApps(mContext);
        if (infos != null) {
            launcherGridAdapter.setData(infos);
            try {
                AdminHelper.getInstance(mContext).notificationWhitelist(getPackagelist(infos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setupView();
    }
    /**
     * Package names in the order of infos; a package with several launcher activities appears once
     * per activity.
     */
    private static List<String> getPackagelist(List<ResolveInfo> infos){
        List<String> packageList = new ArrayList<>();
        for(ResolveInfo info : infos){
            packageList.add(info.activityInfo.packageName);
        }
        return packageList;
    }
    /**
     * Queries all MAIN/LAUNCHER activities and keeps those whose package matches an allow-list
     * entry case-insensitively. E.g. with one required app, mail, and launcher entries for this
     * app, mail and camera, a non-admin gets this app and mail. A package listed twice is added
     * twice, as the inner loop does not stop at a match. A JSON error while building the list
     * returns whatever was collected so far, possibly nothing.
     */
    public static List<ResolveInfo> fetchLaunchApps(Context mContext) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
        List<ResolveInfo> launchApps = new ArrayList<>();
        // the launcher itself plus every app required by policy; admins see everything
        JSONArray packageList = new JSONArray();
        JSONObject packageInfo = new JSONObject();
        try {
            // This app's own package goes in first so a non-admin can always reach the launcher
            // itself.
            packageInfo.put("name","Kardamom");
            packageInfo.put("package_name","in.renroza.kardamom");
            packageList.put(packageInfo);
            AppPolicyDB appPolicyDB = new AppPolicyDB(mContext);
            // Only rows whose type column equals required are added; a row without package_name is
            // skipped by the inner catch.
            JSONArray apps = appPolicyDB.select("type = ?", new String[] {"required"}, null, null, null);
            for(int j=0;j<apps.length();j++){
                packageList.put(apps.getJSONObject(j));
            }
            for(ResolveInfo res : infos){
               if(isAdmin){
                   launchApps.add(res);
               }else {
                   for (int j = 0; j < packageList.length(); j++) {
                       try {
                           JSONObject app = packageList.getJSONObject(j);
                           String package_name = app.getString("package_name");
                           if (package_name.equalsIgnoreCase(res.activityInfo.packageName)) {
                               launchApps.add(res);
                           }
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
               }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return launchApps;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_launcher);
        gridview = findViewById(R.id.home_launcher_gridview);
        exitLauncher = findViewById(R.id.home_launcher_exit);
        notification_layout = findViewById(R.id.home_launcher_notification_layout);
        notification_text = findViewById(R.id.home_launcher_notification_text);
        settings_layout = findViewById(R.id.home_launcher_settings);
        custom_settings_layout = findViewById(R.id.home_launcher_settings_layout);
        bottom_text = findViewById(R.id.home_launcher_bottomtext);
        mContext = this;
        // Registers the unlock, unenroll and refresh receiver; the static flag makes later
        // instances skip registration while one is registered.
        initializeIntentRecievers();
        List<ResolveInfo> infos = fetchLaunchApps(this);
        launcherGridAdapter = new LauncherGridAdapter(HomeLauncher.this, infos);
        gridview.setAdapter(launcherGridAdapter);
        try {
            // Passes the same visible packages to the notification whitelist so notifications and
            // the grid stay in step; failures are only logged.
            AdminHelper.getInstance(mContext).notificationWhitelist(getPackagelist(infos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Launches the exact activity from the resolved entry; NEW_TASK starts it in its
                // own task rather than the launcher's.
                ResolveInfo res = (ResolveInfo)parent.getItemAtPosition(position);
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setComponent(new ComponentName(res.activityInfo.packageName,res.activityInfo.name));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        collapseNotificationHandler = null;
        DeviceDB deviceDB = new DeviceDB(mContext);
        devicearray = deviceDB.select();
        // Only row 0 is read; an empty table or a missing company_key throws JSONException, which
        // is caught and leaves the footer text unchanged. E.g. company key acme shows ACME.
        if(devicearray !=null){
            try {
                String company_key = devicearray.getJSONObject(0).getString("company_key");
                bottom_text.setText("This device is a property of "+company_key.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after mContext is assigned, since setupView builds its database helpers from it.
        setupView();
        // Cancels queued collapse posts first, then opens login only when the device is enrolled,
        // user_sign_on is true in configuration row 0 and the user table has at least one row;
        // otherwise nothing visible happens.
        exitLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapseNotificationHandler != null) {
                    collapseNotificationHandler.removeCallbacksAndMessages(null);
                }
                collapseNotificationHandler = null;
                if(devicearray != null){
                    try {
                        String status = devicearray.getJSONObject(0).getString("status");
                        if (status.equalsIgnoreCase("enrolled")) {
                            ConfigurationPolicyDB configurationPolicyDB = new ConfigurationPolicyDB(mContext);
                            JSONArray configArray = configurationPolicyDB.select();
                            JSONObject configObject = configArray.getJSONObject(0);
                            if(configObject != null && configObject.getString("user_sign_on").equalsIgnoreCase("true")){
                                UserDB userDB = new UserDB(mContext);
                                JSONArray array = userDB.select();
                                if(array != null){
                                    if (array.length() > 0) {
                                        Intent in = new Intent(mContext, LoginActivity.class);
                                        // NEW_TASK with CLEAR_TASK empties the target task before
                                        // LoginActivity starts, so nothing is left behind it.
                                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        mContext.startActivity(in);
                                    }
                                }
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        notification_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.CheckNotification(mContext);
            }
        });
        settings_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(mContext, SettingsActivity.class);
                // Same flags as the login path, so SettingsActivity starts in a fresh task.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(in);
            }
        });
    }
    /**
     * Reads configuration row 0 and tests each string flag case-insensitively against true:
     * user_sign_on shows the exit button, custom_settings the settings area, emmlyt_launcher makes
     * AdminHelper set or remove this app as home launcher, and notification_access shows the
     * notification area. A JSON error on any key stops the checks after it, leaving those views as
     * they were. The stored notification count is always written last.
     */
    public void setupView(){
        ConfigurationPolicyDB configurationPolicyDB = new ConfigurationPolicyDB(mContext);
        JSONArray configuration_policies = configurationPolicyDB.select();
        JSONObject config_policy = new JSONObject();
        try {
            // With no configuration rows this throws and the empty object stays; getString then
            // throws on the first key, so no visibility changes.
            config_policy = configuration_policies.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(config_policy != null){
            try {
                if(config_policy.getString("user_sign_on").equalsIgnoreCase("true")){
                    exitLauncher.setVisibility(View.VISIBLE);
                }else{
                    exitLauncher.setVisibility(View.INVISIBLE);
                }
                if(config_policy.getString("custom_settings").equalsIgnoreCase("true")) {
                    custom_settings_layout.setVisibility(View.VISIBLE);
                }else{
                    custom_settings_layout.setVisibility(View.INVISIBLE);
                }
                if(config_policy.getString("emmlyt_launcher").equalsIgnoreCase("true")) {
                    try {
                        AdminHelper.getInstance(HomeLauncher.this).setHomeLauncher();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        AdminHelper.getInstance(HomeLauncher.this).removeHomeLauncher();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(config_policy.getString("notification_access").equalsIgnoreCase("true")){
                    notification_layout.setVisibility(View.VISIBLE);
                }else{
                    notification_layout.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            custom_settings_layout.setVisibility(View.INVISIBLE);
        }
        NotificationHistoryDB notificationHistoryDB = new NotificationHistoryDB(HomeLauncher.this);
        JSONArray notifications = notificationHistoryDB.select();
        // E.g. three stored notifications show Notifications(3), and an empty history shows
        // Notifications(0).
        if(notifications.length() >0){
            notification_text.setText("Notifications("+ notifications.length()+")");
        }else{
            notification_text.setText("Notifications("+ 0+")");
        }
    }

    /**
     * One receiver handles three actions; it is registered not exported, so the two custom actions
     * are only accepted from this app, while the system still delivers the unlock broadcast.
     */
    private void initializeIntentRecievers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After unlock, applies the exit button's rule: enrolled, sign-on true and at
                // least one stored user open LoginActivity. Any failure reading the device row
                // leaves status empty, so nothing happens.
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                    DeviceDB deviceDB = new DeviceDB(context);
                    String status = "";
                    try {
                        status = deviceDB.select().getJSONObject(0).getString("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (status.equalsIgnoreCase("enrolled")) {
                        try {
                            JSONArray configArray = new ConfigurationPolicyDB(context).select();
                            JSONObject configObject = configArray.getJSONObject(0);
                            if(configObject != null && configObject.getString("user_sign_on").equalsIgnoreCase("true")){
                                UserDB userDB = new UserDB(context);
                                JSONArray array = userDB.select();
                                if(array != null){
                                    if (array.length() > 0) {
                                        Intent in = new Intent(context, LoginActivity.class);
                                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(in);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.UNENROLL")) {
                    // Runs in the background; on success it wipes app data and finishes this
                    // activity.
                    new Unenroll().execute();
                }
                if(intent.getAction().equalsIgnoreCase("in.renroza.kardamom.UPDATE_HOME_SCREEN")){
                    // Uses mContext, the activity, rather than the receiver's context.
                    updateHomeApps(mContext);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("in.renroza.kardamom.UNENROLL");
        intentFilter.addAction("in.renroza.kardamom.UPDATE_HOME_SCREEN");
        // Only the first instance to get here registers; a failed registration leaves the flag
        // false, so a later onCreate tries again.
        if(!receiver_registered){
            try {
                ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                receiver_registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared flag is reset whether or not unregistering succeeds, so the next onCreate
        // registers again.
        if(receiver_registered){
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver_registered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops collapseNow from posting and ends a running collapse loop at its next pass.
        isPaused = true;
        // Unregisters only when the flag says a registration happened, since unregistering an
        // unknown receiver throws; a launcher that is only paused keeps hearing the broadcasts.
        if(receiver_registered && isFinishing()){
            unregisterReceiver(broadcastReceiver);
            receiver_registered = false;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Lets collapseNow act again but does not restart a loop by itself.
        isPaused = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // a MAIN intent not brought to front means the home button was pressed
        if (Intent.ACTION_MAIN.equals(intent.getAction())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            // Logging is the only reaction; the activity stays as it is.
            Log.d("Kardamom", "Home pressed");
        }
    }

    /**
     * Clears device restrictions in the background. Only if that succeeds does it log an UNENROLL
     * entry and return success, after which onPostExecute wipes data and finishes. If clearing
     * throws, it returns failed and the launcher keeps running with its data intact; a failure to
     * write the log does not change the result.
     */
    public class Unenroll extends AsyncTask<String, Void, String> {
        public Unenroll() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                DeviceHelper.ClearAllRestrictions(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                return "failed";
            }
            try {
                ActivityLogDB activityLog = new ActivityLogDB(mContext);
                // hh with a gives 12-hour time with an AM/PM marker, formatted in the default
                // locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                String stringDate = dateFormat.format(new Date());
                activityLog.setActivityLog(ActivityLogDB.UNENROLL, "", "Policies Removed", ActivityLogDB.SUCCESS, stringDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("success")) {
                // Data is wiped before finish, while mContext is still the live activity.
                clearApplicationData(mContext);
                finish();
            }
        }
    }
    /**
     * Treats the cache directory's parent as the app's data directory and deletes every entry in
     * it except lib, the cache itself included.
     */
    public static void clearApplicationData(Context mContext) {
        File cache = mContext.getCacheDir();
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
     * Removes files, then the directories they emptied; returns false if any delete fails.
     */
    public static boolean deleteFile(File file) {
        // Starts true, so a null file or an empty directory counts as success. E.g. a directory
        // holding one file whose delete fails returns false, and the directory's own delete then
        // fails too because it is not empty.
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call sits left of && so every child is still attempted after
                    // an earlier failure.
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
                // delete() also comes first so the directory is tried even after a child failed.
                deletedAll = file.delete() && deletedAll;
            } else {
                deletedAll = file.delete();
            }
        }
        return deletedAll;
    }
    /**
     * Left empty so Back never leaves the home screen.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Hides the navigation bar in sticky immersive mode; a swipe shows it briefly and it hides
     * again.
     */
    public void hideStatusBar(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    /**
     * Clears the system UI flags, shows the action bar and forces a non-fullscreen window.
     */
    public void showStatusBar(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getSupportActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    // places a touch-swallowing overlay over the status bar area
    public void preventExpansion(){
        WindowManager manager = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // From Android O apps must use TYPE_APPLICATION_OVERLAY for such windows; both types need
        // the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        localLayoutParams.gravity = Gravity.TOP;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and touches outside the strip reach
        // other windows; LAYOUT_IN_SCREEN lets the strip cover the status bar area.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // 50 scaled pixels, e.g. 150 px at a scale of 3.0; scaledDensity also follows the user's
        // font size setting.
        localLayoutParams.height = (int) (50 * scale);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        // Saved in statusBarOverlay before adding, so allowStatusBarExpansion removes this view.
        customViewGroup view = statusBarOverlay = new customViewGroup(this);

        manager.addView(view, localLayoutParams);
    }
    /**
     * Must follow preventExpansion, because removeView needs the view that was added.
     */
    public void allowStatusBarExpansion(){
        customViewGroup view = statusBarOverlay;
        WindowManager manager = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));
        manager.removeView(view);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records focus for collapseNow, which collapses only while this is false.
        currentFocus = hasFocus;
    }
    /**
     * While the window lacks focus and the activity is not paused, waits 300 ms, then collapses
     * the status bar panels through the hidden StatusBarManager methods via reflection, repeating
     * every 10 ms until focus returns, the activity pauses or isAdmin is set.
     */
    public void collapseNow() {
        //Initialize it
        if(collapseNotificationHandler == null){
            collapseNotificationHandler = new Handler();
        }
        if(!currentFocus && !isPaused){
            collapseNotificationHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    Object statusBarService = getSystemService("statusbar");
                    Method collapse = null;
                    Class<?> statusbarManager;
                    try {
                        statusbarManager = Class.forName("android.app.StatusBarManager");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        statusbarManager = null;
                    }
                    try {
                        // Above Jelly Bean the method is collapsePanels; older versions call it
                        // collapse.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
                            collapse = statusbarManager.getMethod("collapsePanels");
                        } else{
                            collapse = statusbarManager.getMethod("collapse");
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    collapse.setAccessible(true);

                    try {
                        collapse.invoke(statusBarService);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // The state is rechecked on each pass, so regaining focus, pausing or isAdmin
                    // ends the loop; the exit button also removes queued posts.
                    if (!currentFocus && !isPaused && !isAdmin) {
                        collapseNotificationHandler.postDelayed(this, 10L);
                    }
                }
            }, 300L);
        }
    }
    /**
     * Empty view group used as the status bar overlay; it lays out nothing and intercepts every
     * touch event it receives.
     */
    public class customViewGroup extends ViewGroup {

        public customViewGroup(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            Log.v("customViewGroup", "**********Intercepted");
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }
}
