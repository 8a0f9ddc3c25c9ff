/*
 * Stores override flags for camera, USB, ADB and hotspot in the action_override table;
 * SelectForUpload returns null instead of rows.
 */
package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionOverrideDB extends BaseDB {

    public ActionOverrideDB(Context context) {
        super(context);

    }


    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "action_override";
    }


    /**
     * Copies only the keys present in the JSON, each as a string, so absent keys are left out of
     * the insert; returns CreateRecord's result.
     */
    public long createActionOverride(JSONObject objAction) throws Exception {
        ContentValues values = new ContentValues();
        if (objAction.has("camera")) {
            values.put("camera", objAction.getString("camera"));
        }
        if (objAction.has("usb")) {
            values.put("usb", objAction.getString("usb"));
        }
        if (objAction.has("adb")) {
            values.put("adb", objAction.getString("adb"));
        }
        if (objAction.has("hotspot")) {
            values.put("hotspot", objAction.getString("hotspot"));
        }
        return CreateRecord(values);
    }

}
