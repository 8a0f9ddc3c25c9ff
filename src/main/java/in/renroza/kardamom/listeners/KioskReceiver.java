/*
 * Records whether kiosk mode is on in the first device row. The kiosk-enable result action adds
 * shortcuts and sets kiosk_status to "true". Every other action sets it to "false".
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.helpers.SamsungHelper;

import org.json.JSONObject;

public class KioskReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the other receivers here, this match is case-sensitive.
        if (intent.getAction().equals("edm.intent.action.enable.kiosk.mode.result")) {
            SamsungHelper samsungHelper = new SamsungHelper(context);
            samsungHelper.addShortcuts();
            DeviceDB deviceDB = new DeviceDB(context);
            try {
                ContentValues values = new ContentValues();
                values.put("kiosk_status", "true");
                // Only row 0 is updated. An empty device table makes getJSONObject throw, the
                // catch logs it, and no status is written.
                JSONObject deviceData = deviceDB.select().getJSONObject(0);
                deviceDB.UpdateRecord(deviceData.getString("id"), values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DeviceDB deviceDB = new DeviceDB(context);
            try {
                ContentValues values = new ContentValues();
                values.put("kiosk_status", "false");
                JSONObject deviceData = deviceDB.select().getJSONObject(0);
                deviceDB.UpdateRecord(deviceData.getString("id"), values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
