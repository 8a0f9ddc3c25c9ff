package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;

/**
 * Records downloads; it is never uploaded.
 */
public class DownloadLogDB extends BaseDB {
    public DownloadLogDB(Context context) {
        super(context);
    }


    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    public long createDownloadLog(int downloadId, String filename, String packageName, String taskId, int fileLogId) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("download_id", downloadId);
        cv.put("file_name", filename);
        // Empty strings and a zero fileLogId are left unset rather than stored.
        if (!packageName.equalsIgnoreCase(""))
            cv.put("package_name", packageName);
        if (!taskId.equalsIgnoreCase(""))
            cv.put("task_id", taskId);
        if (fileLogId != 0)
            cv.put("file_log_id", fileLogId);

        // Returns the new row id from CreateRecord.
        return CreateRecord(cv);
    }

    @Override
    public String getTableName() {
        return "download_log";
    }
}
