package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Security log events waiting for upload; the caller deletes them once the server has them.
 */
public class SecuritylogDB extends BaseDB {
    /**
     * Most rows kept while the server is not reached; older ones are dropped first.
     */
    public static final int MAX_LOGS = 1000;

    public SecuritylogDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return new SecuritylogDB(mContext).select();
    }

    @Override
    public String getTableName() {
        return "security_log";
    }

    public boolean updateSecurityLogs(JSONObject obj) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("tag", obj.getString("tag"));
        if (obj.has("log_level"))
            cv.put("log_level", obj.getString("log_level"));
        cv.put("value", obj.getString("value"));
        cv.put("log_time", obj.getString("log_time"));

        CreateRecord(cv);
        return true;
    }

    /**
     * Keeps the table to the newest MAX_LOGS rows before a new batch is added.
     */
    public void CheckAndDelete() {
        delete("id NOT IN (SELECT id FROM " + getTableName() + " ORDER BY id DESC LIMIT ?)",
                new String[]{String.valueOf(MAX_LOGS)});
    }
}
