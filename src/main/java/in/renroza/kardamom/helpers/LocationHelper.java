package in.renroza.kardamom.helpers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Fetches one location fix from the platform LocationManager (Google Play services is not
 * needed). The fix goes to onLocationAquired; when none comes within the timeout, onTimeout is
 * called. Callbacks run on the main looper, so a fetch can be started from any thread.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    public enum Accuracy {
        FINE,
        COARSE
    }

    /**
     * Callers subclass this anonymously. onTimeout only logs here; callers call super.onTimeout()
     * and then carry on without a location.
     */
    public static abstract class LocationResponse {

        public abstract void onLocationAquired(Location location);

        public void onTimeout() {
            Log.w(TAG, "No location fix before the timeout");
        }
    }

    Context context;
    LocationManager locationManager;
    Handler handler = new Handler(Looper.getMainLooper());
    LocationListener locationListener;
    Runnable timeoutRunnable;

    public LocationHelper(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void fetchLocation(long timeout, LocationResponse response) {
        fetchLocation(timeout, Accuracy.COARSE, response);
    }

    /**
     * Requests updates from the best enabled provider for the accuracy. With no provider enabled
     * only the timeout fires. A missing location permission throws SecurityException to the
     * caller, which then goes on without a location.
     */
    public void fetchLocation(long timeout, Accuracy accuracy, final LocationResponse response) {

        stopFetch();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                stopFetch();
                response.onTimeout();
            }
        };

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix ends the timeout; the caller stops the updates itself.
                handler.removeCallbacks(timeoutRunnable);
                response.onLocationAquired(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy == Accuracy.FINE ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);

        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
        } else {
            Log.w(TAG, "No location provider enabled");
        }

        // Posted after the request, so a request that throws leaves no timeout behind.
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void stopFetch() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        if (locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            locationListener = null;
        }
    }
}
