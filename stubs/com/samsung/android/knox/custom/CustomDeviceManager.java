// Stand-in for Samsung's Knox API: hands out the custom system and settings managers.
package com.samsung.android.knox.custom;

public class CustomDeviceManager {

    private static final CustomDeviceManager instance = new CustomDeviceManager();

    public static CustomDeviceManager getInstance() {
        return instance;
    }

    public SystemManager getSystemManager() {
        return new SystemManager();
    }

    public SettingsManager getSettingsManager() {
        return new SettingsManager();
    }
}
