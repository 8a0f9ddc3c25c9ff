/*
 * On each connectivity broadcast, passes the current Wi-Fi SSID to the Wi-Fi policy check. This
 * happens only when the database exists, its device table has at least one row, and the active
 * network is Wi-Fi; every other case returns without doing anything.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.helpers.DeviceHelper;

import org.json.JSONArray;

public class ConnectivityListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no database or no device row there is no device record to apply policy to, so the
        // broadcast is ignored.
        if (DatabaseHelper.doesDatabaseExist(context)) {
            DeviceDB deviceDB = new DeviceDB(context);
            JSONArray deviceData = deviceDB.select();
            if (deviceData.length() > 0) {
                // getActiveNetworkInfo returns null when no network is connected, so the null test
                // has to come before getType.
                if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The SSID goes to the policy check exactly as WifiManager reports it, which
                    // is normally wrapped in double quotes.
                    String ssid = wifiInfo.getSSID();
                    DeviceHelper.PerformWifiPolicyCheck(context, ssid);
                }
            }
        }
    }
}
