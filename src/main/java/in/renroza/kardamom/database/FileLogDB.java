package in.renroza.kardamom.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.main.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks each file from receipt through download and install.
 */
public class FileLogDB extends BaseDB {
    public FileLogDB(Context context) {
        super(context);
    }


    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "file_log";
    }


    /**
     * file_name is required; it throws if missing. Every new row starts with status "received".
     */
    public long createFileLog(JSONObject obj) throws Exception {
        ContentValues cv = new ContentValues();

        cv.put("file_name", obj.getString("file_name"));

        if (obj.has("url"))
            cv.put("url", obj.getString("url"));
        if (obj.has("type"))
            cv.put("type", obj.getString("type"));
        if (obj.has("mime_type"))
            cv.put("mime_type", obj.getString("mime_type"));
        if (obj.has("action"))
            cv.put("action", obj.getString("action"));
        if (obj.has("package_name"))
            cv.put("package_name", obj.getString("package_name"));

        @SuppressLint("SimpleDateFormat") final DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        final Date now = new Date();

        if (obj.has("updated_at"))
            cv.put("updated_at", obj.getString("updated_at"));
        else
            cv.put("updated_at", df.format(now));

        cv.put("status", "received");

        return CreateRecord(cv);
    }

    /**
     * Sets the status. A timestamp is written only when it is non-empty, so passing "" keeps the
     * stored value.
     */
    public boolean updateFileLog(int ID, String status, String downloaded_at, String installed_at) throws Exception {

        // The result of this select is not used.
        select(ID);

        ContentValues cv = new ContentValues();

        //timestamps are only added when provided
        cv.put("status", status);
        if (!downloaded_at.equalsIgnoreCase(""))
            cv.put("downloaded_at", downloaded_at);
        if (!installed_at.equalsIgnoreCase(""))
            cv.put("installed_at", installed_at);

        UpdateRecord(ID, cv);
        return true;
    }
}
