/*
 * Handles Samsung Knox license-status broadcasts for the ELM and KLM licenses and passes the
 * outcome on to the rest of the app. On a zero error code it sends a package-scoped "activated"
 * broadcast, writes an activation flag into the first DeviceDB row and, for ELM only, reports
 * enrollment success through UMCReceiver. Any other code shows a toast and sends a "failed"
 * broadcast. ELM failures are also reported through UMCReceiver, and a KLM code of 702
 * additionally marks a pending "Samsung KLM" license record as exceeded. The static
 * MainActivity.reauthenticate flag is read to decide whether an already-activated license is
 * announced again.
 */
package in.renroza.kardamom.listeners;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLicenseDB;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.samsung_kde.UMCReceiver;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts only on the two Knox license actions; an intent with a null action, or with any other
 * action, is ignored.
 */
public class SamsungLicenseReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null)
        {
            String action = intent.getAction();

            if (action == null)
            {
                return;
            }

            if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS"))
            {
                // When the extra is absent the default 102 is used, which is nonzero and so takes
                // the failure branch below.
                int extra = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 102);


                if(extra == 0)
                {

                    // Row 0 of DeviceDB holds the activation flags; every access below calls
                    // select() again rather than reusing one result.
                    DeviceDB deviceDB = new DeviceDB(context);
                    // With an empty device table the activated broadcast is sent unconditionally
                    // in the else branch.
                    if(deviceDB.select().length()>0)
                    {

                        try {
                            // The broadcast goes out when the stored flag is not "true"
                            // (case-insensitive) or a reauthentication is in progress; if the flag
                            // is already true and reauthenticate is false, nothing is broadcast,
                            // but the flag update and enrollment report below still run.
                            if(!deviceDB.select().getJSONObject(0).getString("elm_activated").equalsIgnoreCase("true")
                                    ||MainActivity.reauthenticate)
                            {

                                // Either inner branch sends the same ELM-activated broadcast.
                                if(MainActivity.reauthenticate)
                                {
                                    Intent intent1= new Intent();
                                    intent1.setAction("in.renroza.kardamom.SAMSUNG_ELM_ACTIVATED");
                                    // setPackage limits delivery to receivers inside this app's
                                    // own package.
                                    intent1.setPackage("in.renroza.kardamom");
                                    context.sendBroadcast(intent1);

                                }
                                else
                                {
                                    Intent intent1 = new Intent();
                                    intent1.setAction("in.renroza.kardamom.SAMSUNG_ELM_ACTIVATED");
                                    intent1.setPackage("in.renroza.kardamom");
                                    context.sendBroadcast(intent1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }
                    else
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("in.renroza.kardamom.SAMSUNG_ELM_ACTIVATED");
                        intent1.setPackage("in.renroza.kardamom");
                        context.sendBroadcast(intent1);
                    }


                    try {
                        ContentValues contentValues= new ContentValues();
                        contentValues.put("elm_activated","true");
                        // On an empty table getJSONObject(0) throws; the catch logs it, so no flag
                        // is stored and execution continues.
                        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), contentValues);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Reports success with an empty message, whichever broadcast path was taken
                    // above.
                    UMCReceiver.enrollmentStatusUpdate(context, true, "");
                }
                else
                {
                    // The code is appended to the message, e.g. a missing extra yields "ELM
                    // License error : 102".
                    UMCReceiver.enrollmentStatusUpdate(context, false, "ELM License error : "+extra);

                    Toast.makeText(context, "Samsung Knox ELM Activation Failed with Error Code - "+extra, Toast.LENGTH_SHORT).show();

                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction("in.renroza.kardamom.SAMSUNG_ELM_FAILED");
                    broadcastIntent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(broadcastIntent);
                }


            }
            else if(action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"))
            {

                // KLM follows the same pattern as ELM, with its own extra key and the same default
                // of 102.
                int extra = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 102);

                if(extra == 0)
                {

                    DeviceDB deviceDB= new DeviceDB(context);

                    if(deviceDB.select().length()>0)
                    {

                        try {
                            // Uses the klm_activated flag in place of elm_activated; otherwise the
                            // decision matches the ELM branch.
                            if(!deviceDB.select().getJSONObject(0).getString("klm_activated").equalsIgnoreCase("true")
                                    ||MainActivity.reauthenticate)
                            {

                                if(MainActivity.reauthenticate)
                                {
                                    Intent intent1= new Intent();
                                    intent1.setAction("in.renroza.kardamom.SAMSUNG_KLM_ACTIVATED");
                                    intent1.setPackage("in.renroza.kardamom");
                                    context.sendBroadcast(intent1);

                                }
                                else
                                {
                                    Intent intent1 = new Intent();
                                    intent1.setAction("in.renroza.kardamom.SAMSUNG_KLM_ACTIVATED");
                                    intent1.setPackage("in.renroza.kardamom");
                                    context.sendBroadcast(intent1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }
                    else
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("in.renroza.kardamom.SAMSUNG_KLM_ACTIVATED");
                        intent1.setPackage("in.renroza.kardamom");
                        context.sendBroadcast(intent1);
                    }


                    try {
                        ContentValues contentValues= new ContentValues();
                        contentValues.put("klm_activated","true");
                        // Stores klm_activated as "true" on row 0; an empty table throws here and
                        // the exception is only logged.
                        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), contentValues);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // On this path extra is always 0, so the toast reads "Samsung Knox KLM
                    // Activated 0"; unlike ELM, no enrollment status is reported.
                    Toast.makeText(context, "Samsung Knox KLM Activated "+extra, Toast.LENGTH_SHORT).show();
                }
                else if(extra==702)
                {
                    try {
                        DeviceLicenseDB deviceLicenseDB= new DeviceLicenseDB(context);
                        // Selects DeviceLicenseDB rows named "Samsung KLM" whose status is the
                        // empty string and sets the first one to "exceeded"; if none match,
                        // getJSONObject(0) throws JSONException, which is caught, and the toast
                        // and broadcast still follow.
                        JSONArray array = deviceLicenseDB.select("name=? and status=?", new String[]{"Samsung KLM",""}, null, null, null);
                        ContentValues contentValues= new ContentValues();
                        contentValues.put("status", "exceeded");
                        deviceLicenseDB.UpdateRecord(array.getJSONObject(0).getString("id"), contentValues);
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }


                    Toast.makeText(context, "Samsung Knox KLM Activation Failed with Error Code - "+extra, Toast.LENGTH_SHORT).show();

                    // The failure broadcast is sent after the toast for code 702 as well.
                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction("in.renroza.kardamom.SAMSUNG_KLM_FAILED");
                    broadcastIntent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // Any other nonzero KLM code changes no database state; it only shows the
                    // toast and sends the failure broadcast.
                    Toast.makeText(context, "Samsung Knox KLM Activation Failed with Error Code - "+extra, Toast.LENGTH_SHORT).show();

                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction("in.renroza.kardamom.SAMSUNG_KLM_FAILED");
                    broadcastIntent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(broadcastIntent);
                }

            }
        }
    }
}
