/*
 * Static wrappers around the system Wi-Fi and connectivity services for turning Wi-Fi on or off,
 * disconnecting, forgetting or joining a network by SSID, starting a scan and reading the active
 * SSID. connectToWifi wraps the SSID in double quotes and uses isConnectedToSSID to skip the work
 * when already joined, then reuses a saved configuration or adds a pre-shared-key one before
 * asking the service to reconnect. NetworkChangeReceiver checks the active network on whatever
 * broadcast it receives and passes a Wi-Fi SSID to DeviceHelper.PerformWifiPolicyCheck. Several
 * methods print and swallow exceptions and report failure as false.
 */
package in.renroza.kardamom.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelper {

    /**
     * Returns whatever setWifiEnabled reports, or false if getting the service or the call itself
     * throws.
     */
    public static boolean SetWifiEnabled(Context context,boolean status){
       boolean isDone = false;
       try {
           WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                   getSystemService(Context.WIFI_SERVICE);
           isDone = wifiManager.setWifiEnabled(status);

       }catch (Exception e){
           e.printStackTrace();
       }
       return isDone;
    }

    /**
     * Drops the current association and returns the service's result; unlike its neighbours it
     * catches nothing, so exceptions reach the caller.
     */
    public static boolean DisconnectWifi(Context context,String SSID){
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        return wifiManager.disconnect();
    }

    /**
     * Matches saved configurations case-insensitively, so the caller must pass the SSID in the
     * quoted form configurations store; only the first match is removed, and false comes back when
     * nothing matches.
     */
    public static boolean ForgetWifiNetwork(Context context,String SSID){
        boolean isForgotten = false;
        try {

            WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);

            List<WifiConfiguration> mWifiList = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : mWifiList) {
                if (i.SSID.equalsIgnoreCase(SSID)) {
                    // configuration is only saved when the removal succeeded
                    if (wifiManager.removeNetwork(i.networkId) && wifiManager.saveConfiguration()) {
                        isForgotten = true;
                    }
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isForgotten;
    }

    /**
     * The receiver is registered for scan-result broadcasts before the scan starts, so early
     * results are not missed; it lives on the application context, which is where it has to be
     * unregistered.
     */
    public static void getAvailableWifi(Context context, BroadcastReceiver broadcastReceiver){
       try {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
            context.getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true right away if already on this SSID; false when a new network can't be added;
     * otherwise returns the result of reconnect, which only means the request was accepted.
     */
    public static boolean connectToWifi(Context context,String SSID,String key){
        boolean isConnected = false;

        // configured SSIDs are stored wrapped in double quotes
        StringBuffer quotedSSID=new StringBuffer("\"");
        quotedSSID.append(SSID+"\"");
        // The connection info also reports quoted names, so the quoted form is compared; e.g. SSID
        // Office becomes "Office".
        if(!WifiHelper.isConnectedToSSID(context,quotedSSID.toString())) {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);

            List<WifiConfiguration> mWifiList = wifiManager.getConfiguredNetworks();

            // Zero is only a starting value; it is replaced by a saved configuration's id or by
            // addNetwork's result before use.
            int networkId = 0;
            Boolean isInList = false;
            for (WifiConfiguration i : mWifiList) {
                if (i.SSID.equalsIgnoreCase(quotedSSID.toString())) {
                    isInList = true;
                    networkId = i.networkId;
                    break;
                }
            }

            // A new network is added as a pre-shared-key entry with the key also wrapped in
            // quotes, which marks it as a passphrase rather than a hex key.
            if(isInList == false) {
                WifiConfiguration conf = new WifiConfiguration();

                conf.SSID = quotedSSID.toString();
                conf.preSharedKey = "\"" + key + "\"";
                networkId = wifiManager.addNetwork(conf);
                // -1 is addNetwork's failure value; returning here skips the disconnect, so the
                // current link is kept.
                if (networkId == -1)
                    return false;
            }

            // Disconnecting first and enabling with the second argument true leaves the chosen
            // network as the only enabled one, so reconnect can only pick it.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            isConnected = wifiManager.reconnect();
        }else{
            isConnected = true;
        }
        return isConnected;

    }

    /**
     * Expects the SSID in the quoted form the connection info reports; only a NullPointerException
     * is caught, and it yields false.
     */
    public static boolean isConnectedToSSID(Context context,String SSID){
        boolean connected = false;
        try {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService (Context.WIFI_SERVICE);
            connected = wifiManager.getConnectionInfo ().getSSID ().equalsIgnoreCase(SSID);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return connected;
    }
    /**
     * Empty string when there is no active network or it is not Wi-Fi; otherwise the SSID as
     * reported, quotes included.
     */
    public static String GetActiveWifiSSID(Context context){
        String wifiSSID = "";
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo () != null
                && connectivityManager.getActiveNetworkInfo ().getType () == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService (Context.WIFI_SERVICE);
            wifiSSID = wifiManager.getConnectionInfo ().getSSID ();
        }
        return wifiSSID;
    }

    /**
     * Acts only when the active network is Wi-Fi and hands its SSID to the device policy check;
     * other network types and no connection at all are ignored.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo ();
            if (activeNetworkInfo != null
                    && activeNetworkInfo.getType () == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                String ssid = wifiManager.getConnectionInfo ().getSSID ();
                DeviceHelper.PerformWifiPolicyCheck(context,ssid);
            }
        }
    }


}
