package in.renroza.kardamom.helpers;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockHelper {

    public static boolean CheckSimLock(Context context) {


        String SIM_IMEI_1 = "";
        String SIM_IMEI_2 = "";
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            JSONArray cur = deviceDB.select();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> sl = sm.getActiveSubscriptionInfoList();
                if (sl != null && sl.size() > 0) {
                    switch (sl.size()) {
                        case 1:
                            SIM_IMEI_1 = sl.get(0).getIccId();
                            break;
                        case 2:
                            SIM_IMEI_1 = sl.get(0).getIccId();
                            SIM_IMEI_2 = sl.get(1).getIccId();
                            break;
                        default:
                            break;
                    }
                }
            }
            DevicePolicyDB PolicyDB = new DevicePolicyDB(context);
            JSONArray policy = PolicyDB.select();
            String sim1lock = policy.getJSONObject(0).getString("sim1_lock");
            String sim2lock = policy.getJSONObject(0).getString("sim2_lock");
            if (sim1lock.equalsIgnoreCase("true")) {
                if (cur.getJSONObject(0).has("sim1_id")) {
                    String SIM_IMEI = cur.getJSONObject(0).getString("sim1_id");
                    return individualsimlockcheck(context, SIM_IMEI, SIM_IMEI_1, SIM_IMEI_2);
                }

            }
            if (sim2lock.equalsIgnoreCase("true")) {
                if (cur.getJSONObject(0).has("sim2_id")) {
                    String SIM_IMEI = cur.getJSONObject(0).getString("sim2_id");

                    return individualsimlockcheck(context, SIM_IMEI, SIM_IMEI_1, SIM_IMEI_2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    private static Boolean individualsimlockcheck(Context context, String SIM_IMEI, String SIM_IMEI_1, String SIM_IMEI_2) {
        if (SIM_IMEI_1 != null && SIM_IMEI_2 == null) {
            if (!SIM_IMEI.equalsIgnoreCase(SIM_IMEI_1)) {
                return true;
            }
        } else if (SIM_IMEI_1 == null && SIM_IMEI_2 != null) {
            if (!SIM_IMEI.equalsIgnoreCase(SIM_IMEI_2)) {
                return true;
            }
        }
        return false;
    }

    // check of Asset lost status or lock status true then lock the device
    public static boolean CheckDeviceLock(Context context) {
        DeviceDB deviceDB = new DeviceDB(context);
        try {
            JSONArray cur = deviceDB.select();
            JSONObject object = cur.getJSONObject(0);
            if (!object.getString("lost_status").equalsIgnoreCase("") && !object.getString("lost_status").equalsIgnoreCase("false")) {
                LockDevice(context, "lost");
                return true;
            } else if (!object.getString("lock_status").equalsIgnoreCase("") && !object.getString("lock_status").equalsIgnoreCase("false")) {
                LockDevice(context, "lock");
                return true;
            } else {

                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    //  Lock the device
    public static void LockDevice(Context context, String type) {
        try {
            AdminHelper adminHelper = AdminHelper.getInstance(context);
            adminHelper.LockDevice(context, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendsms(Context context, String contact_phone, String msg, int challenge_code, int sim_number) {
    }

}
