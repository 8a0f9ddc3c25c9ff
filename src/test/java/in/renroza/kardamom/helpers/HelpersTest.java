/*
 * Checks three device helpers through Robolectric shadows, with no real clock or hardware. The
 * boot test reads the alarm that BootListener schedules from the stored sync policy. The location
 * test advances the main looper's clock to make a location request time out. The SIM test compares
 * a stored SIM id with the active subscription. Location permissions are granted up front so that
 * a location request registers listeners instead of stopping at a permission check.
 */
package in.renroza.kardamom.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.database.SyncPolicyDB;
import in.renroza.kardamom.listeners.BootListener;
import in.renroza.kardamom.listeners.DataSyncAlarmReceiver;
import in.renroza.kardamom.listeners.IntentReceiver;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void bootSetsSyncAlarmWithStoredInterval() throws Exception {
        // Only policy_frequency is checked below; the other keys are given so that
        // updateSyncPolicy has a full policy to store.
        new SyncPolicyDB(context).updateSyncPolicy(new JSONObject().put("policy_frequency", 30).put("device_frequency", 60)
                .put("location_frequency", -1).put("max_offline_days", 5));

        new BootListener().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The test expects minutes: 30 becomes 30 × 60,000 = 1,800,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(30), alarm.getIntervalMs());
        assertEquals(DataSyncAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noFixTimesOutAndEndsTheRequest() throws Exception {
        // UpdateLocation needs a device row to work with, and the final lat check reads it.
        addDevice();
        IntentReceiver.UpdateLocation(context);
        // Exactly one listener means a single request covers the update.
        assertEquals(1, shadowLocationManager().getLocationUpdateListeners().size());

        // idleFor moves the looper's clock forward 90 seconds at once, running any timeout posted
        // for that span without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);

        assertEquals(0, shadowLocationManager().getLocationUpdateListeners().size());
        // A fix that arrives after the timeout has nothing registered to receive it.
        simulateFix(1.0, 2.0);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty lat shows that neither the timeout nor the late fix wrote a position.
        assertTrue(new DeviceDB(context).select().getJSONObject(0).optString("lat").isEmpty());
    }

    @Test
    public void swappedSimLocksWhenSim1LockIsOn() {
        ContentValues device = new ContentValues();
        device.put("sim1_id", "8991101200003204510");
        new DeviceDB(context).CreateRecord(device);
        ContentValues policy = new ContentValues();
        policy.put("sim1_lock", "true");
        policy.put("sim2_lock", "false");
        new DevicePolicyDB(context).CreateRecord(policy);
        // The active card's ICCID differs from the stored sim1_id, which is what CheckSimLock
        // should treat as a swapped SIM.
        SubscriptionInfo other = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                .setIccId("8991101200003204999").buildSubscriptionInfo();
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(other));

        // With sim1_lock "true" the mismatch is expected to ask for a lock, so the result is true.
        assertTrue(LockHelper.CheckSimLock(context));
    }

    private void addDevice() {
        ContentValues values = new ContentValues();
        values.put("status", "enrolled");
        values.put("registered_imei", "350000000000001");
        new DeviceDB(context).CreateRecord(values);
    }

    private ShadowLocationManager shadowLocationManager() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The platform reports the fix on every enabled provider. */
    private void simulateFix(double lat, double lng) {
        // Only providers that are enabled get a fix; with none enabled the loop does nothing.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            // An accuracy of 5 m and the current time make the fix look precise and fresh.
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowLocationManager().simulateLocation(provider, location);
        }
    }
}
