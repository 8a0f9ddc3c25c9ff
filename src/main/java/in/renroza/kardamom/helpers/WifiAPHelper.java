package in.renroza.kardamom.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Turns the Wi-Fi hotspot on and off for the START_HOTSPOT and STOP_HOTSPOT commands. The
 * hotspot calls of WifiManager are hidden, so they are reached by reflection: setWifiApEnabled
 * before Android O, startSoftAp / stopSoftAp from O on.
 */
public class WifiAPHelper {

    Context context;
    WifiManager wifiManager;

    public WifiAPHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds a WPA2 configuration with the given name and key and stores it as the hotspot
     * configuration. A null key gives an open hotspot.
     */
    public WifiConfiguration setWifiApConfiguration(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        if (password != null && !password.equalsIgnoreCase("")) {
            config.preSharedKey = password;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifiManager, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Starts the hotspot with the configuration (Wi-Fi is turned off first, the two cannot run
     * together on most devices) or stops it. Returns whether the platform accepted the call.
     */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            if (enabled && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                return (Boolean) method.invoke(wifiManager, config, enabled);
            }
            if (enabled) {
                Method method = wifiManager.getClass().getMethod("startSoftAp", WifiConfiguration.class);
                return (Boolean) method.invoke(wifiManager, config);
            } else {
                Method method = wifiManager.getClass().getMethod("stopSoftAp");
                return (Boolean) method.invoke(wifiManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the system page where the user lets this app change system settings, which the
     * hotspot needs, unless the app may already do so.
     */
    public static void showWritePermissionSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
