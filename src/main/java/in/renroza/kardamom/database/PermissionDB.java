package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.main.ServerAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per package, holding its permission list as a JSON string.
 */
public class PermissionDB extends BaseDB {
    public PermissionDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "permission";
    }

    public boolean updatePermissions(JSONArray obj) throws Exception {
        // Cleared first, so a failure partway through leaves only the rows inserted so far.
        this.deleteAll();

        for (int i = 0; i < obj.length(); i++) {
            JSONObject j = obj.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("package_name", j.getString("package_name"));
            // The array is stored as its JSON text and must be parsed again when read.
            cv.put("permissions", j.getJSONArray("permissions").toString());
            CreateRecord(cv);

        }

        return true;
    }


    /**
     * Pulls the permission list from the server, then applies it to the device.
     */
    public void downloadPermissions(Context context) {
        //get all permissions from server
        try {
            ServerAPI sapi = new ServerAPI();
            JSONObject jo = sapi.AuthenticatedRequest(context, "permission/pull", null, true);
            if (jo != null) {
                // Only status code "200" with a result is applied; anything else keeps the current
                // rows.
                if (jo.getString("statuscode").equalsIgnoreCase("200")) {
                    if (jo.has("result")) {
                        updatePermissions(jo.getJSONArray("result"));
                        //once received update the device with permissions
                        DeviceHelper.EnforcePermissions(context);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
