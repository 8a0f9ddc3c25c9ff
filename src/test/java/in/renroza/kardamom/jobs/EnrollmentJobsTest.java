/*
 * Drives the app under Robolectric from the launcher through registration and the enrollment
 * wizard, each test against its own local management server. setUp starts the server and registers
 * the foreground alarm service's binder so that MainActivity's bindService gets a connection, and
 * tearDown stops the server. launch plays the host's part in the chain of activities that
 * SplashScreen starts, answering permission and device-admin requests, and returns the
 * MainActivity built from the intent aimed at it. The tests then read the fragment in the main
 * container through screen, change the stored device status with setStatus, and compare database
 * rows and the server's records with what the flow sent.
 */
package in.renroza.kardamom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.database.PermissionDB;
import in.renroza.kardamom.listeners.DataSyncAlarmReceiver;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.pages.DeviceDetails;
import in.renroza.kardamom.pages.SplashScreen;
import in.renroza.kardamom.register.EnrollWizard;
import in.renroza.kardamom.register.PendingApproval;
import in.renroza.kardamom.register.RegisterCheck;
import in.renroza.kardamom.services.AlarmServiceForeground;
import in.renroza.kardamom.services.NotificationListener;

import mgmtserver.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Launch, registration and the enrollment wizard. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentJobsTest {

    private Application app;
    private ManagementServer server;
    /**
     * Kept from the latest launch so a test can pause and resume the same MainActivity. It stays
     * null if no intent for MainActivity was started.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JobSupport.startServer(app);
        // The host's part of binding: the system hands MainActivity the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmServiceForeground.class),
                Robolectric.buildService(AlarmServiceForeground.class).get().mBinder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher activity and does the host's part; returns the screen MainActivity opens. */
    private MainActivity launch() {
        // setup() runs create, start and resume, so SplashScreen's startup has already queued its
        // permission request and the activities it starts before the loop reads them.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        MainActivity main = null;
        Intent next;
        // Started activities are taken one at a time in order. Answering a permission or admin
        // request may make SplashScreen start another activity, which a later pass then picks up,
        // so the loop ends only when none is left.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The grant results array is all zeros, and zero is PackageManager.PERMISSION_GRANTED,
            // so every requested permission is reported as granted.
            ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
            if (asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            // The component named in the intent is marked an active admin before RESULT_OK is
            // delivered, so code that checks admin status on the result finds it active.
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                shadowOf(app.getSystemService(DevicePolicyManager.class))
                        .setActiveAdmin((ComponentName) next.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
                shadowOf(splash).receiveResult(next, Activity.RESULT_OK, null);
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                controller = Robolectric.buildActivity(MainActivity.class, next).setup();
                main = controller.get();
            }
        }
        // Runs the work posted to the main looper, such as fragment transactions, so that
        // screen(main) sees the committed fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Gives the fragment now in the main container, or null if none has been added.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Changes only the first device row. It needs DeviceDB to hold a row, since getJSONObject(0)
     * on an empty array throws JSONException.
     */
    private void setStatus(String status) throws Exception {
        DeviceDB db = new DeviceDB(app);
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.UpdateRecord(db.select().getJSONObject(0).getString("id"), values);
    }

    /** SplashScreen leads to MainActivity, which picks the screen from the stored status. */
    @Test
    public void launchOpensTheScreenOfTheStoredStatus() throws Exception {
        // Each launch builds a new SplashScreen and MainActivity, so every assertion sees the
        // screen chosen from the status stored at that moment: none yet gives RegisterCheck,
        // "pending" gives the wizard, and so on.
        assertEquals(RegisterCheck.class, screen(launch()).getClass());
        assertEquals("pending", JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY));
        assertEquals(EnrollWizard.class, screen(launch()).getClass());
        setStatus("enrolled");
        assertEquals(DeviceDetails.class, screen(launch()).getClass());
        setStatus("licensepending");
        assertEquals(PendingApproval.class, screen(launch()).getClass());
    }

    /** Agrees to the terms, presses the disclaimer button and gives the location fix the app waits for. */
    private void register(MainActivity main) {
        CheckBox agree = main.findViewById(R.id.agree_terms);
        // performClick toggles a CheckBox, so the box is clicked only when it is unchecked;
        // clicking a checked box would clear the agreement.
        if (!agree.isChecked()) agree.performClick();
        main.findViewById(R.id.disclaimer_button).performClick();
        // The location is given after the button press so that it reaches the listener the press
        // registers.
        giveLocation();
    }

    /**
     * simulateLocation sets the last known location and notifies the listeners registered at that
     * time, with the time stamp set to now.
     */
    private void giveLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Fills the enrollment popup's keys and presses OK. */
    private void enterKeys(Dialog popup, String companyKey, String enrollmentKey) {
        ((EditText) popup.findViewById(R.id.enrollment_popup_company_key)).setText(companyKey);
        ((EditText) popup.findViewById(R.id.enrollment_popup_enrollment_key)).setText(enrollmentKey);
        // Pressing OK runs the popup's checks on both fields, which is where the empty and wrong
        // key cases branch.
        popup.findViewById(R.id.enrollment_popup_ok_btn).performClick();
    }

    private static Dialog enrollPopup() throws Exception {
        // The OK button check tells the enrollment popup apart from any other dialog that may be
        // the latest one.
        JobSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.enrollment_popup_ok_btn) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Terms, then the popup's keys, through EnrollDeviceRequest to the server; the wizard opens. */
    @Test
    public void registrationStoresTheDeviceAndOpensTheWizard() throws Exception {
        MainActivity main = launch();
        register(main);
        enterKeys(enrollPopup(), JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
        // After OK, enrollment asks for a location of its own, so a second reading is delivered.
        giveLocation();
        assertTrue(JobSupport.waitFor(() -> screen(main) instanceof EnrollWizard));

        // The server files registrations under the IMEI, so this reads what the enrollment request
        // carried.
        assertEquals(JobSupport.COMPANY_KEY, server.registration(JobSupport.IMEI).getString("company_key"));
        JSONObject device = new DeviceDB(app).select().getJSONObject(0);
        assertEquals("pending", device.getString("status"));
        assertEquals(JobSupport.IMEI, device.getString("registered_imei"));
        // The latitude of 12.97 given by giveLocation reaches the server, compared within 0.001.
        assertEquals(12.97, server.registration(JobSupport.IMEI).getDouble("lat"), 0.001);
        // The policy, permission and global settings rows come from the server's reply to
        // enrollment.
        assertEquals("support@example.com", new DevicePolicyDB(app).select().getJSONObject(0).getString("email"));
        assertTrue(new PermissionDB(app).select().length() > 0);
        assertEquals("true", new GlobalSettingsDB(app).select().getJSONObject(0).getString("user_name"));

        // Back on the wizard closes the app, which lets go of its receiver.
        main.onBackPressed();
        // The CLOSE_APP receiver is gone once the wizard's back press has closed the app.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("in.renroza.kardamom.CLOSE_APP")));
    }

    /** An empty company key and a wrong enrollment key get the code's messages. */
    @Test
    public void emptyOrWrongKeyShowsTheMessage() throws Exception {
        MainActivity main = launch();
        register(main);
        Dialog popup = enrollPopup();
        // The empty company key is rejected with a toast and the popup stays open, so the same
        // popup is used for the second attempt.
        enterKeys(popup, "", JobSupport.ENROLLMENT_KEY);
        assertEquals("Please enter company key", ShadowToast.getTextOfLatestToast());

        enterKeys(popup, JobSupport.COMPANY_KEY, "WRONG-KEY");
        giveLocation();
        // The wrong key is turned down with an alert dialog, and the app stays on RegisterCheck.
        assertTrue(JobSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Incorrect enrollment key !!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen(main) instanceof RegisterCheck);
    }

    /** A view the user can see on the screen (the test touches no other). */
    private static <T extends View> T shown(Activity main, int id) {
        // The assertion message uses the view's resource entry name, so a failure names the hidden
        // card.
        T view = main.findViewById(id);
        assertTrue(main.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        return view;
    }

    /** What the user sets in the system's special-access pages. */
    private void setMode(String op, int mode) {
        // Sets the op for this app's own uid and package, as toggling the special-access switch in
        // system settings would.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(op, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * The wizard's permission cards, user name and id, complete setup; the server gets the
     * name and id, the device is enrolled, the sync alarm and the foreground service start and
     * device details open.
     */
    @Test
    public void enrollmentWizardCompletesTheEnrollment() throws Exception {
        // Enrolling first stores a "pending" status, so launch opens the wizard.
        JobSupport.enroll(app, JobSupport.COMPANY_KEY, JobSupport.ENROLLMENT_KEY);
        // The device meets the policy: the required app is installed and the screen lock suffices.
        PackageInfo required = new PackageInfo();
        required.packageName = "com.example.fieldsurvey";
        required.setLongVersionCode(3);
        shadowOf(app.getPackageManager()).installPackage(required);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        // Both ops start as ignored so that the wizard offers the usage access and write settings
        // cards.
        setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        MainActivity main = launch();
        assertTrue(screen(main) instanceof EnrollWizard);

        // Each card opens its settings page; the user grants there and comes back.
        shown(main, R.id.enable_usage_access).performClick();
        // Each card press is checked by the action of the next started activity, and the matching
        // grant is made afterwards, as on the user's return.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        shown(main, R.id.enable_write_perm).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED);
        shown(main, R.id.enable_overlays).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming plays the return from the settings page, and idling runs what the
        // wizard posts on resume before the next card is looked up.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The policy asks for notification access too; setup waits for it.
        shown(main, R.id.complete_setup).performClick();
        // The first press of complete setup is refused with this message because notification
        // access is not yet granted.
        assertEquals("Please grant Notification Access !!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shown(main, R.id.enable_notification).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The secure setting enabled_notification_listeners holds flattened component names, and
        // writing NotificationListener's name here makes notification access appear granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) shown(main, R.id.editxt_username)).setText("Asha Rao");
        // The name and the id are each confirmed with their own button before complete setup is
        // pressed again.
        shown(main, R.id.confirm_username).performClick();
        ((EditText) shown(main, R.id.editext_userid)).setText("EMP-0042");
        shown(main, R.id.confirm_userid).performClick();
        shown(main, R.id.complete_setup).performClick();

        assertTrue(JobSupport.waitFor(() -> screen(main) instanceof DeviceDetails));
        // The first updateUsernameandID request the server received carries the name and id typed
        // above.
        JSONObject sent = server.received("updateUsernameandID").get(0);
        assertEquals("Asha Rao", sent.getString("registered_name"));
        assertEquals("EMP-0042", sent.getString("registered_id"));
        // The stored status is compared in lower case, so any casing of "enrolled" passes.
        assertEquals("enrolled", new DeviceDB(app).select().getJSONObject(0).getString("status").toLowerCase());
        assertEquals("enrolled", server.registration(JobSupport.IMEI).getString("status"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(DataSyncAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The sync alarm repeats every 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmServiceForeground.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from the recorded intent and
        // its start command is run to check the foreground notification it posts.
        AlarmServiceForeground service = Robolectric.buildService(AlarmServiceForeground.class, started).create().startCommand(0, 1).get();
        assertEquals("This device belongs to DEMO-COMPANY",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
