package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoTrackPolicyDB extends BaseDB {


    public GeoTrackPolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "geo_track_policy";
    }

    /**
     * Returns false when "enabled" is absent. The old row is deleted regardless, so the table ends
     * up empty.
     */
    public boolean UpdateGeoTrackPolicy(JSONObject obj) throws Exception {
        //we will have only one row in this table
        this.deleteAll();

        ContentValues cv = new ContentValues();
        if (obj.has("enabled")) {
            cv.put("enabled", obj.getString("enabled"));

            if (obj.has("interval"))
                cv.put("interval", obj.getInt("interval"));

            if (obj.has("min_distance"))
                cv.put("min_distance", obj.getInt("min_distance"));

            if (obj.has("priority"))
                cv.put("priority", obj.getString("priority"));

            if (obj.has("tracking_start"))
                cv.put("tracking_start", obj.getString("tracking_start"));
            if (obj.has("tracking_end"))
                cv.put("tracking_end", obj.getString("tracking_end"));
            if (obj.has("geofence_enable"))
                cv.put("geofence_enable", obj.getString("geofence_enable"));
            else
                cv.put("geofence_enable", "false");


            CreateRecord(cv);
            return true;
        }

        return false;


    }
}
