package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the one device row: enrollment status, licence, lock and kiosk state.
 */
public class DeviceDB extends BaseDB {
    public DeviceDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return new DeviceDB(mContext).select();
    }

    @Override
    public String getTableName() {
        return "device";
    }

    /**
     * Stores the device row from the registration answer (obj: status and, when sent, password,
     * lost_status, lock_status, sim1_id, sim2_id). The table keeps a single row.
     */
    public boolean SetDeviceData(String license_type, String registered_imei, String company_key, Location location, JSONObject obj) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("status", obj.getString("status"));
        cv.put("license_type", license_type);
        cv.put("registered_imei", registered_imei);
        cv.put("company_key", company_key);
        if (obj.has("password"))
            cv.put("password", obj.getString("password"));
        if (obj.has("lost_status"))
            cv.put("lost_status", obj.getString("lost_status"));
        else
            cv.put("lost_status", "false");
        if (obj.has("lock_status"))
            cv.put("lock_status", obj.getString("lock_status"));
        else
            cv.put("lock_status", "false");
        cv.put("kiosk_status", "false");
        cv.put("klm_activated", "false");
        cv.put("elm_activated", "false");
        cv.put("update_now", "false");

        if (obj.has("sim1_id"))
            cv.put("sim1_id", obj.getString("sim1_id"));
        if (obj.has("sim2_id"))
            cv.put("sim2_id", obj.getString("sim2_id"));

        if (location != null) {
            cv.put("lat", String.valueOf(location.getLatitude()));
            cv.put("lng", String.valueOf(location.getLongitude()));
        }
        cv.put("updated_at", new SimpleDateFormat(MainActivity.DATE_FORMAT).format(new Date()));

        deleteAll();
        return CreateRecord(cv) != -1;
    }

    /**
     * Keeps the position in the device row and sends it to the server; returns the server's
     * answer, or null when there is no device row or no answer.
     */
    public JSONObject updateLocation(Location location) {
        try {
            JSONArray rows = select();
            if (location == null || rows.length() == 0) {
                return null;
            }
            JSONObject device = rows.getJSONObject(0);
            String up_date = new SimpleDateFormat(MainActivity.DATE_FORMAT).format(new Date());

            ContentValues cv = new ContentValues();
            cv.put("lat", String.valueOf(location.getLatitude()));
            cv.put("lng", String.valueOf(location.getLongitude()));
            cv.put("updated_at", up_date);
            UpdateRecord(device.getString("id"), cv);

            JSONObject body = new JSONObject();
            body.put("imei", device.getString("registered_imei"));
            body.put("lat", location.getLatitude());
            body.put("lng", location.getLongitude());
            body.put("up_date", up_date);
            return new ServerAPI().AuthenticatedRequest(mContext, "updateDeviceLocation", body, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server for this device's record ("result": status, lost_status, lock_status);
     * the caller stores what it needs.
     */
    public JSONObject PullFromServer() {
        try {
            JSONObject body = new JSONObject();
            JSONArray rows = select();
            if (rows.length() > 0) {
                body.put("imei", rows.getJSONObject(0).getString("registered_imei"));
            }
            return new ServerAPI().AuthenticatedRequest(mContext, getTableName() + "/pull", body, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
