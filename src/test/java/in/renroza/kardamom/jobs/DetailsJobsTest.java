package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.policy.AppPolicy;
import in.renroza.kardamom.policy.DevicePolicy;
import in.renroza.kardamom.policy.FilePolicy;
import in.renroza.kardamom.policy.PolicyDetails;
import in.renroza.kardamom.policy.PolicyViolation;
import in.renroza.kardamom.policy.WifiPolicy;
import in.renroza.kardamom.register.EnrollWizard;
import in.renroza.kardamom.register.PendingApproval;
import in.renroza.kardamom.services.AlarmServiceForeground;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import mgmtserver.ManagementServer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** Device details, the policy screens and the Samsung licences. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
    /** A company of the stand-in whose devices carry Samsung licences (KLM and ELM keys). */
    private static final String KNOX_COMPANY_KEY = "KNOX-COMPANY";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ManagementServer server;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stand-in's data, but the demo company enrols its devices without waiting for approval.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/mgmtserver/server-data.json")), StandardCharsets.UTF_8));
        data.getJSONObject("companies").getJSONObject(JobSupport.COMPANY_KEY).put("enrollment_status", "enrolled");
        File dataFile = folder.newFile("server-data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = JobSupport.startServer(app, dataFile);
        admin = JobSupport.makeDeviceOwner(app);
        // The host's part of binding: the system hands MainActivity the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmServiceForeground.class),
                Robolectric.buildService(AlarmServiceForeground.class).get().mBinder);
        KnoxEnterpriseLicenseManager.activationsAsked.clear();
        MainActivity.reauthenticate = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject device() throws Exception {
        return new DeviceDB(app).select().getJSONObject(0);
    }

    /** Enrols with the demo company, which the server enrols at once, and opens MainActivity on it. */
    private MainActivity openDeviceDetails() throws Exception {
        assertEquals("enrolled", JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView imei = activity.findViewById(R.id.txt_device_imei1);
        assertTrue(JobSupport.waitFor(() -> imei.getText().length() > 0));
        return activity;
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int mark(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static View row(MainActivity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs at most the given number of main-looper tasks. A refused licence makes the app ask
     * again and again (KLM_FAILED -> activate() -> KLM_FAILED ...), so the looper never goes idle.
     */
    private static void runTasks(int count) {
        for (int i = 0; i < count && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Device, company and server figures shown; the device data and apps pushed; policy details opened. */
    @Test
    public void deviceDetailsShowsFiguresAndPushesDeviceData() throws Exception {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Example Tel")
                        .setIccId("8991101200003204510").buildSubscriptionInfo()));
        MainActivity activity = openDeviceDetails();
        assertEquals(": " + JobSupport.IMEI, text(activity, R.id.txt_device_imei1));
        assertEquals(": " + Build.MODEL, text(activity, R.id.txt_device_model));
        assertEquals(": Example Tel", text(activity, R.id.txt_device_carrier1));
        assertEquals(": 8991101200003204510", text(activity, R.id.txt_device_sim1_id));
        assertEquals(": None", text(activity, R.id.txt_device_carrier2));
        assertEquals(": " + JobSupport.COMPANY_KEY, text(activity, R.id.txt_license_passcode));
        assertTrue(Integer.parseInt(text(activity, R.id.api_requests)) > 0);

        // The location fetch gives up after its 30 s; then the device row and the apps go up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(JobSupport.waitFor(() -> !server.received("device_apps/push").isEmpty()));
        JSONObject pushed = server.received("device/push").get(0).getJSONArray("data").getJSONObject(0);
        assertEquals(JobSupport.IMEI, pushed.getString("registered_imei"));
        assertEquals(JobSupport.COMPANY_KEY, pushed.getString("company_key"));
        assertEquals("enrolled", pushed.getString("status"));
        assertTrue(server.received("device_apps/push").get(0).toString().contains("\"package_name\":\"" + app.getPackageName() + "\""));
        assertEquals(R.drawable.ic_server, mark(activity.getWindow().getDecorView(), R.id.server_status));

        click(activity, R.id.view_policy);
        assertEquals(PolicyDetails.class, screen(activity).getClass());
    }

    /** Unenroll tells the server, clears the restrictions the policy set, wipes the app's data and closes. */
    @Test
    public void unenrollClearsRestrictionsAndData() throws Exception {
        MainActivity activity = openDeviceDetails();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // After the device push the page asks for the policy to be enforced: the camera goes off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(JobSupport.waitFor(() -> dpm.getCameraDisabled(admin)));

        activity.findViewById(R.id.unenroll).performClick();
        assertTrue(JobSupport.waitFor(activity::isFinishing));
        assertEquals("unenrolled", server.registration(JobSupport.IMEI).getString("status"));
        assertFalse(dpm.getCameraDisabled(admin));
        assertFalse(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).exists());
    }

    /** Five taps on the licence image, then the password into the prompt. */
    private static void enterDeveloperPassword(MainActivity activity, String password) {
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.license_type).performClick();
        }
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(popup).getView()).setText(password);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server figures sit behind the device password the server gave; a wrong one is refused. */
    @Test
    public void developerPasswordShowsServerFigures() throws Exception {
        MainActivity activity = openDeviceDetails();
        enterDeveloperPassword(activity, "1234");
        assertEquals("Invalid password !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.developer_options_card_view).getVisibility());

        enterDeveloperPassword(activity, "4321");
        assertEquals("Developer Options enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.developer_options_card_view).getVisibility());
    }

    /** PolicyDetails leads to the four policy screens, each with its compliance marks. */
    @Test
    public void policyScreensShowComplianceMarks() throws Exception {
        PackageInfo survey = new PackageInfo();
        survey.packageName = "com.example.fieldsurvey";
        survey.setLongVersionCode(3);
        survey.applicationInfo = new ApplicationInfo();
        survey.applicationInfo.packageName = survey.packageName;
        survey.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(survey);
        MainActivity activity = openDeviceDetails();
        click(activity, R.id.view_policy);

        click(activity, R.id.policy_details_app);
        assertEquals(AppPolicy.class, screen(activity).getClass());
        assertEquals(R.drawable.ic_success, mark(row(activity, R.id.required_list_view, 0), R.id.status));
        // The blacklisted app is hidden by the policy enforcement, so it complies too.
        assertTrue(app.getSystemService(DevicePolicyManager.class).isApplicationHidden(admin, "com.example.casualgame"));
        assertEquals(R.drawable.ic_success, mark(row(activity, R.id.blacklisted_list_view, 0), R.id.status));
        // no limited apps: the list takes no room
        assertEquals(0, activity.findViewById(R.id.limited_list_view).getLayoutParams().height);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, R.id.policy_details_device);
        assertEquals(DevicePolicy.class, screen(activity).getClass());
        View page = activity.getWindow().getDecorView();
        assertEquals(R.drawable.ic_failed, mark(page, R.id.camera));
        assertEquals(R.drawable.ic_success, mark(page, R.id.install_apps));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        click(activity, R.id.policy_details_wifi);
        assertEquals(WifiPolicy.class, screen(activity).getClass());
        assertEquals("Office-WiFi", ((TextView) row(activity, R.id.wifi_whitelisted_list_view, 0).findViewById(R.id.name)).getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // the server's file tasks, handed to the download manager
        app.sendBroadcast(new Intent("in.renroza.kardamom.TASK_ENFORCE").setPackage(app.getPackageName()));
        assertTrue(JobSupport.waitFor(() -> shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount() == 2));
        click(activity, R.id.policy_details_file);
        assertEquals(FilePolicy.class, screen(activity).getClass());
        View file = row(activity, R.id.file_policy_list_view, 0);
        assertEquals("price-list.pdf", ((TextView) file.findViewById(R.id.file_policy_name)).getText().toString());
        assertEquals(R.drawable.ic_failed, mark(file, R.id.file_policy_status));
    }

    /** The violation card of device details opens PolicyViolation, whose cards lead to the remedies. */
    @Test
    public void policyViolationScreenShowsTheViolations() throws Exception {
        MainActivity activity = openDeviceDetails();
        click(activity, R.id.policy_violation);
        assertEquals(PolicyViolation.class, screen(activity).getClass());
        assertEquals(View.GONE, activity.findViewById(R.id.datalimit_violation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_violation).getVisibility());
        click(activity, R.id.password_violation);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
        // The server asks for overlay, usage, settings and notification access, which are not given.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_violation).getVisibility());
        click(activity, R.id.permission_violation);
        assertEquals(EnrollWizard.class, screen(activity).getClass());
    }

    /** The Knox stand-in refuses the KLM key; the app keeps the device on the pending-approval screen. */
    @Test
    public void refusedLicenceShowsPendingApproval() throws Exception {
        assertEquals("licensepending", JobSupport.enroll(app, KNOX_COMPANY_KEY, JobSupport.ENROLLMENT_KEY));
        assertEquals("KLM-DEMO-KEY", KnoxEnterpriseLicenseManager.activationsAsked.get(0));

        // Not setup(): its visible() step idles the main looper, which never goes idle here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        runTasks(40);
        assertEquals(PendingApproval.class, screen(activity).getClass());
        assertTrue(KnoxEnterpriseLicenseManager.activationsAsked.size() >= 3);
        assertEquals("Samsung Knox KLM Activation Failed with Error Code - 201", ShadowToast.getTextOfLatestToast());
        assertEquals("licensepending", device().getString("status"));
        assertEquals("false", device().getString("klm_activated"));
    }
}
