package in.renroza.kardamom.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.listeners.BootListener;
import in.renroza.kardamom.listeners.DataSyncAlarmReceiver;
import in.renroza.kardamom.listeners.IntentReceiver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void bootSetsSyncAlarmWithStoredInterval() throws Exception {
        new SyncPolicyDB(context).updateSyncPolicy(new JSONObject().put("policy_frequency", 30).put("device_frequency", 60)
                .put("location_frequency", -1).put("max_offline_days", 5));

        new BootListener().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(TimeUnit.MINUTES.toMillis(30), alarm.getIntervalMs());
        assertEquals(DataSyncAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void locationFixReachesUpdateLocation() throws Exception {
        addDevice();
        IntentReceiver.UpdateLocation(context);

        simulateFix(12.5, 77.25);

        JSONObject device = waitForDeviceLat();
        assertEquals("12.5", device.getString("lat"));
        assertEquals(0, shadowLocationManager().getLocationUpdateListeners().size());
    }

    @Test
    public void noFixTimesOutAndEndsTheRequest() throws Exception {
        addDevice();
        IntentReceiver.UpdateLocation(context);
        assertEquals(1, shadowLocationManager().getLocationUpdateListeners().size());

        shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);

        assertEquals(0, shadowLocationManager().getLocationUpdateListeners().size());
        simulateFix(1.0, 2.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DeviceDB(context).select().getJSONObject(0).optString("lat").isEmpty());
    }

    @Test
    public void appFromPolicyDownloadedAndHandedToInstaller() throws Exception {
        final byte[] apk = "not really an apk, the installer here does not parse it".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apps/survey.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, apk.length);
                OutputStream out = exchange.getResponseBody();
                out.write(apk);
                out.close();
            }
        });
        server.start();
        try {
            String pkg = "com.example.survey";
            new AppPolicyDB(context).updateAppPolicy(context, new JSONArray().put(new JSONObject().put("name", "Survey")
                    .put("package_name", pkg).put("type", "required").put("version", "1")
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/survey.apk")));
            JSONObject app = new AppPolicyDB(context).select("package_name = ?", new String[]{pkg}, null, null, null).getJSONObject(0);

            // As SamsungHelper.DownloadAndInstallApp downloads (off the main thread) and
            // IntentReceiver installs.
            final boolean[] downloaded = {false};
            final String url = app.getString("url");
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloaded[0] = AppUpdateHelper.downloadnewFile(context, url, "com.example.survey.apk", "com.example.survey");
                }
            });
            worker.start();
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(20);
            }
            assertTrue(downloaded[0]);
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pkg + ".apk");
            assertEquals(apk.length, file.length());

            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            final List<Integer> committed = new ArrayList<>();
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                public void onCreated(int sessionId) {}
                public void onBadgingChanged(int sessionId) {}
                public void onActiveChanged(int sessionId, boolean active) {}
                public void onProgressChanged(int sessionId, float progress) {}
                public void onFinished(int sessionId, boolean success) {
                    committed.add(sessionId);
                }
            }, new Handler(Looper.getMainLooper()));

            assertTrue(AppUpdateHelper.InstallAPK(context, pkg + ".apk", pkg, null, "", file.getAbsolutePath(), false, "", 0));
            shadowOf(Looper.getMainLooper()).idle();

            List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
            assertEquals(1, sessions.size());
            assertEquals(pkg, sessions.get(0).getAppPackageName());
            assertEquals(sessions.get(0).getSessionId(), (int) committed.get(0));

            // The installer answers through the PendingIntent the app committed the session with.
            int id = sessions.get(0).getSessionId();
            PendingIntent result = PendingIntent.getBroadcast(context, id, new Intent(AppUpdateHelper.ACTION_INSTALL_RESULT)
                    .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            result.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            shadowOf(Looper.getMainLooper()).idle();

            app = new AppPolicyDB(context).select("package_name = ?", new String[]{pkg}, null, null, null).getJSONObject(0);
            assertEquals("installed", app.getString("status"));
            JSONArray logs = new ActivityLogDB(context).select();
            assertEquals(ActivityLogDB.INSTALL_SUCCESS, logs.getJSONObject(logs.length() - 1).getString("type"));
        } finally {
            server.stop(0);
        }
    }

    private void addDevice() {
        ContentValues values = new ContentValues();
        values.put("status", "enrolled");
        values.put("registered_imei", "350000000000001");
        new DeviceDB(context).CreateRecord(values);
    }

    private JSONObject waitForDeviceLat() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject device = new DeviceDB(context).select().getJSONObject(0);
            if (!device.optString("lat").isEmpty()) {
                return device;
            }
            Thread.sleep(20);
        }
        return new DeviceDB(context).select().getJSONObject(0);
    }

    private ShadowLocationManager shadowLocationManager() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The platform reports the fix on every enabled provider. */
    private void simulateFix(double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowLocationManager().simulateLocation(provider, location);
        }
    }
}
