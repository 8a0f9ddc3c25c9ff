/*
 * Decides whether the device should be locked, carries out the lock and reports a new SIM by text
 * message. CheckSimLock compares the ICCIDs of the active SIM subscriptions with the ones stored
 * in DeviceDB, guided by the sim1_lock and sim2_lock flags in DevicePolicyDB, and leaves the
 * comparison itself to individualsimlockcheck. CheckDeviceLock reads the lost and lock status from
 * DeviceDB and hands off to LockDevice, which delegates to AdminHelper. Each reader uses only the
 * first row of its table, and most failures are printed and end in false or in nothing being done.
 */
package in.renroza.kardamom.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockHelper {

    /**
     * Returns true when a SIM lock flag is "true" and the inserted SIM differs from the stored
     * one. The sim1 rule is checked first; when it applies, its result is returned without looking
     * at sim2. The sim2 rule is used only when sim1_lock is not "true" or no sim1_id is stored.
     * Any exception, such as an empty table making getJSONObject(0) throw, ends in false.
     */
    public static boolean CheckSimLock(Context context) {


        String SIM_ICCID_1 = null;
        String SIM_ICCID_2 = null;
        try {
            DeviceDB deviceDB = new DeviceDB(context);
            JSONArray cur = deviceDB.select();
            // Below Lollipop both ICCIDs stay null, so individualsimlockcheck can only return
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> sl = sm.getActiveSubscriptionInfoList();
                if (sl != null && sl.size() > 0) {
                    // Only one or two active subscriptions are read; with three or more, both
                    // ICCIDs stay null.
                    switch (sl.size()) {
                        case 1:
                            SIM_ICCID_1 = sl.get(0).getIccId();
                            break;
                        case 2:
                            SIM_ICCID_1 = sl.get(0).getIccId();
                            SIM_ICCID_2 = sl.get(1).getIccId();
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
                    String SIM_ICCID = cur.getJSONObject(0).getString("sim1_id");
                    return individualsimlockcheck(context, SIM_ICCID, SIM_ICCID_1, SIM_ICCID_2);
                }

            }
            if (sim2lock.equalsIgnoreCase("true")) {
                if (cur.getJSONObject(0).has("sim2_id")) {
                    String SIM_ICCID = cur.getJSONObject(0).getString("sim2_id");

                    return individualsimlockcheck(context, SIM_ICCID, SIM_ICCID_1, SIM_ICCID_2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns true only when exactly one slot has an ICCID and it differs from the stored one,
     * ignoring case. For example, stored "AB12" with a single SIM "CD34" gives true. Two SIMs or
     * none give false, whatever their values. The context argument is not used.
     */
    private static Boolean individualsimlockcheck(Context context, String SIM_ICCID, String SIM_ICCID_1, String SIM_ICCID_2) {
        if (SIM_ICCID_1 != null && SIM_ICCID_2 == null) {
            if (!SIM_ICCID.equalsIgnoreCase(SIM_ICCID_1)) {
                return true;
            }
        } else if (SIM_ICCID_1 == null && SIM_ICCID_2 != null) {
            if (!SIM_ICCID.equalsIgnoreCase(SIM_ICCID_2)) {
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
            // Lost takes precedence over lock. Any lost_status other than empty or "false" (for
            // example "true" or "1") locks with type "lost" before lock_status is read. A missing
            // key makes getString throw; that is caught, and false is returned.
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
            // Any failure from AdminHelper is printed and dropped, so callers cannot tell whether
            // the lock happened.
            adminHelper.LockDevice(context, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a new SIM: sends an SMS with this device's IMEI and the new ICCID, from that SIM's
     * subscription, to the support phone of the device policy, and keeps the ICCID under
     * "sim1id"/"sim2id" so the SIM is reported once. The slot that did not change is "null".
     */
    public static void sendsms(Context context, String iccid1, String iccid2, int subscription1, int subscription2) {
        try {
            // A slot passed as the string "null" counts as unchanged. When iccid1 is anything
            // else, SIM 1 is reported even if iccid2 also changed.
            boolean sim1 = !iccid1.equalsIgnoreCase("null");
            String phone = new DevicePolicyDB(context).select().getJSONObject(0).getString("phone");
            String imei = new DeviceDB(context).select().getJSONObject(0).getString("registered_imei");
            String iccid = sim1 ? iccid1 : iccid2;
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(sim1 ? subscription1 : subscription2);
            // The text has the form "IMEI:<imei> SIM2:<iccid>". No sent or delivery intents are
            // passed, so the outcome of sending is not tracked.
            smsManager.sendTextMessage(phone, null, "IMEI:" + imei + " SIM" + (sim1 ? "1" : "2") + ":" + iccid, null, null);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(sim1 ? "sim1id" : "sim2id", iccid);
            // commit writes synchronously, so the stored ICCID is in place before the method
            // returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
