package in.renroza.kardamom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.policy.AppPolicy;
import in.renroza.kardamom.policy.DevicePolicy;
import in.renroza.kardamom.policy.FilePolicy;
import in.renroza.kardamom.policy.PolicyDetails;
import in.renroza.kardamom.policy.WifiPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static RemoteMessage push(String command) {
        return new RemoteMessage.Builder("server@fcm.example").addData("command", command)
                .addData("title", "Kardamom").addData("body", "Camera " + command).build();
    }

    /** A push command goes through the broadcast to AdminReceiver, which sets the camera policy. */
    @Test
    public void cameraPushCommandsReachAdminReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = AdminReceiver.getComponentName(app);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        KardamomFMS service = Robolectric.setupService(KardamomFMS.class);

        service.onMessageReceived(push("DISABLE_CAMERA"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dpm.getCameraDisabled(admin));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Kardamom", shown.extras.getString(Notification.EXTRA_TITLE));

        service.onMessageReceived(push("ENABLE_CAMERA"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.getCameraDisabled(admin));
    }

    /** PolicyDetails is the way to the four policy screens. */
    @Test
    public void policyDetailsOpensEachPolicyScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startFragment(new PolicyDetails(), true);
        shadowOf(Looper.getMainLooper()).idle();

        int[] buttons = {R.id.policy_details_app, R.id.policy_details_device, R.id.policy_details_wifi, R.id.policy_details_file};
        Class<?>[] screens = {AppPolicy.class, DevicePolicy.class, WifiPolicy.class, FilePolicy.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
