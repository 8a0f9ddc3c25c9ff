/*
 * Drives the enrolled app through events that reach it from outside. These include location fixes
 * and geofence exits sent through the PendingIntents the policy sync registered, system and vendor
 * broadcasts, a push message, the lock screen service, PasswordActivity and the process-wide crash
 * handler. Every test starts with a fresh management server and an enrolment with the demo company
 * made in setUp. Each then checks the device tables, what the server received, or which services
 * and activities were started, usually after JobSupport.settle or waitFor. Two tests swap in
 * shadows through @Config, one refusing windows and one supplying a security log event.
 */
package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.view.WindowManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLocationDB;
import in.renroza.kardamom.database.GeoFenceDB;
import in.renroza.kardamom.database.SecuritylogDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.listeners.GeoFenceService;
import in.renroza.kardamom.listeners.LocationUpdatesBroadcastReceiver;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.PasswordActivity;
import in.renroza.kardamom.register.SetupScreen;
import in.renroza.kardamom.samsung_kde.CredentialStorage;
import in.renroza.kardamom.services.AlarmFunctions;
import in.renroza.kardamom.services.AlarmServiceForeground;
import in.renroza.kardamom.services.LockScreenService;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import mgmtserver.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowEventLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Location and geofence, the device events that the system
 * delivers to the app's receivers, the lock screen, the password request and the crash restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsJobsTest {

    private Application app;
    private ManagementServer server;
    /**
     * The default uncaught-exception handler is process-wide, and the crash test leaves the one
     * installed after MainActivity starts. It is saved here and restored in tearDown so that
     * handler does not reach later tests.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = JobSupport.startServer(app);
        // Every test assumes this enrolment; its result is not checked here.
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        server.stop();
    }

    /**
     * Takes the first device row, so the tests rely on enrolment leaving exactly one device.
     */
    private JSONObject device() throws Exception {
        return new DeviceDB(app).select().getJSONObject(0);
    }

    /**
     * Changes one column of that device row, addressed by the row's id.
     */
    private void updateDevice(String column, String value) throws Exception {
        ContentValues values = new ContentValues();
        values.put(column, value);
        new DeviceDB(app).UpdateRecord(device().getString("id"), values);
    }

    /**
     * A fix from the "fused" provider; time is in milliseconds, which is what orders the fixes the
     * tests hand in.
     */
    private static Location fix(double lat, double lng, long time) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    /** The pending broadcast that the policy sync handed to Play services, as the host keeps it. */
    private PendingIntent registered(Intent intent) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
        // proves the sync registered one matching this intent and request code 0. FLAG_MUTABLE
        // lets send() merge the fill-in extras into it.
        PendingIntent pending = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("not registered: " + intent, pending);
        return pending;
    }

    /** Hands fixes to the location receiver through the pending broadcast that the policy sync registered. */
    private void deliverLocations(Location... fixes) throws Exception {
        // The fill-in intent carries the LocationResult under the extra key the location receiver
        // reads. It only reaches the receiver because the registered PendingIntent is mutable.
        registered(new Intent(app, LocationUpdatesBroadcastReceiver.class).setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES))
                .send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fixes))));
        JobSupport.settle(100);
    }

    /**
     * The policy's location updates arrive at their receiver, are stored and pushed;
     * a LOCATION_UPDATE push sends the current fix, and the next upload sends only the newer points.
     */
    @Test
    public void locationUpdatesAreStoredAndPushed() throws Exception {
        // Worked case: fixes at now - 60000 and now are both stored, giving 2 rows. The first
        // upload sends both, with 28.6239 second. After one more fix at now + 1, the second upload
        // sends only that point, 28.6339.
        long now = System.currentTimeMillis();
        deliverLocations(fix(28.6139, 77.2090, now - 60000), fix(28.6239, 77.2090, now));
        assertEquals(2, new DeviceLocationDB(app).select().length());

        new AlarmFunctions().UpdateDeviceLocations(app);
        assertTrue(JobSupport.waitFor(() -> !server.received("device_location/push").isEmpty()));
        JSONArray locations = server.received("device_location/push").get(0).getJSONArray("data").getJSONObject(0).getJSONArray("locations");
        assertEquals(2, locations.length());
        assertEquals("28.6239", locations.getJSONObject(1).getString("lat"));

        // One more point arrives, the server asks where the device is now, and the next upload sends only the new point.
        deliverLocations(fix(28.6339, 77.2090, now + 1));
        // Location permissions and an enabled GPS provider are set up only before the
        // LOCATION_UPDATE push. The two stored fixes above reached the receiver without them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.setupService(KardamomFMS.class).onMessageReceived(
                new RemoteMessage.Builder("server@fcm.example").addData("command", "LOCATION_UPDATE").build());
        // Letting the push handling settle first means a location listener can be in place before
        // simulateLocation, which only reaches registered listeners.
        JobSupport.settle(100);
        Location current = new Location(LocationManager.GPS_PROVIDER);
        current.setLatitude(28.7);
        current.setLongitude(77.3);
        shadowOf(locationManager).simulateLocation(current);
        assertTrue(JobSupport.waitFor(() -> !server.received("updateDeviceLocation").isEmpty()));
        // The server gets the simulated fix, compared within 0.001, and the device row keeps the
        // longitude as the string "77.3".
        assertEquals(28.7, server.received("updateDeviceLocation").get(0).getDouble("lat"), 0.001);
        assertEquals("77.3", device().getString("lng"));

        new AlarmFunctions().UpdateDeviceLocations(app);
        assertTrue(JobSupport.waitFor(() -> server.received("device_location/push").size() == 2));
        locations = server.received("device_location/push").get(1).getJSONArray("data").getJSONObject(0).getJSONArray("locations");
        assertEquals(1, locations.length());
        assertEquals("28.6339", locations.getJSONObject(0).getString("lat"));
    }

    /** Play services reports leaving the registered geofence; the violation is logged and pushed. */
    @Test
    public void leavingTheGeofenceRaisesTheViolation() throws Exception {
        // Rebuilds the first stored geofence by its name, centre and radius as an exit-only fence
        // that never expires, so it matches what was registered.
        JSONObject fence = new GeoFenceDB(app).select().getJSONObject(0);
        Geofence geofence = new Geofence.Builder().setRequestId(fence.getString("name"))
                .setCircularRegion(fence.getDouble("lat"), fence.getDouble("lng"), (float) fence.getDouble("radius"))
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The geofence is marshalled from a Parcel into bytes and put in a one-item list, the form
        // of the geofence_list extra. The parcel is recycled once its bytes are copied out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();

        // Uses the GeoFenceService PendingIntent that the sync registered, filled in with an exit
        // transition and the marshalled fence.
        registered(new Intent(app, GeoFenceService.class)).send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list));
        JobSupport.settle(100);

        assertTrue(JobSupport.waitFor(() -> server.received("activity_log/push").toString().contains("Exited Geofence!!")));
    }

    /**
     * After boot, a device left locked gets the lock screen over everything; a
     * second start keeps one, and the service's end takes it off.
     */
    @Test
    public void bootWithLockStatusShowsTheLockScreen() throws Exception {
        // The device row is marked locked before boot, so the boot handling finds lock_status
        // "true".
        updateDevice("lock_status", "true");
        AlarmServiceForeground foreground = Robolectric.buildService(AlarmServiceForeground.class).create().get();
        // Binding to AlarmServiceForeground from the app returns this created instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmServiceForeground.class), foreground.onBind(null));
        // Clears earlier starts so the two getNextStartedService calls below see only what the
        // boot broadcast started, in order.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        JobSupport.settle(100);

        assertEquals(new ComponentName(app, AlarmServiceForeground.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(new ComponentName(app, LockScreenService.class), shadowOf(app).getNextStartedService().getComponent());
        // Start id 1 is the first start; the window manager shadow is taken from the service's own
        // context, where its view is added.
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(lock.get().getSystemService(WindowManager.class));
        List<android.view.View> views = windows.getViews();
        assertEquals(1, views.size());
        // The one window is the lock screen layout, found by its lock_screen_call view.
        assertNotNull(views.get(0).findViewById(in.renroza.kardamom.R.id.lock_screen_call));
        // A second start with id 2 must not add another window: the count stays at 1.
        lock.startCommand(0, 2);
        assertEquals(1, windows.getViews().size());
        // Destroying the service removes its window, leaving the shadow with none.
        lock.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    /** The platform refuses the lock screen's window type to apps, as Android 8 and later do. */
    @Implements(className = "android.view.WindowManagerImpl")
    public static class RefusedOverlay extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
            // Every addView through this shadow fails with BadTokenException, so any window the
            // lock screen service asks for is refused.
            throw new WindowManager.BadTokenException("permission denied for window type 2010");
        }
    }

    /** Where the lock screen's window is refused, the service ends instead of starting itself again. */
    @Test
    @Config(shadows = RefusedOverlay.class)
    public void refusedLockScreenIsNotRestarted() throws Exception {
        // Cleared first so a self-restart would show as a started service; none is found and the
        // service stopped itself.
        shadowOf(app).clearStartedServices();
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).get();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Joining a blacklisted Wi-Fi network disconnects and forgets it and logs the violation. */
    @Test
    public void connectivityToBlacklistedWifiIsRefused() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration hotspot = new WifiConfiguration();
        // WifiConfiguration SSIDs carry literal double quotes, while the WifiInfo SSID is set
        // bare. The app's handling has to match the two forms to find and remove the saved
        // network.
        hotspot.SSID = "\"Free-Hotspot\"";
        wifi.addNetwork(hotspot);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Free-Hotspot");
        shadowOf(wifi).setConnectionInfo(info);
        // A connected Wi-Fi network as the active network, so the connectivity broadcast sees
        // Wi-Fi in use with the hotspot as the connection info.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        JobSupport.settle(100);

        // Both effects are checked: the saved network list is emptied and the activity log names
        // the blocked SSID.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(new ActivityLogDB(app).select().toString().contains("Blocked Wifi : Free-Hotspot"));
    }

    /** The kiosk result from Knox marks the device as in kiosk mode. */
    @Test
    public void kioskResultMarksTheDevice() throws Exception {
        // The result broadcast carries no extras; its action alone turns kiosk_status into "true".
        app.sendBroadcast(new Intent("edm.intent.action.enable.kiosk.mode.result").setPackage(app.getPackageName()));
        JobSupport.settle(100);
        assertEquals("true", device().getString("kiosk_status"));
    }

    /** The Knox enrolment provider that hands the UMC payload to the app. */
    public static class LaunchParams extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; the test sets the
         * payload before setupContentProvider.
         */
        static String payload;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row: the payload the test set and a fixed secret "umc-secret", under the column
            // names the app reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{"KEY_APP_PAYLOAD", "KEY_APP_SECRET"});
            cursor.addRow(new Object[]{payload, "umc-secret"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: type lookups give null, and insert, delete and update
            // change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The Knox UMC launch stores the payload's login URL and the secret, and starts the app. */
    @Test
    public void umcLaunchStoresThePayload() throws Exception {
        // The loginurl gets a "/umc" suffix so the stored URL can be told apart from the server's
        // plain url() used at enrolment.
        LaunchParams.payload = new JSONObject().put("loginurl", server.url() + "/umc").toString();
        // Registered under the authority the app queries for its launch parameters.
        Robolectric.setupContentProvider(LaunchParams.class, "com.sec.enterprise.knox.cloudmdm.smdms.provider");

        app.sendBroadcast(new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP").setPackage(app.getPackageName()));
        JobSupport.settle(100);

        CredentialStorage storage = new CredentialStorage(app);
        assertEquals(server.url() + "/umc", storage.getLoginUrl());
        assertEquals("umc-secret", storage.getAppSecret());
        // After storing, the app starts its own launcher activity, compared by component.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** A device policy service that has one security event to give. */
    @Implements(DevicePolicyManager.class)
    public static class DpmWithSecurityLogs extends ShadowDevicePolicyManager {
        @Implementation
        protected List<SecurityLog.SecurityEvent> retrieveSecurityLogs(ComponentName admin) {
            // SecurityEvent has no public constructor here, so one is built by reflection with id
            // 1 and no data. Its mEvent field is then set to an EventLog event carrying the
            // shell-command tag and the text "ls".
            SecurityLog.SecurityEvent event = ReflectionHelpers.callConstructor(SecurityLog.SecurityEvent.class,
                    ClassParameter.from(long.class, 1L), ClassParameter.from(byte[].class, new byte[0]));
            ReflectionHelpers.setField(event, "mEvent", new ShadowEventLog.EventBuilder(SecurityLog.TAG_ADB_SHELL_CMD, "ls")
                    .setTimeNanos(1700000000000L * 1000000L).build());
            return Collections.singletonList(event);
        }
    }

    /** Provisioning complete keeps the admin extras and opens the setup; security logs are stored. */
    @Test
    @Config(shadows = DpmWithSecurityLogs.class)
    public void deviceAdminEventsReachAdminReceiver() throws Exception {
        // The provisioning and security-log broadcasts are aimed at this admin component.
        ComponentName admin = JobSupport.makeDeviceOwner(app);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("company_key", JobSupport.COMPANY_KEY);
        extras.putString("loginurl", server.url());
        // The admin extras bundle carries the company key and the server URL, as provisioning
        // would hand them over.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
        JobSupport.settle(100);
        // The company key from the extras is stored in the app payload under
        // provision_company_key.
        assertEquals(JobSupport.COMPANY_KEY, new JSONObject(new CredentialStorage(app).getAppPayload()).getString("provision_company_key"));
        assertEquals(new ComponentName(app, SetupScreen.class), shadowOf(app).getNextStartedActivity().getComponent());

        TimeZone zone = TimeZone.getDefault();
        // The default zone is moved off UTC only while the broadcast is handled and is restored in
        // finally, so other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_SECURITY_LOGS_AVAILABLE).setComponent(admin));
            JobSupport.settle(100);
        } finally {
            TimeZone.setDefault(zone);
        }
        JSONObject log = new SecuritylogDB(app).select().getJSONObject(0);
        assertEquals(String.valueOf(SecurityLog.TAG_ADB_SHELL_CMD), log.getString("tag"));
        assertTrue(log.getString("value").contains("ls"));
        // The expected log_time ends in Z despite the non-UTC default zone, so the stored time
        // must not follow the default zone.
        assertEquals("2023-11-14T22:13:20.000Z", log.getString("log_time"));
    }

    private PasswordActivity askPassword(String caller) {
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class);
        // The calling package is set before setup(), because setup() runs the whole lifecycle, and
        // the caller is already in place when onCreate runs.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    /** The package named in the device policy gets the server's device password; another caller the error. */
    @Test
    public void passwordGoesOnlyToThePolicyPackage() throws Exception {
        // com.example.locker is the package named in the server's device policy; it gets result
        // code 200 with the password and the registered IMEI, and the activity finishes.
        PasswordActivity answered = askPassword("com.example.locker");
        assertEquals(200, shadowOf(answered).getResultCode());
        assertEquals("4321", shadowOf(answered).getResultIntent().getStringExtra("password"));
        assertEquals(JobSupport.IMEI, shadowOf(answered).getResultIntent().getStringExtra("registered_imei"));
        assertTrue(answered.isFinishing());

        // Any other caller gets result code 404 with no password extra.
        PasswordActivity refused = askPassword("com.example.other");
        assertEquals(404, shadowOf(refused).getResultCode());
        assertFalse(shadowOf(refused).getResultIntent().hasExtra("password"));
    }

    /** A crash after MainActivity started schedules MainActivity again two seconds later. */
    @Test
    public void crashSchedulesTheRestart() throws Exception {
        // Starting MainActivity is what leaves the handler read on the next line as the default.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws so an exit from the handler ends in an exception instead of stopping
        // the test JVM. The empty checkPermission lets every other check pass, including putting
        // the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } catch (SecurityException exit) {
            // The handler ends by exiting with status 2, seen here as the exception's message.
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        // Keeps the last scheduled alarm whose PendingIntent starts an activity, skipping alarms
        // the app set for other work.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (scheduled.operation != null && shadowOf(scheduled.operation).isActivity()) {
                alarm = scheduled;
            }
        }
        assertNotNull("no restart scheduled", alarm);
        // An RTC alarm, set against wall-clock time.
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(app, MainActivity.class), restart.getComponent());
        // The restart intent targets MainActivity and carries crash=true; the crashed activity is
        // left finishing.
        assertTrue(restart.getBooleanExtra("crash", false));
        assertTrue(activity.isFinishing());
    }
}
