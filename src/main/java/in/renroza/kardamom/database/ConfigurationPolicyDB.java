/*
 * Replaces the configuration policy with one row built from a server JSON object. SelectForUpload
 * returns null, so PushToServer never sends this table.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single row with the configuration policy (launcher, sign-on, settings, notifications);
 * missing keys are stored as "false".
 */
public class ConfigurationPolicyDB extends BaseDB {
    public ConfigurationPolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "configuration_policy";
    }

    public boolean updateConfigurationPolicy(JSONObject obj) throws Exception {
        // The old row is removed before the insert, so each call leaves at most one row and
        // readers can take row 0.
        this.deleteAll();

        ContentValues cv = new ContentValues();
        String[] keys = {"user_sign_on", "custom_settings", "emmlyt_launcher", "notification_access"};
        // Each of the four columns is filled: the server's value as text when the key is present,
        // else "false". A partial policy therefore still gives a full row with no NULL column.
        for (String key : keys) {
            if (obj.has(key))
                cv.put(key, obj.getString(key));
            else
                cv.put(key, "false");
        }

        CreateRecord(cv);
        return true;
    }
}
