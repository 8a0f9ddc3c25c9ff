/*
 * Tests the work account setup screen, file tasks from the server's push through the system
 * download manager to the file list, and the offline sync folder. Each test gets a fresh
 * management server, with the app made device owner in setUp. downloads is the app's external
 * Downloads folder, which holds both the downloaded files and the offline Kardamom folder.
 * Background work is awaited with JobSupport.waitFor, and the tests then check the screen, toasts,
 * database rows and the requests the server received.
 */
package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DownloadLogDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.filelyt.FileManagerActivity;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.register.SetupScreen;
import in.renroza.kardamom.services.AlarmFunctions;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The work account setup screen, the files of the server's file tasks,
 * and the offline sync folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

    /**
     * One package name links the offline config, the APK's archive info and the install session
     * check.
     */
    private static final String SURVEY = "com.example.fieldsurvey";

    private Application app;
    private ManagementServer server;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer(app);
        JobSupport.makeDeviceOwner(app);
        downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void install(String pkg, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_INSTALLED marks the package's application info as installed on the device.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * With Play Store and Play services current, SetupScreen's preparation runs its steps
     * in the background and its callbacks show the progress and the end (here the work account
     * API, which has no Play services to reach, fails) on the screen.
     */
    @Test
    public void setupScreenShowsWhereTheWorkingEnvironmentEnds() throws Exception {
        install("com.android.vending", 80700000);
        // Play services is installed at GOOGLE_PLAY_SERVICES_VERSION_CODE, the version the client
        // library itself expects, so the availability check finds it current.
        install("com.google.android.gms", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);

        SetupScreen screen = Robolectric.buildActivity(SetupScreen.class).setup().get();
        View exit = screen.findViewById(R.id.buttonexit);
        // Either outcome ends the wait: the exit button shown after a failure, or the activity
        // finishing.
        assertTrue(JobSupport.waitFor(() -> exit.getVisibility() == View.VISIBLE || screen.isFinishing()));

        // The progress text keeps the last step reached before the work account step failed.
        assertEquals("Updating Google Play Services : 80%", ((TextView) screen.findViewById(R.id.progresstext)).getText().toString());
        // The toast text is also the assertion message, so a failure shows what the screen
        // reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API"));
    }

    /** Without Play Store the preparation fails at once and the exit button shows. */
    @Test
    public void setupScreenWithoutPlayStoreOffersExit() throws Exception {
        // With no packages installed, preparation stops at the Play Store check.
        SetupScreen screen = Robolectric.buildActivity(SetupScreen.class).setup().get();
        assertTrue(JobSupport.waitFor(() -> screen.findViewById(R.id.buttonexit).getVisibility() == View.VISIBLE));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("PLAY_STORE_NOT_FOUND"));
    }

    /**
     * The server's push brings two file tasks, whose files the app hands to the system's
     * download manager; once one is done, the file screen lists both with their marks, opens the
     * downloaded one and tells that the other is not downloaded yet.
     */
    @Test
    public void fileTasksAreDownloadedListedAndOpened() throws Exception {
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
        // setupService creates the messaging service, and a data message with the command
        // TASK_ENFORCE is handed to it as a push would be.
        Robolectric.setupService(KardamomFMS.class).onMessageReceived(
                new RemoteMessage.Builder("server@fcm.example").addData("command", "TASK_ENFORCE").build());
        DownloadLogDB log = new DownloadLogDB(app);
        String[] handbook = {"handbook.pdf"};
        assertTrue(JobSupport.waitFor(() -> log.select("file_name = ?", handbook, null, null, null).length() == 1));

        // the system's download service fetches the file from the server and reports it done
        long id = log.select("file_name = ?", handbook, null, null, null).getJSONObject(0).getLong("download_id");
        // Shadow.extract exposes the request's source URI and its destination path.
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
        // The test does the download service's work by copying the served file to the request's
        // destination.
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            Files.copy(in, new File(download.getDestination().getPath()).toPath());
        }
        // The status is set before the broadcast because the receiver looks the download up by id
        // when it gets ACTION_DOWNLOAD_COMPLETE.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completed download is reported back to the server as a "completed" task status.
        assertTrue(JobSupport.waitFor(() -> server.received("updateTaskStatus").toString().contains("\"completed\"")));

        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        ListView list = files.findViewById(R.id.file_manager_list_view);
        // Idling lets the list adapter lay out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        View priceList = list.getChildAt(0), handbookRow = list.getChildAt(1);
        assertEquals("price-list.pdf", ((TextView) priceList.findViewById(R.id.file_policy_name)).getText().toString());
        assertEquals(R.drawable.ic_failed, shadowOf(((ImageView) priceList.findViewById(R.id.file_policy_status)).getDrawable()).getCreatedFromResId());
        assertEquals("handbook.pdf", ((TextView) handbookRow.findViewById(R.id.file_policy_name)).getText().toString());
        assertEquals(R.drawable.ic_success, shadowOf(((ImageView) handbookRow.findViewById(R.id.file_policy_status)).getDrawable()).getCreatedFromResId());

        assertTrue(handbookRow.isShown());
        // Position 1 is the handbook row, the downloaded file, so the click opens a viewer.
        list.performItemClick(handbookRow, 1, 1);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at the file in the Downloads folder and carries the PDF MIME
        // type.
        assertEquals(Uri.fromFile(new File(downloads, "handbook.pdf")), view.getData());
        assertEquals("application/pdf", view.getType());

        assertTrue(priceList.isShown());
        list.performItemClick(priceList, 0, 0);
        // No activity starts for the file that has not been downloaded; only the toast appears.
        assertNull(shadowOf(files).getNextStartedActivity());
        assertEquals("price-list.pdf is not downloaded yet", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The periodic sync's offline step reads Kardamom/config.txt (policy and device users)
     * and installs the APKs in Kardamom/apps that the app policy names.
     */
    @Test
    public void offlineFolderUsersPoliciesAndAppsApplied() throws Exception {
        File folder = new File(downloads, "Kardamom");
        new File(folder, "apps").mkdirs();
        // The config names one required app in policy.app_policy and one device user in
        // deviceusers.
        JSONObject config = new JSONObject()
                .put("policy", new JSONObject().put("app_policy", new JSONArray().put(new JSONObject()
                        .put("name", "Field Survey").put("package_name", SURVEY).put("type", "required").put("version", "3").put("url", ""))))
                .put("deviceusers", new JSONArray().put(new JSONObject().put("username", "anita").put("password", "s3cret")));
        // toString(2) writes the JSON indented by two spaces; the code reading the file gets the
        // same content either way.
        Files.write(new File(folder, "config.txt").toPath(), config.toString(2).getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, "apps/survey.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        PackageInfo archive = new PackageInfo();
        archive.packageName = SURVEY;
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.packageName = SURVEY;
        // The APK holds only placeholder bytes, but setPackageArchiveInfo makes the package
        // manager report SURVEY for that path, so the app can match it to the policy.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        // The offline step is called directly and runs synchronously, so the checks below need no
        // wait.
        AlarmFunctions.CheckOfflineDataSync(app);

        assertEquals("anita", new UserDB(app).select().getJSONObject(0).getString("username"));
        assertEquals(1, new AppPolicyDB(app).select("package_name = ?", new String[]{SURVEY}, null, null, null).length());
        // The step posts a notification with id 716.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(716));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // An install session for SURVEY shows that the APK named by the policy was handed to the
        // package installer.
        assertTrue(installer.getAllSessions().stream().anyMatch(s -> SURVEY.equals(s.getAppPackageName())));
    }
}
