package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single row with the sync intervals in minutes (-1 turns a sync off). A missing key is
 * left unset, so AlarmFunctions takes that sync as due (or, for max_offline_days, as not due).
 */
public class SyncPolicyDB extends BaseDB {
    public SyncPolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "sync_policy";
    }

    public boolean updateSyncPolicy(JSONObject obj) throws Exception {
        this.deleteAll();

        ContentValues cv = new ContentValues();
        String[] keys = {"policy_frequency", "device_frequency", "deviceapps_frequency", "activity_frequency",
                "location_frequency", "kardamom_apk_frequency", "max_offline_days"};
        for (String key : keys) {
            if (obj.has(key))
                cv.put(key, obj.getInt(key));
        }

        CreateRecord(cv);
        return true;
    }
}
