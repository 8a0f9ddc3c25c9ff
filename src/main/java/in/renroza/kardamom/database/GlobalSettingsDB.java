package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single settings row; missing keys take the defaults written here.
 */
public class GlobalSettingsDB extends BaseDB {
    public GlobalSettingsDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "global_settings";
    }

    public boolean updateGlobalSettings(JSONObject obj) throws Exception {
        this.deleteAll();

        ContentValues cv = new ContentValues();
        if (obj.has("notification_perm"))
            cv.put("notification_perm", obj.getString("notification_perm"));
        else
            cv.put("notification_perm", "false");

        if (obj.has("overlay_perm"))
            cv.put("overlay_perm", obj.getString("overlay_perm"));
        else
            cv.put("overlay_perm", "true");

        if (obj.has("app_usage_perm"))
            cv.put("app_usage_perm", obj.getString("app_usage_perm"));
        else
            cv.put("app_usage_perm", "true");

        if (obj.has("system_write_perm"))
            cv.put("system_write_perm", obj.getString("system_write_perm"));
        else
            cv.put("system_write_perm", "true");
        if (obj.has("user_name"))
            cv.put("user_name", obj.getString("user_name"));
        else
            cv.put("user_name", "true");
        if (obj.has("user_company_id"))
            cv.put("user_company_id", obj.getString("user_company_id"));
        else
            cv.put("user_company_id", "true");


        CreateRecord(cv);
        return true;
    }
}
