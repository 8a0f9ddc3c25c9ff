/*
 * Logs every SIM change broadcast and reads its SIM state string from the "ss" extra; no state
 * leads to further action.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SimChangeListener extends BroadcastReceiver {
    static final private String EXTRA_SIM_STATE = "ss";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Kardamom_Sim", "Kardamom_sim_change : " + true);
        // A missing "ss" key gives null, which returns before the switch.
        String simState = intent.getExtras().getString(EXTRA_SIM_STATE);

        if (simState == null)
            return;

        // The SIM states are recognised but no handling is performed for them
        switch (simState) {
            case "NOT_READY":
                break;

            case "LOCKED":
                break;

            case "LOADED":
                break;

            case "READY":
                break;
        }
    }

    /**
     * Callback shape that receives a SIM change as a message string.
     */
    public interface SimChangeCallback {
        void onSimChange(String message);
    }


}
