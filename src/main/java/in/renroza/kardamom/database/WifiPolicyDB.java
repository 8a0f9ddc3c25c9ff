/*
 * Replaces the Wi-Fi policy with one row per network in a server JSON array. The table is never
 * uploaded.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per network name (SSID), typed "whitelisted" or "blacklisted", with its password when
 * the policy gives one.
 */
public class WifiPolicyDB extends BaseDB {
    public WifiPolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "wifi_policy";
    }

    public boolean updateWifiPolicy(JSONArray obj) throws Exception {
        // Cleared first, so an empty array removes every network rule.
        this.deleteAll();

        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("name", j.getString("name"));
            // name and type are required. A missing one throws after the table was cleared,
            // keeping only the earlier rows.
            cv.put("type", j.getString("type"));
            // Without a password key the column stays NULL, so that row's JSON lacks "password"
            // and has() tells the cases apart.
            if (j.has("password"))
                cv.put("password", j.getString("password"));
            CreateRecord(cv);
        }
        return true;
    }
}
