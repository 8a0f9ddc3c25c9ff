package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends posted notifications; nothing is ever deleted here.
 */
public class NotificationHistoryDB extends BaseDB {
    public NotificationHistoryDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }


    @Override
    public String getTableName() {
        return "notification_history";
    }

    /**
     * All four keys are required; a missing one throws before anything is inserted.
     */
    public boolean updateNotifications(JSONObject obj) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("title", obj.getString("title"));
        cv.put("message", obj.getString("message"));
        cv.put("post_time", obj.getString("post_time"));
        cv.put("package_name", obj.getString("package_name"));

        CreateRecord(cv);
        return true;

    }
}
