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
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.samsung.android.knox.kiosk.KioskMode;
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

import java.time.Duration;

import mgmtserver.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9, jobs 4, 5 and 18: device details, the policy screens and the Samsung licences. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {
    /** A company of the stand-in whose devices carry Samsung licences (KLM and ELM keys). */
    private static final String KNOX_COMPANY_KEY = "KNOX-COMPANY";

    private Application app;
    private ManagementServer server;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer(app);
        admin = JobSupport.makeDeviceOwner(app);
        // The host's part of binding: the system hands MainActivity the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmServiceForeground.class),
                Robolectric.buildService(AlarmServiceForeground.class).get().mBinder);
        KnoxEnterpriseLicenseManager.activationsAsked.clear();
        KioskMode.kioskEnabled = false;
        MainActivity.reauthenticate = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject device() throws Exception {
        return new DeviceDB(app).select().getJSONObject(0);
    }

    /** Enrols with the company, marks the device enrolled as the app does, and opens MainActivity on it. */
    private MainActivity openDeviceDetails(String companyKey) throws Exception {
        JobSupport.enroll(app, companyKey, JobSupport.ENROLLMENT_KEY);
        ContentValues values = new ContentValues();
        values.put("status", "enrolled");
        new DeviceDB(app).UpdateRecord(device().getString("id"), values);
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

    /** Job 4: device, company and server figures shown; the device data and apps pushed; policy details opened. */
    @Test
    public void deviceDetailsShowsFiguresAndPushesDeviceData() throws Exception {
        MainActivity activity = openDeviceDetails(JobSupport.COMPANY_KEY);
        assertEquals(": " + JobSupport.IMEI, text(activity, R.id.txt_device_imei1));
        assertEquals(": " + Build.MODEL, text(activity, R.id.txt_device_model));
        assertEquals(": " + JobSupport.COMPANY_KEY, text(activity, R.id.txt_license_passcode));
        assertTrue(Integer.parseInt(text(activity, R.id.api_requests)) > 0);

        // The location fetch gives up after its 30 s; then the device row and the apps go up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(JobSupport.waitFor(() -> !server.received("device_apps/push").isEmpty()));
        JSONObject pushed = server.received("device/push").get(0).getJSONArray("data").getJSONObject(0);
        assertEquals(JobSupport.IMEI, pushed.getString("registered_imei"));
        assertEquals(R.drawable.ic_server, mark(activity.getWindow().getDecorView(), R.id.server_status));

        click(activity, R.id.view_policy);
        assertEquals(PolicyDetails.class, screen(activity).getClass());
    }

    /** Job 4: unenroll tells the server, clears the restrictions the policy set, wipes the app's data and closes. */
    @Test
    public void unenrollClearsRestrictionsAndData() throws Exception {
        MainActivity activity = openDeviceDetails(JobSupport.COMPANY_KEY);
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

    /** Job 4: the server figures sit behind the developer password; a wrong one is refused. */
    @Test
    public void wrongDeveloperPasswordKeepsServerFiguresHidden() throws Exception {
        MainActivity activity = openDeviceDetails(JobSupport.COMPANY_KEY);
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.license_type).performClick();
        }
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(popup).getView()).setText("1234");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid password !!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.developer_options_card_view).getVisibility());
    }

    /**
     * Job 4 on a Knox device: the policy violation (a required app missing) starts the Knox kiosk
     * mode, whose result broadcast reaches KioskReceiver; reactivate licence goes to the licence path.
     */
    @Test
    public void kioskModeAndReactivateLicenceOnKnoxDevice() throws Exception {
        MainActivity activity = openDeviceDetails(KNOX_COMPANY_KEY);
        assertTrue(JobSupport.waitFor(() -> device().getString("kiosk_status").equals("true")));
        assertTrue(KioskMode.kioskEnabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.policy_violation).getVisibility());

        int asked = KnoxEnterpriseLicenseManager.activationsAsked.size();
        activity.findViewById(R.id.reactivate_license).performClick();
        runTasks(20);
        assertEquals(PendingApproval.class, screen(activity).getClass());
        assertTrue(KnoxEnterpriseLicenseManager.activationsAsked.size() > asked);
        assertEquals("KLM-DEMO-KEY", KnoxEnterpriseLicenseManager.activationsAsked.get(asked));
    }

    /** Job 5: PolicyDetails leads to the four policy screens, each with its compliance marks. */
    @Test
    public void policyScreensShowComplianceMarks() throws Exception {
        PackageInfo survey = new PackageInfo();
        survey.packageName = "com.example.fieldsurvey";
        survey.setLongVersionCode(3);
        survey.applicationInfo = new ApplicationInfo();
        survey.applicationInfo.packageName = survey.packageName;
        survey.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(survey);
        MainActivity activity = openDeviceDetails(JobSupport.COMPANY_KEY);
        click(activity, R.id.view_policy);

        click(activity, R.id.policy_details_app);
        assertEquals(AppPolicy.class, screen(activity).getClass());
        assertEquals(R.drawable.ic_success, mark(row(activity, R.id.required_list_view, 0), R.id.status));
        // The blacklisted app is hidden by the policy enforcement, so it complies too.
        assertTrue(app.getSystemService(DevicePolicyManager.class).isApplicationHidden(admin, "com.example.casualgame"));
        assertEquals(R.drawable.ic_success, mark(row(activity, R.id.blacklisted_list_view, 0), R.id.status));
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

        // the server's file tasks, handed to the download manager (job 20 completes a download)
        app.sendBroadcast(new Intent("in.renroza.kardamom.TASK_ENFORCE").setPackage(app.getPackageName()));
        assertTrue(JobSupport.waitFor(() -> shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount() == 2));
        click(activity, R.id.policy_details_file);
        assertEquals(FilePolicy.class, screen(activity).getClass());
        View file = row(activity, R.id.file_policy_list_view, 0);
        assertEquals("price-list.pdf", ((TextView) file.findViewById(R.id.file_policy_name)).getText().toString());
        assertEquals(R.drawable.ic_failed, mark(file, R.id.file_policy_status));
    }

    /** Job 5: the violation card of device details opens PolicyViolation, whose cards lead to the remedies. */
    @Test
    public void policyViolationScreenShowsTheViolations() throws Exception {
        MainActivity activity = openDeviceDetails(JobSupport.COMPANY_KEY);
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

    /** Job 18: the Knox stand-in refuses the KLM key; the app keeps the device on the pending-approval screen. */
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
