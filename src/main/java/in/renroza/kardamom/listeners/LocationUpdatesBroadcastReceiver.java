/*
 * Passes batched location fixes from a location request to DeviceHelper for storage. It acts only
 * on intents whose action is ACTION_PROCESS_UPDATES and that carry a LocationResult.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import in.renroza.kardamom.helpers.DeviceHelper;

import java.util.List;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "LUBroadcastReceiver";
    public static final String ACTION_PROCESS_UPDATES =
            "in.renroza.kardamom.ACTION_PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Putting the constant first means a null action simply fails the match.
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult returns null when the intent carries no location result, and that
                // case is skipped.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                   DeviceHelper.insertDeviceLocationData(context,locations);

                }
            }
        }
    }
}
