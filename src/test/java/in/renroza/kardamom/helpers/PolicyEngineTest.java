/*
 * Registers and authenticates a device against a local ManagementServer loaded from DATA. It then
 * feeds the returned policy JSON to DeviceHelper and checks the result through DeviceHelper's
 * checks, the preferences, the activity log table and the shadow DevicePolicyManager. setUp makes
 * the app device owner, installs three of the four policy apps and fetches the policy again for
 * every test. The single test runs in stages, each depending on the packages and traffic figures
 * left by the stage before.
 */
package in.renroza.kardamom.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import in.renroza.kardamom.AdminReceiver;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mgmtserver.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The policy object that the server stand-in hands out at authentication goes through
 * DeviceHelper.updatePolicies into the tables, and enforcing it shows in DevicePolicyManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEngineTest {

    /**
     * One enrolled company, ACME, with enrolment key K1 and four app rules: two required apps at
     * version 1, one blacklisted app and one limited app with a data_limit of 100. Every device
     * policy value is a string, "true" or "false", apart from mdm_mode and the empty package_name.
     */
    private static final String DATA = "{\"devices\": [], \"companies\": {\"ACME\": {"
            + "\"enrollment_keys\": [\"K1\"], \"enrollment_status\": \"enrolled\", \"license_type\": \"owner\","
            + "\"policy\": {"
            + "\"app_policy\": ["
            + "{\"name\": \"Maps\", \"package_name\": \"com.example.maps\", \"type\": \"required\", \"version\": \"1\", \"url\": \"\"},"
            + "{\"name\": \"Survey\", \"package_name\": \"com.example.survey\", \"type\": \"required\", \"version\": \"1\", \"url\": \"\"},"
            + "{\"name\": \"Game\", \"package_name\": \"com.example.game\", \"type\": \"blacklisted\"},"
            + "{\"name\": \"Video\", \"package_name\": \"com.example.video\", \"type\": \"limited\", \"data_limit\": \"100\"}],"
            + "\"device_policy\": {\"sideload\": \"false\", \"debugging\": \"false\", \"usb\": \"false\", \"camera\": \"false\","
            + "\"flashing\": \"false\", \"mock_location\": \"false\", \"sim1_lock\": \"false\", \"sim2_lock\": \"false\","
            + "\"mdm_mode\": \"normal\", \"package_name\": \"\", \"allow_factory_reset\": \"false\", \"allow_add_user\": \"false\","
            + "\"allow_remove_user\": \"false\", \"allow_install_apps\": \"true\", \"allow_uninstall_apps\": \"false\","
            + "\"allow_safe_boot\": \"false\", \"allow_home_key\": \"true\", \"allow_power_off\": \"true\","
            + "\"allow_incoming_calls\": \"true\", \"allow_outgoing_calls\": \"true\", \"allow_incoming_sms\": \"true\","
            + "\"allow_outgoing_sms\": \"true\", \"allow_mobile_data\": \"true\", \"allow_developer_options\": \"false\","
            + "\"allow_ota\": \"true\", \"allow_settings\": \"true\", \"enable_mobile_data\": \"true\"}}}}}";

    private Context context;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ManagementServer server;
    /**
     * The policy object from the authenticate reply, set anew in each setUp.
     */
    private JSONObject policy;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = AdminReceiver.getComponentName(context);
        // Device owner lets the policy be enforced against this admin component, which
        // isApplicationHidden is asked about at the end of the test.
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActivePasswordSufficient(true);
        // com.example.survey is not installed here, so its required rule starts broken. The
        // blacklisted game and the limited video app are present, so their rules have a package to
        // act on.
        install("com.example.maps");
        install("com.example.game");
        install("com.example.video");

        File data = File.createTempFile("policy-engine", ".json");
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // The server reads its companies and devices from the temporary file. With port 0 the
        // address is not fixed, so it is read back through server.url().
        server = ManagementServer.start(0, data);
        // InstanceURL is static and outlives a single test in the same JVM, so it is cleared
        // before getInstance.
        ServerAPI.InstanceURL = null;
        // Points the stored app payload's loginurl at the running server; this comes before
        // getInstance and registerDevice.
        new CredentialStorage(context).storeAppPayload("{\"loginurl\":\"" + server.url() + "\"}");
        ServerAPI api = ServerAPI.getInstance();
        // The success.redirect_url from registration is the instance handed to authenticate. The
        // policy inside the authenticate reply is what updatePolicies receives in the test.
        JSONObject registered = api.registerDevice("owner", "IMEI-1", "ACME", "K1", null, null, context);
        String instance = registered.getJSONObject("success").getString("redirect_url");
        policy = api.authenticate(context, instance, "IMEI-1", "ACME").getJSONObject("policy");
    }

    @After
    public void tearDown() {
        server.stop();
        // Resets the mobile byte count that the test raises, so later tests start from the
        // defaults.
        ShadowTrafficStats.restoreDefaults();
    }

    /**
     * Version code 1 matches the "version": "1" of the required rules. FLAG_INSTALLED marks the
     * package as present in the shadow package manager.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(1);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void brokenRulesAreReportedAsViolations() throws Exception {
        DeviceHelper.updatePolicies(context, policy);

        // com.example.survey is required but not installed
        assertTrue(DeviceHelper.violationcheck(context));
        // The same broken state also shows in policyViolationCheck, in the kioskviolation
        // preference and as at least one POLICY_VIOLATION row in the activity log.
        assertTrue(DeviceHelper.policyViolationCheck(context));
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(context).getString("kioskviolation", ""));
        JSONArray logged = new ActivityLogDB(context).select("type = ?", new String[]{ActivityLogDB.POLICY_VIOLATION}, null, null, null);
        assertTrue(logged.length() > 0);

        install("com.example.survey");
        // Once survey is installed no violation is reported, even with the blacklisted game still
        // installed.
        assertFalse(DeviceHelper.violationcheck(context));

        // the limited app allows 100 MB of mobile data
        ShadowTrafficStats.setMobileRxBytes(150 * 1024 * 1024);
        // 150 * 1024 * 1024 = 157286400 bytes (150 MiB), above the limited app's data_limit of
        // 100, so the data check and violationcheck both turn true again.
        assertTrue(DeviceHelper.checkDeviceDataLimitExceeded(context));
        assertTrue(DeviceHelper.violationcheck(context));
        // Enforcing the application policy after the overrun hides com.example.video through the
        // device owner admin.
        DeviceHelper.EnforceApplicationPolicy(context);
        assertTrue(dpm.isApplicationHidden(admin, "com.example.video"));
    }
}
