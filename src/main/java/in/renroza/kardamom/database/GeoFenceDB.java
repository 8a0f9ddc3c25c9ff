package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one geofence; an update replaces it.
 */
public class GeoFenceDB extends BaseDB {

    public GeoFenceDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "geofence";
    }

    public boolean updateGeofence(JSONObject obj) throws Exception {
        // The row is deleted before the required keys are read, so a missing key leaves no
        // geofence.
        this.deleteAll();
        ContentValues cv = new ContentValues();
        cv.put("name", obj.getString("name"));
        cv.put("lat", obj.getString("lat"));
        cv.put("lng", obj.getString("lng"));
        cv.put("radius", obj.getString("radius"));

        CreateRecord(cv);
        return true;
    }
}
