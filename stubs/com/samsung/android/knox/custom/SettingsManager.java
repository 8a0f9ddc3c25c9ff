// Stand-in for Samsung's Knox API: keeps the mobile data and hidden settings state it is told in static state.
package com.samsung.android.knox.custom;

public class SettingsManager {

    public static boolean mobileData = true;
    public static boolean mobileDataRoaming = false;
    public static boolean settingsHidden = false;
    public static int settingsHiddenItems = 0;

    public int setMobileDataState(boolean on) {
        mobileData = on;
        return 0;
    }

    public int setMobileDataRoamingState(boolean on) {
        mobileDataRoaming = on;
        return 0;
    }

    public int setSettingsHiddenState(boolean hidden, int items) {
        settingsHidden = hidden;
        settingsHiddenItems = items;
        return 0;
    }
}
