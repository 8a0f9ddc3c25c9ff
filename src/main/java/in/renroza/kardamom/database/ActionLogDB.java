/*
 * Wrapper for the action_log table on top of BaseDB. setActionLog inserts one row per action, and
 * SelectForUpload returns the rows its select call yields for upload.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class ActionLogDB extends BaseDB {
    public ActionLogDB(Context mContext) {
        super(mContext);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return new ActionLogDB(mContext).select();
    }

    @Override
    public String getTableName() {
        return "action_log";
    }

    public void setActionLog(String type, String message_id, String details, String status, String action_time) {
        ContentValues actionLog = new ContentValues();
        actionLog.put("type", type);
        actionLog.put("message_id", message_id);
        actionLog.put("details", details);
        actionLog.put("status", status);
        // An empty action_time leaves the column out of the insert rather than storing an empty
        // string.
        if (!action_time.equalsIgnoreCase("")) {
            actionLog.put("action_time", action_time);
        }
        // updated_at is stamped with the insert time, formatted in the device's default time zone
        // because no zone is set.
        SimpleDateFormat changeFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        Date datetime = new Date();

        String currentDate = changeFormat.format(datetime);
        actionLog.put("updated_at", currentDate);
        CreateRecord(actionLog);
    }

}
