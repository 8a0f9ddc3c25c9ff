package in.renroza.kardamom.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.renroza.kardamom.listeners.LocationUpdatesBroadcastReceiver;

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
            if (obj.getString("enabled").equalsIgnoreCase("true"))
                // Mutable: Play services adds the location result to the broadcast.
                LocationServices.getFusedLocationProviderClient(mContext).requestLocationUpdates(
                        new LocationRequest.Builder(Integer.parseInt(obj.getString("priority")), obj.getInt("interval"))
                                .setMinUpdateDistanceMeters(obj.getInt("min_distance")).build(),
                        PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, LocationUpdatesBroadcastReceiver.class)
                                .setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .addOnFailureListener(Exception::printStackTrace);
            return true;
        }

        return false;


    }
}
