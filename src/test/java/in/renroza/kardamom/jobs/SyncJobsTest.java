package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.helpers.AlarmHelper;
import in.renroza.kardamom.helpers.AppUpdateHelper;
import in.renroza.kardamom.listeners.PackageInstalledListener;
import in.renroza.kardamom.services.DataSyncAlarmService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * Policy sync and enforcement, the periodic sync, app install and update.
 * The stand-in's data is copied into a folder that also serves the APKs, with a newer build of this
 * app than the running one.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final String SURVEY = "com.example.fieldsurvey";

    private Application app;
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("sync-jobs").toFile();
        new File(folder, "apps").mkdirs();
        Files.write(new File(folder, "apps/" + SURVEY + ".apk").toPath(), "survey apk".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "apps/in.renroza.kardamom.apk").toPath(), "kardamom apk".getBytes(StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/mgmtserver/server-data.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("app_update").put("version_code", 76);
        // the demo company enrols its devices without waiting for approval
        data.getJSONObject("companies").getJSONObject(JobSupport.COMPANY_KEY).put("enrollment_status", "enrolled");
        File dataFile = new File(folder, "server-data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));

        server = JobSupport.startServer(app, dataFile);
        admin = JobSupport.makeDeviceOwner(app);
        dpm = app.getSystemService(DevicePolicyManager.class);
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The details of the activity log rows of a type, kept or already pushed (pushed rows are deleted). */
    private Set<String> logged(String type) throws Exception {
        Set<String> details = new HashSet<>();
        JSONArray rows = new ActivityLogDB(app).select();
        for (JSONObject body : server.received("activity_log/push")) {
            for (int i = 0; i < body.getJSONArray("data").length(); i++) {
                rows.put(body.getJSONArray("data").get(i));
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("type").equals(type)) {
                details.add(rows.getJSONObject(i).getString("details"));
            }
        }
        return details;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The installer's answer to the app's session, as the system sends it. */
    private void installerAnswers(String pkg) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertTrue(JobSupport.waitFor(() -> installer.getAllSessions().stream().anyMatch(s -> pkg.equals(s.getAppPackageName()))));
        int session = installer.getAllSessions().stream().filter(s -> pkg.equals(s.getAppPackageName())).findFirst().get().getSessionId();
        app.sendBroadcast(new Intent(AppUpdateHelper.ACTION_INSTALL_RESULT).setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    }

    /** The policy-sync broadcast pulls the policy, stores it and enforces it; violations are logged. */
    @Test
    public void policySyncStoresAndEnforcesThePolicy() throws Exception {
        install("com.example.casualgame");
        new DevicePolicyDB(app).deleteAll();

        app.sendBroadcast(new Intent("in.renroza.kardamom.POLICY_SYNC").setPackage(app.getPackageName()));
        assertTrue(JobSupport.waitFor(() -> dpm.getCameraDisabled(admin)));

        assertEquals(1, server.received("policy/pull").size());
        assertEquals("false", new DevicePolicyDB(app).select().getJSONObject(0).getString("camera"));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.casualgame"));
        assertTrue(logged(ActivityLogDB.POLICY_VIOLATION).contains("Blocked Apps : com.example.casualgame"));
    }

    /**
     * The sync alarm fires; the pass checks the SIM, the app update and the offline limit,
     * pushes device data and logs and pulls the policy. A SIM removed while the server is down
     * stays to be reported.
     */
    @Test
    public void syncAlarmRunsThePeriodicSync() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setIccId("8991101200003204510").buildSubscriptionInfo()));

        AlarmHelper.startDataSyncAlarm(app);
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        alarm.send();
        assertTrue(JobSupport.waitFor(() -> !server.received("activity_log/push").isEmpty() && !server.received("device/push").isEmpty()));

        assertTrue(server.received("checkAppUpdate").size() >= 1);
        assertEquals(1, server.received("policy/pull").size());
        // never synced, so the offline limit is passed and the device locked
        assertTrue(logged(ActivityLogDB.LOCK_DEVICE).contains("offline"));
        // the new SIM reported by SMS to the support phone of the device policy
        String sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).getLastSentTextMessageParams().getText();
        assertTrue(sms, sms.contains(JobSupport.IMEI) && sms.contains("8991101200003204510"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("8991101200003204510", prefs.getString("sim1id", "null"));

        // the SIM leaves slot 0 while the server is down
        server.stop();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(java.util.Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).setIccId("8991101200003204528").buildSubscriptionInfo()));
        alarm.send();
        assertTrue(JobSupport.waitFor(() -> prefs.getInt(prefs.getString("serverurl", "") + "/updateMobile", 0) == 1));
        JobSupport.settle(200);
        assertEquals("8991101200003204510", prefs.getString("sim1id", "null"));
    }

    /** The sync service finds a newer build of this app on the server, downloads and installs it. */
    @Test
    public void syncServiceUpdatesTheApp() throws Exception {
        Robolectric.buildService(DataSyncAlarmService.class, new Intent(DataSyncAlarmService.ACTION_BACKGROUNDSYNC))
                .create().startCommand(0, 1);

        installerAnswers(app.getPackageName());
        assertTrue(JobSupport.waitFor(() -> logged(ActivityLogDB.INSTALL_SUCCESS).contains(app.getPackageName())));
        assertEquals(1, server.received("checkAppUpdate").size());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "in.renroza.kardamom.apk").exists());
    }

    /**
     * A required app of the app policy is downloaded, installed through a PackageInstaller
     * session, and once the system reports it added, its policy is applied and the install logged.
     */
    @Test
    @Config(shadows = SyncJobsTest.DownloadsWithType.class)
    public void requiredAppIsDownloadedInstalledAndItsPolicyApplied() throws Exception {
        app.sendBroadcast(new Intent("in.renroza.kardamom.POLICY_ENFORCE").setPackage(app.getPackageName()));
        assertTrue(JobSupport.waitFor(() -> new AppPolicyDB(app).select("package_name = ?", new String[]{SURVEY}, null, null, null)
                .getJSONObject(0).optString("status").equals("in progress")));

        // the system's download service fetches the file from the server and reports it done
        long id = new AppPolicyDB(app).select("package_name = ?", new String[]{SURVEY}, null, null, null).getJSONObject(0).getLong("download_id");
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(request);
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.copy(in, new File(download.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        installerAnswers(SURVEY);
        assertTrue(JobSupport.waitFor(() -> logged(ActivityLogDB.INSTALL_SUCCESS).contains(SURVEY)));
        install(SURVEY);
        // the system's broadcast (Robolectric does not match the receiver's package: data filter)
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SURVEY)).setClass(app, PackageInstalledListener.class));
        assertTrue(JobSupport.waitFor(() -> dpm.isUninstallBlocked(admin, SURVEY)));
        assertEquals("installed", new AppPolicyDB(app).select("package_name = ?", new String[]{SURVEY}, null, null, null)
                .getJSONObject(0).getString("status"));

        // the device policy's package, which the app policy does not list, takes no other entry's settings
        install("com.example.locker");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.locker")).setClass(app, PackageInstalledListener.class));
        JobSupport.settle(100);
        assertFalse(dpm.isUninstallBlocked(admin, "com.example.locker"));
    }

    /** Robolectric's downloads lack the media type column, which the app reads from the finished download. */
    @Implements(DownloadManager.class)
    public static class DownloadsWithType extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getColumnIndex(String column) {
                    return DownloadManager.COLUMN_MEDIA_TYPE.equals(column) ? 100 : super.getColumnIndex(column);
                }

                @Override
                public String getString(int column) {
                    return column == 100 ? "application/vnd.android.package-archive" : super.getString(column);
                }
            };
        }
    }
}
