package in.renroza.kardamom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import in.renroza.kardamom.JobSupport;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.util.List;

import mgmtserver.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration and table uploads through the app's own classes, against the management server
 * stand-in on loopback, reached through the app's login-URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private static final String IMEI = "356938035643809";

    private Context context;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(TelephonyManager.class)).setImei(0, IMEI);
        server = ManagementServer.start(0, new File("stubs/mgmtserver/server-data.json"));
        ServerAPI.InstanceURL = null;
        ServerAPI.hasConnection = true;
        new CredentialStorage(context).storeAppPayload("{\"loginurl\":\"" + server.url() + "\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String enroll(String companyKey, String enrollmentKey) throws Exception {
        return JobSupport.enroll(context, companyKey, enrollmentKey);
    }

    @Test
    public void knownCompanyKeyStoresDevicePoliciesAndSettings() throws Exception {
        assertEquals("pending", enroll("DEMO-COMPANY", "ENROLL-2024"));

        JSONObject device = new DeviceDB(context).select().getJSONObject(0);
        assertEquals("DEMO-COMPANY", device.getString("company_key"));
        assertEquals("pending", server.registration(IMEI).getString("status"));
        assertEquals("false", new DevicePolicyDB(context).select().getJSONObject(0).getString("camera"));
        assertEquals(1, new AppPolicyDB(context).select("type = ?", new String[]{"blacklisted"}, null, null, null).length());
        assertEquals("true", new GlobalSettingsDB(context).select().getJSONObject(0).getString("notification_perm"));
        assertEquals(server.url(), PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", null));
    }

    @Test
    public void unknownCompanyKeyFails() throws Exception {
        assertEquals("failed", enroll("NO-SUCH-COMPANY", "ENROLL-2024"));
        assertEquals(0, new DeviceDB(context).select().length());
    }

    @Test
    public void pushToServerReachesStandIn() throws Exception {
        enroll("DEMO-COMPANY", "ENROLL-2024");

        JSONObject answer = new DeviceDB(context).PushToServer();

        assertEquals("200", answer.getString("statuscode"));
        List<JSONObject> bodies = server.received("device/push");
        assertEquals(1, bodies.size());
        assertEquals(IMEI, bodies.get(0).getJSONArray("data").getJSONObject(0).getString("registered_imei"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt(server.url() + "/device/push", 0));
    }

    @Test
    public void serverDownLeavesHasConnectionFalse() throws Exception {
        server.stop();

        assertEquals("no_internet", enroll("", ""));
        assertFalse(ServerAPI.hasConnection);
    }
}
