package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The licence keys the server hands out ("Samsung KLM", "SAMSUNG_ELM"), by name with their value.
 * A new row's status is "", which the activation reads as not used yet.
 */
public class DeviceLicenseDB extends BaseDB {
    public DeviceLicenseDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "device_license";
    }

    public boolean updateDeviceLicense(JSONArray obj) throws Exception {
        this.deleteAll();

        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("name", j.getString("name"));
            cv.put("value", j.getString("value"));
            if (j.has("status"))
                cv.put("status", j.getString("status"));
            else
                cv.put("status", "");
            CreateRecord(cv);
        }
        return true;
    }
}
