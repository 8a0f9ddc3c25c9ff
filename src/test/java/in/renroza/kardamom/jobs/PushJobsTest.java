/*
 * Feeds Firebase push messages straight into the KardamomFMS service and checks what each command
 * does: requests reaching the local management server, rows stored or cleared, device-policy
 * actions, Wi-Fi hotspot state, an FTP upload and the screens that open. setUp starts a fresh
 * server, enrols the app and creates the service for every test. push puts the command under the
 * "command" data key, adds key/value extras in pairs, calls onMessageReceived and settles briefly.
 * Effects that arrive later are polled with JobSupport.waitFor.
 */
package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.firebase.messaging.RemoteMessage;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.SecuritylogDB;
import in.renroza.kardamom.database.TaskDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.listeners.Utils;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.services.AlarmServiceForeground;
import in.renroza.kardamom.services.LockScreenService;

import mgmtserver.ManagementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message for each command reaches its receiver, which does the command's work. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Provides the FTP server's home directory, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ManagementServer server;
    private KardamomFMS service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer(app);
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
        // setupService creates the service, so onMessageReceived can be called on it directly
        // without a Firebase connection.
        service = Robolectric.setupService(KardamomFMS.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Extras are read as alternating key and value. An odd count makes the last key look past the
     * end of the array and throws.
     */
    private void push(String command, String... extras) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.example").addData("command", command);
        for (int i = 0; i < extras.length; i += 2) {
            message.addData(extras[i], extras[i + 1]);
        }
        service.onMessageReceived(message.build());
        // A short settle before the caller's checks; slower effects are polled with waitFor
        // instead.
        JobSupport.settle(100);
    }

    /**
     * Returns the first device row. Tests read its lock and lost flags after each push.
     */
    private JSONObject device() throws Exception {
        return new DeviceDB(app).select().getJSONObject(0);
    }

    /** The commands IntentReceiver sends on to the server: each reaches its endpoint and stores or clears its rows. */
    @Test
    public void syncAndUploadCommandsReachTheServer() throws Exception {
        // Seeds one activity log row and one security log row so that the log pushes have content
        // to send and clear.
        new ActivityLogDB(app).setActivityLog(ActivityLogDB.UNENROLL, "", "from push", ActivityLogDB.SUCCESS, "2024-01-01 10:00:00 AM");
        JSONObject event = new JSONObject().put("tag", "210002").put("value", "adb").put("log_time", "2024-01-01T10:00:00.000Z");
        new SecuritylogDB(app).updateSecurityLogs(event);

        // A LinkedHashMap keeps the commands in insertion order, so they are pushed one after
        // another in the listed order.
        Map<String, String> endpoints = new LinkedHashMap<>();
        endpoints.put("DEVICE_UPDATE", "device/push");
        endpoints.put("POLICY_SYNC", "policy/pull");
        endpoints.put("PERMISSION_SYNC", "permission/pull");
        endpoints.put("TASK_ENFORCE", "getDeviceTasks");
        endpoints.put("UPDATE_DEVICE_USERS", "getDeviceUsers");
        endpoints.put("GLOBAL_SETTINGS_UPDATE", "getGlobalSettings");
        endpoints.put("ACTIVITY_LOG_UPDATE", "activity_log/push");
        endpoints.put("ACTION_LOG_UPDATE", "action_log/push");
        endpoints.put("SECURITY_LOGS_UPDATE", "security_log/push");
        endpoints.put("DEVICE_APP_UPDATE", "device_apps/push");
        for (Map.Entry<String, String> entry : endpoints.entrySet()) {
            push(entry.getKey());
            // Each command must produce at least one request at its endpoint before the next
            // command is pushed. The failure message names both.
            assertTrue(entry.getKey() + " did not reach " + entry.getValue(),
                    JobSupport.waitFor(() -> !server.received(entry.getValue()).isEmpty()));
        }
        // FETCH_DEVICE_APPS posts to the same endpoint that DEVICE_APP_UPDATE already reached, so
        // it is seen only as a second request.
        push("FETCH_DEVICE_APPS");
        assertTrue(JobSupport.waitFor(() -> server.received("device_apps/push").size() >= 2));

        assertEquals(JobSupport.IMEI, server.received("device/push").get(0).getJSONArray("data").getJSONObject(0).getString("registered_imei"));
        assertTrue(server.received("activity_log/push").toString().contains("from push"));
        assertTrue(server.received("device_apps/push").get(0).toString().contains(app.getPackageName()));
        // After the security log push, the local rows are expected to be deleted.
        assertTrue(JobSupport.waitFor(() -> new SecuritylogDB(app).select().length() == 0));
        assertTrue(JobSupport.waitFor(() -> new UserDB(app).select().length() == 2));
        assertEquals("1", new TaskDB(app).select().getJSONObject(0).getString("task_id"));
    }

    /** LOCK_DEVICE, LOST_DEVICE and WIPE_DATA reach AdminReceiver, which locks, shows the lost screen and wipes. */
    @Test
    public void lockLostAndWipeReachAdminReceiver() throws Exception {
        // The app is made device owner first, because locking and wiping go through
        // DevicePolicyManager.
        JobSupport.makeDeviceOwner(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

        push("LOCK_DEVICE");
        assertEquals("true", device().getString("lock_status"));
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());

        push("LOST_DEVICE");
        assertEquals("true", device().getString("lost_status"));
        // The lost command starts LockScreenService, read from the shadow's queue of started
        // services.
        assertEquals(new ComponentName(app, LockScreenService.class), shadowOf(app).getNextStartedService().getComponent());

        push("WIPE_DATA");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    /** START_HOTSPOT configures the hotspot and turns Wi-Fi off to start it; STOP_HOTSPOT leaves Wi-Fi as it is. */
    @Test
    public void startHotspotConfiguresTheHotspot() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts on, so the check that starting the hotspot turns it off shows a real
        // change.
        wifi.setWifiEnabled(true);

        push("START_HOTSPOT", "name", "FieldAP", "key", "secret123");
        assertEquals("FieldAP", wifi.getWifiApConfiguration().SSID);
        assertEquals("secret123", wifi.getWifiApConfiguration().preSharedKey);
        assertFalse(wifi.isWifiEnabled());

        // Wi-Fi is turned on again so the stop command can be seen leaving it on.
        wifi.setWifiEnabled(true);
        push("STOP_HOTSPOT");
        assertTrue(wifi.isWifiEnabled());
    }

    /** UPLOAD_DB uploads the app's database to the FTP server named in Utils. */
    @Test
    public void uploadDbSendsTheDatabaseOverFtp() throws Exception {
        File home = folder.newFolder("ftp");
        // Uploads are expected in this subfolder of the FTP home; the check below waits for
        // exactly one non-empty file in it.
        File logs = new File(home, "kardamom_kardamom_logs");
        logs.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The server listens on the standard FTP port on the loopback address, because only the
        // host is swapped in Utils below.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(Utils.UploadtoFtpServer.renrozaFTP_User);
        user.setPassword(Utils.UploadtoFtpServer.renrozaFTP_password);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Arrays.asList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        // The static FTP host is replaced with the local address and restored in finally, so later
        // tests see the original value even when an assertion fails.
        String url = Utils.UploadtoFtpServer.renrozaFTP_URL;
        Utils.UploadtoFtpServer.renrozaFTP_URL = "127.0.0.1";
        try {
            push("UPLOAD_DB");
            assertTrue(JobSupport.waitFor(() -> {
                File[] files = logs.listFiles();
                return files != null && files.length == 1 && files[0].length() > 0;
            }));
            File uploaded = logs.listFiles()[0];
            assertTrue(uploaded.getName().startsWith("kardamom_" + JobSupport.IMEI + "_"));
            // The file must begin with the SQLite header, which shows that the database file
            // itself was sent. ISO-8859-1 maps each byte to one character.
            assertTrue(new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
            // no copy left in shared storage for other apps to read
            assertFalse(new File(Environment.getExternalStorageDirectory(), "kardamom").exists());
        } finally {
            Utils.UploadtoFtpServer.renrozaFTP_URL = url;
            ftp.stop();
        }
    }

    /** UNENROLL reaches MainActivity's receiver: restrictions are lifted, the app data cleared and the activity closed. */
    @Test
    public void unenrollClearsTheApp() throws Exception {
        // The returned admin component is used to disable the camera, so the unenroll can be seen
        // lifting that restriction.
        ComponentName admin = JobSupport.makeDeviceOwner(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        dpm.setCameraDisabled(admin, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The database exists before the push, so its removal afterwards is the unenroll's doing.
        assertTrue(DatabaseHelper.doesDatabaseExist(app));

        push("UNENROLL");
        assertTrue(JobSupport.waitFor(activity::isFinishing));
        assertFalse(dpm.getCameraDisabled(admin));
        assertFalse(DatabaseHelper.doesDatabaseExist(app));
    }

    /** SET_PASSWORD reaches the device details screen, which opens the system's new-password screen. */
    @Test
    public void setPasswordOpensTheNewPasswordScreen() throws Exception {
        JobSupport.makeDeviceOwner(app);
        ContentValues values = new ContentValues();
        values.put("status", "enrolled");
        new DeviceDB(app).UpdateRecord(device().getString("id"), values);
        // A bind to AlarmServiceForeground is answered with that service's binder, so the
        // activity's bindService succeeds under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmServiceForeground.class),
                Robolectric.buildService(AlarmServiceForeground.class).get().mBinder);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        push("SET_PASSWORD");
        // The password screen is started for a result, so it is read from that queue and not from
        // the plain started-activity queue.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started.getAction());
    }
}
