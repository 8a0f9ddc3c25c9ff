/*
 * Enrolls the device with the server on a background thread and hands a status string to an
 * EnrollResponse callback on the main thread. doInBackground first settles a company key, which is
 * either given, looked up by IMEI, or read from a stored credential payload. It then registers the
 * device, authenticates, and stores the policies, permissions, global settings, licenses and
 * device data in local databases. For an enrolled, lost or pending result, onPostExecute logs the
 * enrollment, saves the server URL, broadcasts updates, and then either checks the device lock or
 * activates licenses, depending on the license_type found by doInBackground.
 */
package in.renroza.kardamom.register;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.DatabaseHelper;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DeviceLicenseDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.database.PermissionDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.LockHelper;
import in.renroza.kardamom.helpers.SamsungHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollDeviceRequest extends AsyncTask<String, Void, String> {



        Context context;
        Location location;
        /**
         * An empty value means no key was supplied, which makes doInBackground look the company up
         * and then overwrite this field with the key it finds.
         */
        String company_key = "";
        String enrollment_key = "";
        /**
         * Filled from the findDevice reply; if it is still empty or the text "null" at
         * registration time, the SIM 1 IMEI is used for both registration and authentication.
         */
        String registered_imei = "";
        /**
         * Set at the start of doInBackground; its IMEIs feed the lookup and the fallback for
         * registered_imei.
         */
        DeviceHelper.DeviceInfo device_data;


        private final EnrollResponse callback;
        /**
         * Stays "none" unless authentication succeeds and the registration reply has a
         * license_type. onPostExecute reads it after doInBackground finishes, relying on AsyncTask
         * running the two in that order.
         */
        String license_type="none";

        /**
         * Receives the final status on the main thread, for example "enrolled", "pending",
         * "licensepending", "no_internet", "no_company", "incorrect_enrollment_key", "failed",
         * "error" or a status string sent by the server.
         */
        public abstract static class EnrollResponse {
            public abstract void onResponse(String response);

        }



        public EnrollDeviceRequest(Context context, Location location, String company_key, String enrollment_key, final EnrollResponse callback) {
            this.context = context;
            this.location = location;
            this.company_key = company_key;
            this.enrollment_key = enrollment_key;
            this.callback = callback;
        }


        @Override
        protected String doInBackground(String... urls) {

            // "enrolled" is the answer of a successful authentication; the other paths below set
            // their own.
            String response = "enrolled";

            JSONObject result = null;


            JSONObject policy_data=null;
            JSONObject global_settings_data=null;
            JSONArray permission_array=null;


            try {

                device_data = DeviceHelper.getDeviceDetails(context);

                ServerAPI api = ServerAPI.getInstance();

                // With no company key, the device is first looked up by both IMEIs, and a found
                // device supplies company_key and the registered IMEI. A null reply with no
                // connection returns "no_internet". A "Device not found." answer or any other
                // reply falls back to the credential payload, which must carry the key inside
                // mdmProfileCustomData, itself a JSON string, or under provision_company_key;
                // otherwise the result is "no_company".
                if (this.company_key.equalsIgnoreCase("")) {

                    result = api.findDevice(this.context, device_data.sim1Imei, device_data.sim2Imei);

                    if (result != null && result.has("success") && !result.getString("success").equalsIgnoreCase("Device not found.")) {
                        JSONObject obj = result.getJSONObject("success");
                        this.company_key = obj.getString("company_key");
                        this.registered_imei = obj.getString("imei");
                    }

                    else if(result==null && !api.hasConnection){
                        return "no_internet";
                    }

                    else{

                        try {

                            String appPayload = new CredentialStorage(context).getAppPayload();

                            JSONObject appData=new JSONObject(appPayload);

                            if (appData.has("mdmProfileCustomData")) {
                                String mdmProfileCustomData = appData.getString("mdmProfileCustomData");
                                JSONObject customData = new JSONObject(mdmProfileCustomData);
                                this.company_key = customData.getString("company_key");
                                Log.e("companykey",this.company_key);
                            }

                            else if(appData.has("provision_company_key")){
                                this.company_key=appData.getString("provision_company_key");
                                Log.e("companykey",this.company_key);
                            }

                            else{

                                return "no_company";
                            }


                        }
                        catch (Exception e){
                            e.printStackTrace();
                            return "no_company";
                        }
                    }

                }

                if(registered_imei.equalsIgnoreCase("") || registered_imei.equalsIgnoreCase("null") )
                    registered_imei=device_data.sim1Imei;

                // Registration runs whether the key was supplied or found, always with the company
                // key and IMEI settled above.
                result = api.registerDevice(AdminHelper.GetDeviceType(context), registered_imei, this.company_key, this.enrollment_key, device_data, this.location, this.context);


                if (result != null) {


                    if (result != null && result.has("success") && !result.getString("success").equalsIgnoreCase("Device not found.")) {


                            // Opens the database writable once if it does not yet exist, before
                            // any of the stores below write to it.
                            if (!DatabaseHelper.doesDatabaseExist(context)) {
                                DatabaseHelper database = DatabaseHelper.getInstance(context);
                                database.getWritableDatabase();
                            }

                            JSONObject obj = result.getJSONObject("success");

                            // Only enrolled and pending registrations go on to authenticate. Any
                            // other server status is returned as it is, and onPostExecute still
                            // treats a returned "lost" as a success.
                            if(!obj.getString("status").equalsIgnoreCase("enrolled") && !obj.getString("status").equalsIgnoreCase("pending"))
                                return obj.getString("status");

                            String redirect_url = obj.getString("redirect_url");




                            // Authentication uses the redirect_url from registration, with the
                            // same IMEI and company key.
                            result = api.authenticate(this.context, redirect_url, registered_imei, this.company_key);


                            // A usable answer needs both jwt_token and policy. A policy that fails
                            // to apply is set aside and enrollment carries on without it.
                            if (result != null && result.has("jwt_token") && result.has("policy")) {

                                try {
                                    policy_data = result.getJSONObject("policy");
                                    DeviceHelper.updatePolicies(context, policy_data);
                                } catch (Exception e) {
                                    policy_data = null;
                                }


                                if (result.has("permissions")) {
                                    permission_array = result.getJSONArray("permissions");

                                    PermissionDB perm_db = new PermissionDB(context);
                                    perm_db.updatePermissions(permission_array);
                                }

                                if (result.has("globalsettings")) {

                                    global_settings_data = result.getJSONObject("globalsettings");
                                }
                                else{
                                    // A missing globalsettings object is stored as an empty one,
                                    // so updateGlobalSettings always gets a non-null argument.
                                    global_settings_data=new JSONObject();
                                }

                                GlobalSettingsDB global_settings_db=new GlobalSettingsDB(context);
                                global_settings_db.updateGlobalSettings(global_settings_data);

                                DeviceDB db = new DeviceDB(context);

                                try {
                                    // The server's status becomes the result. Later failures in
                                    // the license step or the device-data step overwrite it with
                                    // an error message; if both fail, the device-data message wins
                                    // because it is written last.
                                    response = result.getString("status");

                                } catch (Exception e) {

                                    response = "Device registration error. Contact Admin !!";
                                }


                                try {

                                    // A registration reply with no license_type throws here, which
                                    // reports the license error and leaves license_type as "none".
                                    license_type = obj.getString("license_type");

                                    if(license_type.equalsIgnoreCase("samsung")){

                                        DeviceLicenseDB license_db = new DeviceLicenseDB(context);

                                        // licenses may come as one object or as an array; a single
                                        // object is wrapped in a one-element array so
                                        // updateDeviceLicense always takes an array, and any other
                                        // type stores nothing.
                                        if(obj.get("licenses") instanceof JSONObject){

                                            JSONArray arr = new JSONArray();

                                            arr.put(obj.get("licenses"));

                                            license_db.updateDeviceLicense(arr);

                                        }
                                        else if(obj.get("licenses") instanceof JSONArray){
                                            license_db.updateDeviceLicense(obj.getJSONArray("licenses"));
                                        }
                                    }



                                } catch (Exception e) {
                                    response = "Device license error. Contact Admin !!";
                                }


                                try {

                                    // Stores the device row from the registration reply together
                                    // with the license type, IMEI, company key and location.
                                    db.SetDeviceData(license_type,registered_imei, this.company_key, this.location, obj);

                                } catch (Exception e) {

                                    response = "Device configuration error. Contact Admin !!";
                                }


                            } else if (result != null && result.has("error")) {


                                // A refused authentication fails; a server "unenrolled" error also
                                // broadcasts UNENROLL.
                                response = "failed";
                                if(result.getString("error").equalsIgnoreCase("unenrolled")){


                                    Intent i = new Intent();
                                    i.setAction("in.renroza.kardamom.UNENROLL");
                                    i.setPackage("in.renroza.kardamom");
                                    context.sendBroadcast(i);

                                }

                            }

                            else if(result==null && !api.hasConnection){
                                return "no_internet";
                            }

                            else{
                                response = "failed";
                            }

                    }

                    else if(result!=null && result.has("error") && result.getString("error").equalsIgnoreCase("Incorrect enrollment key !!")){
                        // An incorrect enrollment key is reported only when registration returns
                        // exactly this error text.
                        return "incorrect_enrollment_key";
                    }

                    else if(result==null && !api.hasConnection){
                        return "no_internet";
                    }

                    else{
                        response = "failed";
                    }


                } else {
                    response = "failed";
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a missing key in a server reply, turns the whole
                // attempt into "failed".
                response = "failed";
            }


            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                // Only these three results run the post-enrollment steps, and "lost" and "pending"
                // count alongside "enrolled"; every other result goes straight to the final
                // callback.
                if (result!=null && (result.equalsIgnoreCase("enrolled") || result.equalsIgnoreCase("lost") || result.equalsIgnoreCase("pending"))) {


                    KardamomFMS.createNotificationChannel(context);
                    SimpleDateFormat sdf = new SimpleDateFormat(MainActivity.DATE_FORMAT);
                    // The enrollment time is logged in UTC, in MainActivity's date format.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    new ActivityLogDB(context).setActivityLog(ActivityLogDB.ENROLLED,"","",ActivityLogDB.SUCCESS, sdf.format(new Date()));

                    Intent i = new Intent();
                    i.setAction("in.renroza.kardamom.ACTIVITY_LOG_UPDATE");
                    i.setPackage("in.renroza.kardamom");
                    this.context.sendBroadcast(i);


                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saves the current server URL under serverurl with a synchronous commit
                    // before the device-users broadcast is sent.
                    editor.putString("serverurl", ServerAPI.InstanceURL);
                    editor.commit();


                    Intent usersIntent = new Intent();
                    usersIntent.setAction("in.renroza.kardamom.UPDATE_DEVICE_USERS");
                    usersIntent.setPackage("in.renroza.kardamom");
                    this.context.sendBroadcast(usersIntent);




      // For any license_type but the one matched in the else branch, the lock state is checked and
      // a "lost" result locks the device; the callback at the end then receives the result
      // unchanged.
      if(!license_type.equalsIgnoreCase("samsung")){

          LockHelper.CheckDeviceLock(context);
          if (result.equalsIgnoreCase("lost")) {
              LockHelper.LockDevice(context, "lost");
          }
      }
    else if(license_type.equalsIgnoreCase("samsung")){

          SamsungHelper helper = new SamsungHelper(context);
          DeviceLicenseDB license_db = new DeviceLicenseDB(context);
          DeviceDB deviceDB = new DeviceDB(context);

          String ELM_ACTIVATED="false";
          String KLM_ACTIVATED="false";
          // The KLM and ELM flags stay "false" when no device row exists or the read fails, and
          // that value triggers the activation attempts below.
          if(DatabaseHelper.isDeviceAdded(context)){
              try {
                  ELM_ACTIVATED=deviceDB.select().getJSONObject(0).getString("elm_activated");
                  KLM_ACTIVATED=deviceDB.select().getJSONObject(0).getString("klm_activated");
              } catch (JSONException e) {
                  e.printStackTrace();
              }

          }



          try {

              // Activation is staged. With a KLM license stored, KLM is activated first if it is
              // not yet active, and only once it is active is ELM activated from its own stored
              // license, so each call starts at most one activation.
              JSONArray data=license_db.select("name=?",new String[]{"Samsung KLM"},null,null,null);

              if(data.length()>0){
                  if(KLM_ACTIVATED.equalsIgnoreCase("false")) {
                      helper.activateKLM(data.getJSONObject(0).getString("value"));
                  }
                  else {

                      if(ELM_ACTIVATED.equalsIgnoreCase("false")){

                          JSONArray elm_data = license_db.select("name=?",new String[]{"SAMSUNG_ELM"},null,null,null);
                          if(elm_data.length()>0){
                              helper.activateELM(elm_data.getJSONObject(0).getString("value"));
                          }
                      }


                  }
              }

              // ELM_ACTIVATED was read before any activation above, so while it is "false" the
              // device row is marked licensepending and the caller gets "licensepending", even for
              // an enrolled result. Only with ELM already active is "pending" or "enrolled"
              // reported.
              if(ELM_ACTIVATED.equalsIgnoreCase("false")){

                  try {

                      ContentValues values=new ContentValues();
                      values.put("status","licensepending");
                      deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"),values);


                  }
                  catch (Exception e){
                      e.printStackTrace();
                  }

                      callback.onResponse("licensepending");



              } else if (result.equalsIgnoreCase("pending")) {
                  callback.onResponse("pending");
              } else {
                  callback.onResponse("enrolled");
              }
          }
          catch (Exception e){
              e.printStackTrace();
              // A failure in these license lookups or updates reports "error" in place of the
              // result.
              callback.onResponse("error");
          }


      // Returns here so this branch reports only its own status and skips the final callback that
      // carries the raw result.
      return;
                }


                }



            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Reached by the non-vendor paths and after any exception caught above, passing
            // doInBackground's result unchanged.
            callback.onResponse(result);

        }
    }
