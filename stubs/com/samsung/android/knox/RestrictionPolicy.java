// Stand-in for Samsung's Knox API: keeps each restriction it is told in static state.
package com.samsung.android.knox;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {

    /** Each restriction by name (the setter's name without allow/set), true = allowed/on. */
    public static final Map<String, Boolean> state = new HashMap<>();

    private static boolean set(String name, boolean value) {
        state.put(name, value);
        return true;
    }

    private static boolean get(String name, boolean deviceDefault) {
        Boolean value = state.get(name);
        return value != null ? value : deviceDefault;
    }

    public boolean setHomeKeyState(boolean enable) { return set("HomeKey", enable); }
    public boolean allowPowerOff(boolean allow) { return set("PowerOff", allow); }
    public boolean setCellularData(boolean enable) { return set("CellularData", enable); }
    public boolean setCameraState(boolean enable) { return set("Camera", enable); }
    public boolean isCameraEnabled(boolean showMsg) { return get("Camera", true); }
    public boolean setUsbDebuggingEnabled(boolean enable) { return set("UsbDebugging", enable); }
    public boolean isUsbDebuggingEnabled() { return get("UsbDebugging", false); }
    public boolean allowUsbHostStorage(boolean allow) { return set("UsbHostStorage", allow); }
    public boolean isUsbHostStorageAllowed() { return get("UsbHostStorage", true); }
    public boolean allowFactoryReset(boolean allow) { return set("FactoryReset", allow); }
    public boolean allowFirmwareRecovery(boolean allow) { return set("FirmwareRecovery", allow); }
    public boolean allowSafeMode(boolean allow) { return set("SafeMode", allow); }
    public boolean allowWallpaperChange(boolean allow) { return set("WallpaperChange", allow); }
    public boolean allowOTAUpgrade(boolean allow) { return set("OTAUpgrade", allow); }
    public boolean setMockLocation(boolean allow) { return set("MockLocation", allow); }
    public boolean allowBluetooth(boolean allow) { return set("Bluetooth", allow); }
    public boolean setAllowNonMarketApps(boolean allow) { return set("NonMarketApps", allow); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("UsbMediaPlayer", enable); }
    public boolean setUsbTethering(boolean enable) { return set("UsbTethering", enable); }
    public boolean allowDeveloperMode(boolean allow) { return set("DeveloperMode", allow); }
    public boolean allowLockScreenView(int view, boolean allow) { return set("LockScreenView" + view, allow); }
    public boolean allowScreenPinning(boolean allow) { return set("ScreenPinning", allow); }
    public boolean allowSettingsChanges(boolean allow) { return set("SettingsChanges", allow); }
}
