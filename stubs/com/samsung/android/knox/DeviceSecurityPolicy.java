// Stand-in for Samsung's Knox API: records a wipe request (the host is not wiped).
package com.samsung.android.knox;

public class DeviceSecurityPolicy {

    /** Flags of the last wipe asked for, -1 while none was asked. */
    public static int wipeRequested = -1;

    public boolean wipeDevice(int flags) {
        wipeRequested = flags;
        return true;
    }
}
