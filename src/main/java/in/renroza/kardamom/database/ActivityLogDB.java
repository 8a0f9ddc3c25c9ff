/*
 * Writes typed activity events into the activity_log table and prunes repeated non-user-action
 * rows before each upload. The static strings are the type labels callers pass to setActivityLog.
 * SelectForUpload deletes the duplicates, then selects the remaining rows.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class ActivityLogDB extends BaseDB {

    /**
     * Type labels are stored as given, so the space in USER_ACTION matters: the pruning query
     * matches it exactly.
     */
    public static String ENROLLED = "ENROLLED";
    public static String UNENROLL = "UNENROLL";
    public static String USER_ACTION = "USER ACTION";
    public static String DOWNLOAD_SUCCESS = "DOWNLOAD SUCCESS";
    public static String DOWNLOAD_FAILED = "DOWNLOAD FAILED";
    public static String DOWNLOAD_STARTED = "DOWNLOAD STARTED";
    public static String INSTALL_SUCCESS = "INSTALL SUCCESS";
    public static String INSTALL_FAILED = "INSTALL FAILED";
    public static String LOCK_DEVICE = "LOCK DEVICE";
    public static String SIM_CHANGED = "SIM CHANGED";
    public static String POLICY_VIOLATION = "POLICY VIOLATION";
    public static String LOCATION_UPDATE = "LOCATION UPDATE";
    public static String ERROR = "ERROR";
    public static String SUCCESS = "SUCCESS";

    public ActivityLogDB(Context mContext) {
        super(mContext);
    }

    @Override
    protected JSONArray SelectForUpload() {
        ActivityLogDB activityLogDB = new ActivityLogDB(mContext);
        // Drop duplicate non-user-action entries before uploading
        String sql = "type!='"+USER_ACTION+"' and id not in (select id from "+this.getTableName()+" group by type, details)";
        // The subquery keeps one id per group of equal type and details, and the condition deletes
        // the other non-user-action rows. For example, three SIM CHANGED rows with the same
        // details lose two, while USER ACTION rows are never deleted.
        activityLogDB.DeleteRaw(sql);
        return activityLogDB.select();
    }

    @Override
    public String getTableName() {
        return "activity_log";
    }

    public void setActivityLog(String type, String message_id, String details, String status, String action_time) {
        ContentValues actionLog = new ContentValues();
        actionLog.put("type", type);
        actionLog.put("message_id", message_id);
        actionLog.put("details", details);
        actionLog.put("status", status);
        // An empty action_time leaves the column unset; updated_at below is the current local
        // time.
        if (!action_time.equalsIgnoreCase("")) {
            actionLog.put("action_time", action_time);
        }

        SimpleDateFormat changeFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        Date datetime = new Date();

        String currentDate = changeFormat.format(datetime);
        actionLog.put("updated_at", currentDate);

        CreateRecord(actionLog);
    }

}
