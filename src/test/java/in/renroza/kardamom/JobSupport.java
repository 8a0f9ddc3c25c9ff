package in.renroza.kardamom;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.register.EnrollDeviceRequest;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.util.concurrent.Callable;

import mgmtserver.ManagementServer;

import org.json.JSONObject;

/**
 * What the job tests share: the management server stand-in on loopback reached through the app's
 * login-URL setting, an enrolment through the app's own EnrollDeviceRequest, and waiting for work
 * that the app does off the main thread.
 */
public class JobSupport {
    public static final String IMEI = "356938035643809";
    public static final String COMPANY_KEY = "DEMO-COMPANY";
    public static final String ENROLLMENT_KEY = "ENROLL-2024";

    /** Starts the stand-in and points the app's login-URL setting at it. */
    public static ManagementServer startServer(Context context) throws Exception {
        return startServer(context, new File("stubs/mgmtserver/server-data.json"));
    }

    /** The same with another data file (files/ and apps/ are served from its folder). */
    public static ManagementServer startServer(Context context, File dataFile) throws Exception {
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei(0, IMEI);
        ManagementServer server = ManagementServer.start(0, dataFile);
        ServerAPI.InstanceURL = null;
        ServerAPI.hasConnection = true;
        // the provisioning payload that names the login server; the app keeps its login URL from it
        new CredentialStorage(context).storeAppPayload(new JSONObject().put("loginurl", server.url()).toString());
        return server;
    }

    /** Registers this device with the company and enrollment keys; returns the status reported. */
    public static String enroll(Context context, String companyKey, String enrollmentKey) throws Exception {
        final String[] answer = new String[1];
        new EnrollDeviceRequest(context, null, companyKey, enrollmentKey, new EnrollDeviceRequest.EnrollResponse() {
            @Override
            public void onResponse(String response) {
                answer[0] = response;
            }
        }).execute();
        waitFor(() -> answer[0] != null);
        assertNotNull("no answer from EnrollDeviceRequest", answer[0]);
        return answer[0];
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the app's background work and the main looper settle for the given time. */
    public static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Makes the app the device owner with AdminReceiver active, as provisioning would. */
    public static ComponentName makeDeviceOwner(Context context) {
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }
}
