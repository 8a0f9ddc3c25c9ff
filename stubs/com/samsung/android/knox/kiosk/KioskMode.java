// Stand-in for Samsung's Knox API: keeps kiosk state, hidden bars and blocked keys in static state; enabling answers with the result broadcast.
package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class KioskMode {

    /** The broadcast a device sends when kiosk mode has been enabled. */
    public static final String ACTION_ENABLE_KIOSK_MODE_RESULT = "edm.intent.action.enable.kiosk.mode.result";

    public static boolean kioskEnabled = false;
    public static boolean navigationBarHidden = false;
    public static boolean statusBarHidden = false;
    public static boolean systemBarHidden = false;
    public static boolean taskManagerAllowed = true;
    public static boolean multiWindowAllowed = true;
    public static final List<Integer> blockedKeys = new ArrayList<>();

    private final Context context;

    public KioskMode(Context context) {
        this.context = context;
    }

    public boolean isKioskModeEnabled() {
        return kioskEnabled;
    }

    public void enableKioskMode() {
        kioskEnabled = true;
        Intent result = new Intent(ACTION_ENABLE_KIOSK_MODE_RESULT);
        result.setPackage(context.getPackageName());
        context.sendBroadcast(result);
    }

    public void disableKioskMode() {
        kioskEnabled = false;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        multiWindowAllowed = allow;
        return true;
    }

    /** Unblocks the keys when allow, blocks them otherwise; answers the keys now blocked. */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        for (Integer key : new ArrayList<>(keys)) {
            if (allow)
                blockedKeys.remove(key);
            else if (!blockedKeys.contains(key))
                blockedKeys.add(key);
        }
        return new ArrayList<>(blockedKeys);
    }

    public List<Integer> getAllBlockedHardwareKeys() {
        return new ArrayList<>(blockedKeys);
    }
}
