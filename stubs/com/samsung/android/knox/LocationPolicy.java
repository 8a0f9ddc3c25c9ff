// Stand-in for Samsung's Knox API: keeps the GPS state it is told in static state.
package com.samsung.android.knox;

public class LocationPolicy {

    public static boolean gpsOn = true;

    public boolean startGPS(boolean start) {
        gpsOn = start;
        return true;
    }
}
