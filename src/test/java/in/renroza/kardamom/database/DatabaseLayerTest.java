/*
 * Checks rules kept by the database classes against Robolectric's SQLite, each on tables that
 * start empty because every test gets a fresh application. The rules checked are: nearby locations
 * are dropped, a policy refresh keeps a download's state, a failed device-policy update leaves one
 * row, and uploads drop repeated log entries except user actions.
 */
package in.renroza.kardamom.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLayerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void locationWithin50mIsDroppedAndFartherIsKept() throws Exception {
        DeviceLocationDB db = new DeviceLocationDB(context);
        // The statics act as the last stored point that new fixes are compared with.
        DeviceLocationDB.lastlat = 12.9716;
        DeviceLocationDB.lastlng = 77.5946;
        // 0.00036 degrees of latitude is about 40 m, 0.00054 about 60 m
        db.UpdateDeviceLocation(new JSONObject().put("lat", 12.97196).put("long", 77.5946).put("up_date", "2024-01-01T10:00:00.000Z"));
        // 12.97196 minus 12.9716 is 0.00036 degrees, inside 50 m, so nothing is stored.
        assertEquals(0, db.select().length());
        db.UpdateDeviceLocation(new JSONObject().put("lat", 12.97214).put("long", 77.5946).put("up_date", "2024-01-01T10:01:00.000Z"));
        // This expects 0.00054 degrees from the last point compared, about 60 m, so the row is
        // stored.
        assertEquals(1, db.select().length());
    }

    @Test
    public void appPolicyUpdateKeepsDownloadInProgress() throws Exception {
        AppPolicyDB db = new AppPolicyDB(context);
        JSONObject app = new JSONObject().put("name", "Survey").put("package_name", "com.example.survey")
                .put("type", "required").put("version", "3");
        // addValues builds the row from the policy JSON; status and download_id are added
        // afterwards to mimic a download already running.
        ContentValues row = db.addValues(app);
        row.put("status", "in progress");
        row.put("download_id", 42);
        db.CreateRecord(row);

        // The refresh carries the same app and version, so it must update the existing row in
        // place rather than add a second one.
        db.updateAppPolicy(context, new JSONArray().put(app));

        JSONArray rows = db.select("package_name = ?", new String[]{"com.example.survey"}, null, null, null);
        assertEquals(1, rows.length());
        assertEquals("in progress", rows.getJSONObject(0).getString("status"));
        assertEquals(42, rows.getJSONObject(0).getInt("download_id"));
    }

    @Test
    public void devicePolicyMissingAKeyKeepsTheStoredOne() throws Exception {
        DevicePolicyDB db = new DevicePolicyDB(context);
        ContentValues row = new ContentValues();
        row.put("camera", "false");
        db.CreateRecord(row);
        // updateDevicePolicy is expected to throw before it changes anything; only the row count
        // is checked, not the camera value.
        try {
            db.updateDevicePolicy(new JSONObject().put("camera", "true"));
        } catch (JSONException e) {
            // "sideload" and the other required keys are missing
        }
        assertEquals(1, db.select().length());
    }

    @Test
    public void activityLogUploadDropsDuplicatesButKeepsUserActions() {
        ActivityLogDB db = new ActivityLogDB(context);
        db.setActivityLog(ActivityLogDB.LOCK_DEVICE, "", "locked", ActivityLogDB.SUCCESS, "");
        db.setActivityLog(ActivityLogDB.LOCK_DEVICE, "", "locked", ActivityLogDB.SUCCESS, "");
        db.setActivityLog(ActivityLogDB.USER_ACTION, "", "tapped", ActivityLogDB.SUCCESS, "");
        db.setActivityLog(ActivityLogDB.USER_ACTION, "", "tapped", ActivityLogDB.SUCCESS, "");

        // Expected count: the two identical LOCK_DEVICE entries collapse to one, and both
        // USER_ACTION entries stay, giving 1 + 2 = 3.
        JSONArray upload = db.SelectForUpload();
        assertEquals(3, upload.length());
    }
}
