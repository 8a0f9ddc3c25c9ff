/*
 * Keeps the app policy list in the app_policy table. The list form of updateAppPolicy replaces the
 * rows with a new server list while carrying over download state for apps still in progress. The
 * package form updates one app's row, and addValues turns a policy object into column values with
 * defaults for missing fields.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPolicyDB extends BaseDB {
    int download_status = 0;

    public AppPolicyDB(Context mContext) {
        super(mContext);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "app_policy";
    }

    public boolean updateAppPolicy(Context mContext, JSONArray objdata) throws Exception {

        // In-progress rows are read before deleteAll; reading them afterwards would find nothing,
        // and each running download's status and id would be lost.
        String[] selectionArgs = {"in progress"};
        AppPolicyDB appPolicyDB = new AppPolicyDB(mContext);
        JSONArray app_in_progress = appPolicyDB.select("status = ?", selectionArgs, null, null, null);

        deleteAll();
        for (int i = 0; i < objdata.length(); i++) {
            JSONObject objpayload = objdata.getJSONObject(i);
            Boolean isInprogress = false;
            // Package names are compared case-insensitively and a row is written for each
            // in-progress match; a policy that matches no snapshot row falls through to the plain
            // insert below.
            for (int index = 0; index < app_in_progress.length(); index++) {
                JSONObject objOldData = app_in_progress.getJSONObject(index);
                if (objpayload.getString("package_name").equalsIgnoreCase(objOldData.getString("package_name"))) {
                    isInprogress = true;

                    // Same app and version still in progress: keep its download state
                    if (objpayload.getString("type").equalsIgnoreCase(objOldData.getString("type")) && objpayload.getString("version").equalsIgnoreCase(objOldData.getString("version"))) {
                        // For example, take a snapshot row for com.example.app version 2 with
                        // status in progress and download_id 42. A new policy with the same
                        // package, type and version yields a row that keeps that status and id,
                        // while version 3 yields a row with defaults only.
                        ContentValues contentValues = addValues(objpayload);
                        contentValues.put("status", objOldData.getString("status"));
                        contentValues.put("download_id", objOldData.getInt("download_id"));
                        CreateRecord(contentValues);
                    } else {
                        ContentValues contentValues = addValues(objpayload);
                        CreateRecord(contentValues);
                    }
                }
            }
            if (!isInprogress) {
                ContentValues contentValues = addValues(objpayload);
                CreateRecord(contentValues);
            }
        }
        return true;
    }

    /**
     * Looks up rows by package name and updates the first row's id with the given values; returns
     * false only when select returns null.
     */
    public boolean updateAppPolicy(Context mContext, ContentValues contentValues, String pkg) throws Exception {
        AppPolicyDB appDB = new AppPolicyDB(mContext);

        String[] selectionArgs = {pkg};
        JSONArray appPolicies = appDB.select("package_name = ?", selectionArgs, null, null, null);
        if (appPolicies != null) {
            UpdateRecord(appPolicies.getJSONObject(0).getInt("id"), contentValues);
            return true;
        }
        return false;
    }

    /**
     * name, package_name and type are required, because getString throws when they are missing.
     * Optional fields that are present are read with getString, so a JSON number 3 for version is
     * stored as "3", while a missing version is stored as the integer 1.
     */
    public ContentValues addValues(JSONObject obj) throws Exception {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", obj.getString("name"));
        contentValues.put("package_name", obj.getString("package_name"));
        contentValues.put("type", obj.getString("type"));
        if (obj.has("version")) {
            contentValues.put("version", obj.getString("version"));
        } else {
            contentValues.put("version", 1);
        }
        if (obj.has("data_limit")) {
            contentValues.put("data_limit", obj.getString("data_limit"));
        } else {
            contentValues.put("data_limit", 0);
        }
        if (obj.has("url")) {
            contentValues.put("url", obj.getString("url"));
        } else {
            contentValues.put("url", "");
        }
        SimpleDateFormat changeFormat = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        Date datetime = new Date();
        // updated_at keeps the server's value when one is given; otherwise it takes the current
        // time in the device's default time zone.
        if (obj.has("updated_at")) {
            contentValues.put("updated_at", obj.getString("updated_at"));
        } else {
            String currentDate = changeFormat.format(datetime);
            contentValues.put("updated_at", currentDate);
        }
        // Missing flags default to the string "false" and the permission policy to "grant",
        // matching the string form of values read from JSON.
        if (obj.has("delete_unenroll")) {
            contentValues.put("delete_unenroll", obj.getString("delete_unenroll"));
        } else {
            contentValues.put("delete_unenroll", "false");
        }
        if (obj.has("permission_policy")) {
            contentValues.put("permission_policy", obj.getString("permission_policy"));
        } else {
            contentValues.put("permission_policy", "grant");
        }
        if (obj.has("allow_screenpinning")) {
            contentValues.put("allow_screenpinning", obj.getString("allow_screenpinning"));
        } else {
            contentValues.put("allow_screenpinning", "false");
        }
        if (obj.has("allow_uninstall")) {
            contentValues.put("allow_uninstall", obj.getString("allow_uninstall"));
        } else {
            contentValues.put("allow_uninstall", "false");
        }
        return contentValues;
    }


}
