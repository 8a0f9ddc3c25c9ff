package in.renroza.kardamom.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import in.renroza.kardamom.listeners.GeoFenceService;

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
        Geofence fence = new Geofence.Builder().setRequestId(obj.getString("name"))
                .setCircularRegion(obj.getDouble("lat"), obj.getDouble("lng"), (float) obj.getDouble("radius"))
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // Mutable: Play services adds the transition to the broadcast.
        LocationServices.getGeofencingClient(mContext).addGeofences(new GeofencingRequest.Builder().addGeofence(fence).build(),
                PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, GeoFenceService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addOnFailureListener(Exception::printStackTrace);
        return true;
    }
}
