/*
 * Drives the home launcher, the login screen, the settings grid, the web browser grid and the
 * notification listener under Robolectric, each test against a management server started fresh in
 * setUp and stopped in tearDown. Every test begins from the same state: JobSupport has started the
 * server and enrolled the app with the default keys, and the launcher's static admin flag is
 * cleared. Helpers install launchable packages into the shadow package manager, turn on user
 * sign-on in the stored configuration policy, and read which activity was started next. Tests then
 * click views and drain the main looper before asserting, so that posted work has run first.
 */
package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.NotificationHistoryDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.launcher.HomeLauncher;
import in.renroza.kardamom.services.NotificationListener;
import in.renroza.kardamom.settings.NotificationFragment;
import in.renroza.kardamom.settings.SettingsActivity;
import in.renroza.kardamom.usersignon.LoginActivity;
import in.renroza.kardamom.weblyt.WebBrowserActivity;
import in.renroza.kardamom.weblyt.WebViewFragment;
import in.renroza.kardamom.wifi.WifiFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import mgmtserver.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/** Home launcher, settings, web browser, device user sign-on, notification capture. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * The Robolectric application, used as the context for every database, system service and
     * shadow call in the tests.
     */
    private Application app;
    /**
     * Started per test in setUp and stopped in tearDown, so no test sees requests recorded by
     * another.
     */
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started before enrolment so that the enrolment which follows has a server
        // to reach.
        server = JobSupport.startServer(app);
        JobSupport.makeDeviceOwner(app);
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
        // A static field outlives a single test; the sign-on test sets it to true, so it is
        // cleared here to keep each test from depending on the order in which tests run.
        HomeLauncher.isAdmin = false;
    }

    @After
    public void tearDown() {
        // Stopping the server releases it so that the next test's setUp can start its own.
        server.stop();
    }

    /** An app installed with a launcher activity, as the system would list it. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The icon is registered so that the launcher's grid can draw a cell for this package.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable());
        // The activity name is arbitrary; only the MAIN/LAUNCHER filter below matters, because
        // that filter is what makes the activity appear in a query for launchable activities.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Builds a set of the package names of the adapter's ResolveInfo items, so that grid order and
     * repeated entries do not affect the comparison.
     */
    private Set<String> gridPackages(HomeLauncher launcher) {
        GridView grid = launcher.findViewById(R.id.home_launcher_gridview);
        Set<String> packages = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            packages.add(((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName);
        }
        return packages;
    }

    /** The device user sign-on as the server's configuration policy would turn it on, on an enrolled device. */
    private void enableSignOn() throws Exception {
        // Reads the first configuration-policy row. This assumes enrolment has stored at least one
        // row; on an empty table getJSONObject(0) throws. The flag is stored as the string "true",
        // not a boolean.
        JSONObject config = new ConfigurationPolicyDB(app).select().getJSONObject(0);
        config.put("user_sign_on", "true");
        new ConfigurationPolicyDB(app).updateConfigurationPolicy(config);
        DeviceDB deviceDB = new DeviceDB(app);
        ContentValues values = new ContentValues();
        values.put("status", "enrolled");
        // Updates the first device row, found by its id, to the enrolled status that sign-on
        // needs.
        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);
        // EnrollDeviceRequest asks for the device users; IntentReceiver stores the server's list.
        assertTrue(JobSupport.waitFor(() -> new UserDB(app).select().length() == 2));
    }

    /**
     * Returns the fragment now shown in the shared container, or null when none is shown.
     */
    private static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call moves to the
     * following launch. The method returns null when nothing was started, and also for action-only
     * intents that carry no explicit component.
     */
    private String nextStartedClass() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The grid holds this app and the required app only; settings and exit (to the login) open. */
    @Test
    public void launcherShowsAllowedAppsSettingsAndExit() throws Exception {
        // Two packages are installed, but only one of them is expected in the grid: casualgame has
        // to be filtered out, not merely missing.
        install("com.example.fieldsurvey");
        install("com.example.casualgame");
        enableSignOn();
        HomeLauncher launcher = Robolectric.buildActivity(HomeLauncher.class).setup().get();
        assertEquals(new HashSet<>(Arrays.asList("in.renroza.kardamom", "com.example.fieldsurvey")), gridPackages(launcher));
        // No notification has been stored yet, so the strip's count reads zero.
        assertEquals("Notifications(0)", ((TextView) launcher.findViewById(R.id.home_launcher_notification_text)).getText().toString());
        // an app removed before its cell is drawn leaves the cell without its icon
        shadowOf(app.getPackageManager()).removePackage("com.example.fieldsurvey");
        // No assertion follows this loop; it passes as long as getView returns without throwing
        // for the removed package. A null convertView forces a new cell for every position.
        GridView grid = launcher.findViewById(R.id.home_launcher_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) grid.getAdapter().getView(i, null, grid);

        launcher.findViewById(R.id.home_launcher_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedClass());
        View exit = launcher.findViewById(R.id.home_launcher_exit);
        // Sign-on was turned on above; the exit button is checked for visibility in that state
        // before it is clicked.
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedClass());
    }

    /**
     * Fills both fields and clicks the button on a fully set-up LoginActivity. The looper is then
     * drained so that any result posted to the main thread is applied before the caller asserts.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** A user from the server's list signs on; LAUNCH_HOME brings the launcher back. */
    @Test
    public void signOnWithServerUserOpensHome() throws Exception {
        enableSignOn();
        // Clears launches queued while the activity and services were being set up, so that
        // nextStartedClass sees only what the login itself starts.
        shadowOf(app).clearNextStartedActivities();
        LoginActivity login = login("admin", "admin");
        assertTrue(login.isFinishing());
        // Signing on as admin sets the launcher's static flag. setUp clears it again for the next
        // test.
        assertTrue(HomeLauncher.isAdmin);
        assertEquals(HomeLauncher.class.getName(), nextStartedClass());
    }

    /** A wrong password is refused with the code's message. */
    @Test
    public void signOnRefusesWrongPassword() throws Exception {
        enableSignOn();
        shadowOf(app).clearNextStartedActivities();
        // A user name paired with a wrong password. The error text must match the app's message
        // exactly, including the space and the two exclamation marks.
        LoginActivity login = login("field", "wrong");
        assertEquals("Please enter the correct password !!", ((TextView) login.findViewById(R.id.login_error_text)).getText().toString());
        assertFalse(login.isFinishing());
        // A refused sign-on must start no activity at all, which is why the queue was cleared
        // first.
        assertNull(nextStartedClass());
    }

    /** Once the device is enrolled with a company whose server lists no users, nobody signs on. */
    @Test
    public void signOnRefusedWithoutServerUsers() throws Exception {
        enableSignOn();
        // Re-enrols with a different company key. The wait that follows holds until the user table
        // has been emptied by the new server response.
        JobSupport.enroll(app, "KNOX-COMPANY", JobSupport.ENROLLMENT_KEY);
        assertTrue(JobSupport.waitFor(() -> new UserDB(app).select().length() == 0));
        shadowOf(app).clearNextStartedActivities();
        LoginActivity login = login("admin", "admin");
        assertEquals("User not found", ((TextView) login.findViewById(R.id.login_error_text)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(nextStartedClass());
    }

    /** The settings grid: Wi-Fi, mobile data, Bluetooth, torch, brightness, the notification history, back home. */
    @Test
    public void settingsGridDoesEachSetting() throws Exception {
        // A camera with id "0" lets the torch cell switch a torch the shadow can report on.
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // WRITE_SETTINGS is granted so that the brightness bar is allowed to write the system
        // setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // One active SIM subscription, with mobile data switched off, so the data cell can be seen
        // turning data on.
        ShadowSubscriptionManager.SubscriptionInfoBuilder sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sim.buildSubscriptionInfo()));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDataEnabled(false);

        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A single scan result puts one network at position 0 of the Wi-Fi list.
        // setAddNetworkFailure makes the platform refuse to add it.
        ScanResult office = new ScanResult();
        office.SSID = "Office-WiFi";
        shadowOf(wifi).setScanResults(Arrays.asList(office));
        shadowOf(wifi).setAddNetworkFailure();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GridView grid = settings.findViewById(R.id.settingsmain_gridview);
        // Grid positions, as the assertions below show: 0 is Wi-Fi, 1 mobile data, 2 Bluetooth, 3
        // torch.
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(settings) instanceof WifiFragment);
        // the platform refuses to add the network: nothing is enabled and the user is told
        ((ListView) settings.findViewById(R.id.wifi_list_view)).performItemClick(null, 0, 0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) password.findViewById(R.id.custom)).getChildAt(0)).setText("office-pass");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        assertEquals("Could not connect to Office-WiFi", ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The grid is looked up again after returning from the fragment, because the earlier
        // reference may no longer be the view on screen.
        grid = settings.findViewById(R.id.settingsmain_gridview);

        grid.performItemClick(null, 1, 1);
        assertTrue(telephony.isDataEnabled());
        grid.performItemClick(null, 2, 2);
        // Bluetooth is handed to the system settings screen by action alone, so its intent is read
        // directly; nextStartedClass would return null here.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        grid.performItemClick(null, 3, 3);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        ((SeekBar) settings.findViewById(R.id.settings_brightness)).setProgress(50);
        // A progress of 50 on the bar is expected to be stored as 100 in the system brightness
        // setting.
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        settings.findViewById(R.id.settingsmain_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(settings) instanceof NotificationFragment);
        // The first back press leaves the notification history. The second finishes the settings
        // screen, which starts the launcher again.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(HomeLauncher.class.getName(), nextStartedClass());
    }

    /** The URL policy's links in the grid; one opens in the web view. */
    @Test
    public void webBrowserOpensAllowedLink() throws Exception {
        // The grid shows the two entries of the URL policy that enrolment stored.
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        GridView grid = browser.findViewById(R.id.web_browser_main_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = ((WebViewFragment) screen(browser)).getView().findViewById(R.id.web_view);
        assertEquals("https://www.example.com", shadowOf(webView).getLastLoadedUrl());
        // links: a subdomain is allowed for this entry, another host is not
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example.net/");
        assertEquals("https://www.example.com", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.www.example.com/cart");
        assertEquals("https://shop.www.example.com/cart", shadowOf(webView).getLastLoadedUrl());
        // Gives the first entry a 4×4 icon, which its grid cell shows after returning to the grid.
        shadowOf(webView).getWebChromeClient().onReceivedIcon(webView, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        browser.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // the second entry allows no subdomain, but its own pages open; its cell shows no other entry's icon
        grid = browser.findViewById(R.id.web_browser_main_gridview);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((ImageView) cell.findViewById(R.id.web_browser_griditem_image)).getDrawable());
        // Passing the first cell as convertView reuses it for the second entry. A null drawable
        // shows that the adapter clears the recycled image instead of keeping the first entry's
        // icon.
        assertNull(((ImageView) grid.getAdapter().getView(1, cell, grid).findViewById(R.id.web_browser_griditem_image)).getDrawable());
        grid.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        webView = ((WebViewFragment) screen(browser)).getView().findViewById(R.id.web_view);
        // A page on the second entry's own host loads even though that entry allows no subdomain.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://intranet.example.org/news");
        assertEquals("https://intranet.example.org/news", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Builds a posted notification with id 1, no tag, channel "c", a fixed title and text, and the
     * given post time.
     */
    private static StatusBarNotification posted(String packageName, String title, long time) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText("Due today").build();
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, notification, Process.myUserHandle(), time);
    }

    /** A required app's notification is stored and shown in the launcher strip and the history. */
    @Test
    public void notificationFromAllowedAppIsStoredAndShown() throws Exception {
        install("com.example.fieldsurvey");
        // The listener is named in the enabled-listeners secure setting, as the system records a
        // listener the user has turned on.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        long now = System.currentTimeMillis();
        listener.onNotificationPosted(posted("com.example.fieldsurvey", "Survey", now));
        listener.onNotificationPosted(posted("com.example.casualgame", "Play now", now));
        // Only the installed, allowed app's notification is stored; the casualgame post adds no
        // row.
        assertEquals(1, new NotificationHistoryDB(app).select().length());

        HomeLauncher launcher = Robolectric.buildActivity(HomeLauncher.class).setup().get();
        // A launcher created after the post counts the stored row.
        assertEquals("Notifications(1)", ((TextView) launcher.findViewById(R.id.home_launcher_notification_text)).getText().toString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsmain_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(R.id.notification_fragment_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Survey", ((TextView) row.findViewById(R.id.notification_item_title)).getText().toString());
        // The date is formatted in the test's default time zone with the same dd-MM-yyyy pattern
        // that the row is expected to show.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(now)),
                ((TextView) row.findViewById(R.id.notification_item_date)).getText().toString());
    }
}
