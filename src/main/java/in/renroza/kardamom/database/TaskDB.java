package in.renroza.kardamom.database;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's tasks for this device. A new pending task with a url is downloaded: it gets a
 * file log row and a download log row carrying its task_id, so that the download-complete
 * handler in IntentReceiver installs or files it and reports the task's status.
 */
public class TaskDB extends BaseDB {
    public TaskDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "task";
    }

    public boolean updateTasks(JSONArray obj) throws Exception {
        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            String task_id = j.getString("task_id");
            String status = j.has("status") ? j.getString("status") : "pending";

            // A task already stored keeps its row and is not started again.
            if (select("task_id = ?", new String[]{task_id}, null, null, null).length() > 0) {
                continue;
            }

            ContentValues cv = new ContentValues();
            cv.put("task_id", task_id);
            cv.put("status", status);
            String[] keys = {"type", "file_name", "url", "mime_type", "package_name"};
            for (String key : keys) {
                if (j.has(key))
                    cv.put(key, j.getString(key));
            }
            CreateRecord(cv);

            if (status.equalsIgnoreCase("pending") && j.has("url") && j.has("file_name")) {
                startDownload(task_id, j);
            }
        }
        return true;
    }

    private void startDownload(String task_id, JSONObject task) throws Exception {
        int fileLogId = (int) new FileLogDB(mContext).createFileLog(task);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.getString("url")));
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, task.getString("file_name"));
        if (task.has("mime_type"))
            request.setMimeType(task.getString("mime_type"));
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        String packageName = task.has("package_name") ? task.getString("package_name") : "";
        new DownloadLogDB(mContext).createDownloadLog((int) downloadId, task.getString("file_name"), packageName, task_id, fileLogId);
    }
}
