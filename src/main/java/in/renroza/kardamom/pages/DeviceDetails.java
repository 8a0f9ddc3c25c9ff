/*
 * Builds the device status screen of a device-management app: it fills labels with hardware, SIM
 * and license details, shows per-endpoint request counters kept in default shared preferences, and
 * offers unenroll, factory reset, license reactivation, developer-options and kiosk controls. On
 * view creation it registers a broadcast receiver and starts FetchDeviceDetails, and the
 * background tasks then run as a chain: FetchDeviceDetails reads device info, then a location
 * fetch, then UpdateDeviceDetails (server authentication plus device push), then
 * UpdateDeviceAppDetails. The tasks are inner classes that write the fragment's shared fields
 * (bitmap, serverstat, kiosk_activated) and views. The first row of DeviceDB is treated throughout
 * as this device's record.
 */
package in.renroza.kardamom.pages;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ActivityLogDB;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.DeviceAppsDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.BaseAsyncTask;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.LocationHelper;
import in.renroza.kardamom.helpers.LockHelper;
import in.renroza.kardamom.helpers.SingleClickListener;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.policy.PolicyDetails;
import in.renroza.kardamom.policy.PolicyViolation;
import in.renroza.kardamom.register.PendingApproval;
import in.renroza.kardamom.samsung_kde.CredentialStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetails extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The last ten labels show server call statistics read in onCreateView; the others are filled
     * by the UpdateDeviceDetails(DeviceInfo) method and the license passcode lookup.
     */
    TextView txt_device_owner, txt_device_admin, txt_device_net_stat, txt_device_permissions, txt_device_buildversion,
            txt_device_osversion, txt_device_model, txt_device_manufacturer, txt_device_brand,
            txt_device_imei1, txt_device_imei2, txt_device_sim1number, txt_device_sim2number, txt_device_carrier1, txt_device_carrier2,
            txt_device_sim1_id, txt_device_sim2_id,
            txt_device_appversion, txt_license_passcode, txt_apireq, txt_apierr,
            txt_device_push, txt_device_apps_push, txt_activitylog_push, txt_policy_pull, txt_updatedevicelocation,
            txt_updateusernameandid, txt_getLastLocationTime, txt_devicelocations_push;
    ImageView company_logo, license_type, server_status;
    Button btn_unenroll, btn_view_policy;
    Button btn_wipe_data, btn_reactivate_license;
    Context context;
    String neededpin = "";
    String company_developer_key = "";
    String elm_activated = "false";
    String mdm_mode = "";
    JSONObject devicepolicy = null;
    Bitmap bitmap;
    /**
     * Number of taps on the license icon within the current three-second window; reset to 1
     * whenever a new window starts.
     */
    private int count = 0;
    /**
     * Time of the first tap in the current window; 0 means no tap has been seen yet.
     */
    private long startMillis = 0;
    /**
     * Set by FetchDeviceDetails from the device record's kiosk_status and used to pick the kiosk
     * button state and whether a compliant device leaves kiosk mode.
     */
    boolean kiosk_activated = false;
    Dialog kiosk_dialog;
    Dialog unenroll_dialog;
    BroadcastReceiver broadcastReceiver;
    CardView developer_options_card_view, policy_compliant, policy_violation, poshan_tracker_card;
    public static LinearLayout kiosk_layout;
    /**
     * False after the last UpdateDeviceDetails run failed; only then does a tap on the server
     * status icon offer a retry.
     */
    boolean serverstat = true;
    public static Button kioskmode;
    TextView txt_viewmore;
    static Button btn_kiosk_mode;
    LinearLayout device_details_layout;

    public static int apirequests = 0;

    public DeviceDetails() {
    }

    View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.device_details_new, container, false);
        context = getActivity();
        try {
            // Wrapped on its own so a failure to enable security logging does not stop the rest of
            // the screen from being built.
            AdminHelper.getInstance(context).setSecurityLoggingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Casting to MainActivity means this fragment must be hosted by that activity; leaving
            // lock task mode here lets the details screen be used while pinned.
            if (isAppInLockTaskMode()) {
                ((MainActivity) context).stopLockTask();
            }

            txt_license_passcode = view.findViewById(R.id.txt_license_passcode);
            txt_device_appversion = view.findViewById(R.id.txt_device_appversion);
            txt_device_owner = view.findViewById(R.id.txt_device_owner);
            txt_device_admin = view.findViewById(R.id.txt_device_admin);
            txt_device_net_stat = view.findViewById(R.id.txt_device_net_stat);
            txt_device_permissions = view.findViewById(R.id.txt_device_permissions);
            txt_device_buildversion = view.findViewById(R.id.txt_device_buildversion);
            txt_device_osversion = view.findViewById(R.id.txt_device_osversion);
            txt_device_manufacturer = view.findViewById(R.id.txt_device_manufacturer);
            txt_device_brand = view.findViewById(R.id.txt_device_brand);
            txt_device_model = view.findViewById(R.id.txt_device_model);
            txt_device_imei1 = view.findViewById(R.id.txt_device_imei1);
            txt_device_sim1number = view.findViewById(R.id.txt_device_sim1number);
            txt_device_carrier1 = view.findViewById(R.id.txt_device_carrier1);
            txt_device_sim1_id = view.findViewById(R.id.txt_device_sim1_id);

            txt_device_imei2 = view.findViewById(R.id.txt_device_imei2);
            txt_device_sim2number = view.findViewById(R.id.txt_device_sim2number);
            txt_device_carrier2 = view.findViewById(R.id.txt_device_carrier2);
            txt_device_sim2_id = view.findViewById(R.id.txt_device_sim2_id);

            company_logo = view.findViewById(R.id.company_logo);
            license_type = view.findViewById(R.id.license_type);
            server_status = view.findViewById(R.id.server_status);

            device_details_layout = view.findViewById(R.id.device_details_layout);
            txt_viewmore = view.findViewById(R.id.view_more);

            btn_view_policy = view.findViewById(R.id.view_policy);
            btn_unenroll = view.findViewById(R.id.unenroll);
            btn_wipe_data = view.findViewById(R.id.wipe_data);
            btn_reactivate_license = view.findViewById(R.id.reactivate_license);
            btn_kiosk_mode = view.findViewById(R.id.btn_kiosk_mode);
            developer_options_card_view = view.findViewById(R.id.developer_options_card_view);
            policy_compliant = view.findViewById(R.id.policy_compliant);
            policy_violation = view.findViewById(R.id.policy_violation);

            txt_apireq = view.findViewById(R.id.api_requests);
            txt_apierr = view.findViewById(R.id.api_errors);
            txt_device_push = view.findViewById(R.id.device_push);
            txt_device_apps_push = view.findViewById(R.id.device_apps_push);
            txt_activitylog_push = view.findViewById(R.id.activitylog_push);
            txt_policy_pull = view.findViewById(R.id.policy_pull);
            txt_updatedevicelocation = view.findViewById(R.id.updatedevicelocation);
            txt_updateusernameandid = view.findViewById(R.id.updateusernameandid);
            txt_getLastLocationTime = view.findViewById(R.id.getLastLocationTime);
            txt_devicelocations_push = view.findViewById(R.id.devicelocation_push);
            poshan_tracker_card = view.findViewById(R.id.poshan_tracker_card);
            // Each statistics label reads three ints per endpoint: the count under the instance
            // URL plus path, then the values under "avgtime " and "time " prefixed keys, shown as
            // count(avg - last). For example counts 12, 340 and 512 give "12(340 - 512)". Missing
            // keys read as 0.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            txt_apireq.setText(String.valueOf(prefs.getInt("apirequests", 0)));
            txt_apierr.setText(String.valueOf(prefs.getInt("apierrors", 0)));
            txt_device_push.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/device/push", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/device/push", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/device/push", 0)) + ")");
            txt_device_apps_push.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/device_apps/push", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/device_apps/push", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/device_apps/push", 0)) + ")");
            txt_activitylog_push.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/activity_log/push", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/activity_log/push", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/activity_log/push", 0)) + ")");
            txt_policy_pull.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/policy/pull", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/policy/pull", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/policy/pull", 0)) + ")");
            txt_updatedevicelocation.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/updateDeviceLocation", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/updateDeviceLocation", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/updateDeviceLocation", 0)) + ")");
            txt_updateusernameandid.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/updateUsernameandID", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/updateUsernameandID", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/updateUsernameandID", 0)) + ")");
            txt_getLastLocationTime.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/getLastLocationTime", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/getLastLocationTime", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/getLastLocationTime", 0)) + ")");
            txt_devicelocations_push.setText(String.valueOf(prefs.getInt(ServerAPI.InstanceURL + "/device_location/push", 0)) + "(" + String.valueOf(prefs.getInt("avgtime" + " " + ServerAPI.InstanceURL + "/device_location/push", 0)) + " - " + String.valueOf(prefs.getInt("time" + " " + ServerAPI.InstanceURL + "/device_location/push", 0)) + ")");

            new DeviceDB(context);
            new DevicePolicyDB(context);

            try {
                // getJSONObject throws JSONException when the policy table is empty, leaving
                // devicepolicy null.
                devicepolicy = new DevicePolicyDB(context).select().getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            txt_viewmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label text itself is the toggle state, so the string "View more" must
                    // match the one set in the else branch and in the layout or the toggle stops
                    // opening the section.
                    if (txt_viewmore.getText().toString().equals("View more")) {
                        device_details_layout.setVisibility(View.VISIBLE);
                        txt_viewmore.setText("hide");
                    } else {
                        device_details_layout.setVisibility(View.GONE);
                        txt_viewmore.setText("View more");
                    }
                }
            });
            btn_view_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).startFragment(new PolicyDetails(), true);
                }
            });
            btn_unenroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Runs the unenroll task directly, with no confirmation prompt.
                    new UpdateUnenrollStatus().execute();

                }
            });

            btn_wipe_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The wipe only runs after the user confirms in the warning dialog; any
                    // failure from the admin helper is printed and nothing else happens.
                    new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Factory Reset")
                            .setContentText("Sure you want to factory reset this device?")
                            .setConfirmText("Yes")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    try {
                                        AdminHelper.getInstance(context).wipedata();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show();


                }
            });
            btn_reactivate_license.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The static flag is set before PendingApproval starts so that fragment can
                    // see it, then a broadcast restricted to this app's own package asks for
                    // reactivation.
                    MainActivity.reauthenticate = true;
                    ((MainActivity) getActivity()).startFragment(new PendingApproval(), true);

                    Intent intent = new Intent();
                    intent.setAction("in.renroza.kardamom.SAMSUNG_REACTIVATE");
                    intent.setPackage("in.renroza.kardamom");
                    context.sendBroadcast(intent);


                }
            });
            license_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Five taps within three seconds open the developer options prompt
                    if (developer_options_card_view.getVisibility() == View.GONE) {

                        // The window is measured from the first tap, not the last. Example: taps
                        // at 0, 0.5, 1, 1.5 and 2 seconds make count 5 and open the prompt; a tap
                        // at 3.2 seconds starts a new window with count 1.
                        long nowMillis = System.currentTimeMillis();
                        if( (startMillis == 0) || (nowMillis-startMillis > 3000) ) {
                            startMillis = nowMillis;
                            count = 1;
                        } else {
                            ++count;
                        }
                        // Only the fifth tap opens the prompt; a sixth tap in the same window
                        // makes count 6 and does nothing, and no tap counts once the developer
                        // card is visible.
                        if(count == 5){
                            ShowDeveloperPopUp();
                        }

                    }
                }
            });
            server_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the last server check succeeded the tap is ignored.
                    if (!serverstat) {
                        AlertDialog.Builder errordialog = new AlertDialog.Builder(context);
                        errordialog.setTitle("Error");
                        errordialog.setMessage("Failed to authenticate device. Please try again. . . ");
                        errordialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry runs without a fresh location, passing null.
                                new UpdateDeviceDetails(context, null).execute();

                                dialog.dismiss();
                            }
                        });
                        errordialog.setCancelable(false);
                        errordialog.create().show();
                    }
                }
            });
            policy_violation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((MainActivity) getActivity()).startFragment(new PolicyViolation(), true);

                }
            });

            // Registered before the first fetch so a refresh broadcast sent while that fetch is
            // running is not lost.
            initializeReciever();

            btn_kiosk_mode.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        DeviceDB mdb = new DeviceDB(context);
                        try {
                            JSONArray myarr = mdb.select();
                            JSONObject mydevice = myarr.getJSONObject(0);
                            // A device whose kiosk_status is not "true" (case-insensitive) just
                            // hides the button; an active kiosk asks for the password before
                            // stopping it. A missing record or key throws JSONException and
                            // nothing happens.
                            if (mydevice != null && !mydevice.getString("kiosk_status").equalsIgnoreCase("true")) {
                                btn_kiosk_mode.setVisibility(View.GONE);

                            } else {
                                ShowStopKioskPopUp();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            poshan_tracker_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system app-details settings page for the package named in the URI;
                    // NEW_TASK lets it start as its own task.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            , Uri.parse("package:com.poshantracker")
                    );
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            // Starting point of the FetchDeviceDetails, location, UpdateDeviceDetails and
            // UpdateDeviceAppDetails chain.
            new FetchDeviceDetails(getActivity()).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Sets or removes the app as home launcher from the emmlyt_launcher flag in the first
     * configuration policy row. config starts as an empty object, so if the row cannot be read
     * getString throws JSONException and neither admin call is made.
     */
    private void homelaunchersetup() {
        ConfigurationPolicyDB mdb = new ConfigurationPolicyDB(context);
        JSONArray array = null;
        JSONObject config = new JSONObject();
        try {
            array = mdb.select();
            config = array.getJSONObject(0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (config != null) {
            try {
                // Any value other than "true" (case-insensitive) removes the launcher, so "TRUE"
                // sets it and "yes" removes it.
                if (config.getString("emmlyt_launcher").equalsIgnoreCase("true")) {
                    try {
                        AdminHelper.getInstance(context).setHomeLauncher();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        AdminHelper.getInstance(context).removeHomeLauncher();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Wrapped because unregistering a receiver that never registered throws, which happens
            // when registration failed in initializeReciever.
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeReciever() {
        // Handles two app-defined actions: SET_PASSWORD opens the system screen for choosing a new
        // device password, and DEVICE_VIEW_REFRESH reruns the whole fetch chain.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.SET_PASSWORD")) {
                    Intent intent2 = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    // Request code 333 must match the check in onActivityResult, which is where
                    // the new password is verified.
                    startActivityForResult(intent2, 333);
                }

                if (intent.getAction().equalsIgnoreCase("in.renroza.kardamom.DEVICE_VIEW_REFRESH")) {
                    new FetchDeviceDetails(getActivity()).execute();
                }
            }
        };

        //create a intent filter for the receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.renroza.kardamom.SET_PASSWORD");
        filter.addAction("in.renroza.kardamom.DEVICE_VIEW_REFRESH");
        //register the reciever and the filter
        try {
            // Registered on the activity context as not exported, and unregistered in onDestroy.
            ContextCompat.registerReceiver(context, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the password request started by the receiver are handled; if the new
        // password meets policy, kiosk mode is stopped and the screen backs out.
        if (requestCode == 333) {
            try {
                if (AdminHelper.getInstance(context).checkActivePasswordSufficient()) {
                    AdminHelper.getInstance(context).stopKioskMode(true);
                    ((MainActivity) getActivity()).onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows a numeric password prompt that, on a matching entry, makes the developer options card
     * visible. The device password is read from the first device record's "password" key; if that
     * read fails neededpin keeps whatever it held before.
     */
    private void ShowDeveloperPopUp() {
        DeviceDB mdb = new DeviceDB(context);
        JSONArray dev = mdb.select();
        try {
            neededpin = dev.getJSONObject(0).get("password").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        company_developer_key = prefs.getString("company_developer_key", "DEVELOPER_KEY_PLACEHOLDER");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        builder.setMessage("Enable Developer Options");
        builder.setTitle("Enter password to enable Developer Options");
        // Only the numeric keyboard is offered, so the entry comes in as digits.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(edittext);

        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = edittext.getText().toString();
                if (value.equalsIgnoreCase(neededpin) || value.equalsIgnoreCase(company_developer_key) || value.equalsIgnoreCase("DEVELOPER_KEY_PLACEHOLDER")) {

                    dialog.dismiss();
                    developer_options_card_view.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Developer Options enabled", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, "Invalid password !!", Toast.LENGTH_SHORT).show();

                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // Both calls are needed so the dialog closes only through its buttons: setCancelable
        // blocks the back key and setCanceledOnTouchOutside blocks taps outside.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same password check as the developer prompt, but a match stops kiosk mode instead. It
     * rereads neededpin and company_developer_key on each call, so changes to the device record or
     * preferences apply at the next prompt.
     */
    private void ShowStopKioskPopUp() {
        DeviceDB mdb = new DeviceDB(context);
        JSONArray dev = mdb.select();

        try {
            neededpin = dev.getJSONObject(0).get("password").toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        company_developer_key = prefs.getString("company_developer_key", "DEVELOPER_KEY_PLACEHOLDER");


        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        final EditText edittext = new EditText(context);
        builder.setMessage("Stop Kiosk Mode");
        builder.setTitle("Enter password to disable kiosk mode");
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(edittext);

        builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = edittext.getText().toString();
                if (value.equalsIgnoreCase(neededpin) || value.equalsIgnoreCase(company_developer_key) || value.equalsIgnoreCase("DEVELOPER_KEY_PLACEHOLDER")) {

                    dialog.dismiss();
                    // Hands BaseAsyncTask a progress message and two callables: one stops kiosk
                    // mode with false, the other finishes the hosting activity.
                    new BaseAsyncTask(context, true, "Stopping kiosk mode . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AdminHelper.getInstance(context).stopKioskMode(false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            getActivity().finish();
                            return null;
                        }
                    }
                    ).execute();

                } else {
                    dialog.dismiss();
                    Toast.makeText(context, "Invalid password !!", Toast.LENGTH_SHORT).show();

                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        builder.setCancelable(false);
    }

    /**
     * Fills the static labels from a DeviceInfo produced by FetchDeviceDetails. This is a method;
     * the identically named inner AsyncTask class is the one created with new
     * UpdateDeviceDetails(context, location).
     */
    private void UpdateDeviceDetails(DeviceHelper.DeviceInfo device_data) {


        //License Type
        try {
            // getLicenceType may be called up to three times; a value matching none of the three
            // strings leaves the icon unchanged, and an exception leaves it unchanged too.
            if (AdminHelper.getInstance(context).getLicenceType(context).equalsIgnoreCase("owner")) {
                license_type.setImageResource(R.drawable.android_icon);
            } else if (AdminHelper.getInstance(context).getLicenceType(context).equalsIgnoreCase("samsung")) {
                license_type.setImageResource(R.drawable.samsung_knox_icon);
            } else if (AdminHelper.getInstance(context).getLicenceType(context).equalsIgnoreCase("google")) {
                license_type.setImageResource(R.drawable.google_icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Device Permissions
        txt_device_owner.setText(": " + device_data.has_owner);

        txt_device_admin.setText(": " + device_data.has_admin);

        txt_device_net_stat.setText(": " + device_data.has_netstat);

        txt_device_permissions.setText(": " + device_data.failed_permissions);

        // If the device record or its company_key cannot be read, the passcode shows "N/A" and the
        // card visibility is left as it was.
        try {
            DeviceDB mdb = new DeviceDB(getActivity());
            JSONArray dev = mdb.select();
            JSONObject mydevice = dev.getJSONObject(0);

            txt_license_passcode.setText(": " + mydevice.getString("company_key"));
            // The card is shown only for this one company key and only while the uninstall
            // preference is not "true"; every other key hides it.
            if (mydevice.getString("company_key").equalsIgnoreCase("icdsmh")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String poshan_tracker_uninstalled = prefs.getString("poshan_tracker_uninstall", "false");
                if (poshan_tracker_uninstalled.equalsIgnoreCase("true")) {
                    poshan_tracker_card.setVisibility(View.GONE);
                } else {
                    poshan_tracker_card.setVisibility(View.VISIBLE);
                }

            } else {
                poshan_tracker_card.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            txt_license_passcode.setText(": " + "N/A");
        }


        //android Details
        txt_device_brand.setText(": " + device_data.brand);

        txt_device_manufacturer.setText(": " + device_data.manufacturer);

        txt_device_model.setText(": " + device_data.model);

        txt_device_osversion.setText(": " + device_data.os_version);

        txt_device_buildversion.setText(": " + device_data.os_build_version);

        txt_device_appversion.setText(": " + device_data.app_version);

        //imei details
        if (device_data.sim1Imei == null || device_data.sim1Imei.equalsIgnoreCase("")) {
            // A null and an empty value both show ": None"; the same rule holds for the second
            // IMEI and for each carrier, SIM number and SIM id below.
            txt_device_imei1.setText(": None");
        } else {
            txt_device_imei1.setText(": " + device_data.sim1Imei);
        }
        if (device_data.sim2Imei == null || device_data.sim2Imei.equalsIgnoreCase("")) {
            txt_device_imei2.setText(": None");
        } else {
            txt_device_imei2.setText(": " + device_data.sim2Imei);
        }


        //carrier details
        if (device_data.sim1Carrier == null || device_data.sim1Carrier.equalsIgnoreCase("")) {
            txt_device_carrier1.setText(": None");
        } else {
            txt_device_carrier1.setText(": " + device_data.sim1Carrier);
        }
        if (device_data.sim2Carrier == null || device_data.sim2Carrier.equalsIgnoreCase("")) {
            txt_device_carrier2.setText(": None");
        } else {
            txt_device_carrier2.setText(": " + device_data.sim2Carrier);
        }

        //sim number details
        if (device_data.sim1Number == null || device_data.sim1Number.equalsIgnoreCase("")) {
            txt_device_sim1number.setText(": None");
        } else {
            txt_device_sim1number.setText(": " + device_data.sim1Number);
        }
        if (device_data.sim2Number == null || device_data.sim2Number.equalsIgnoreCase("")) {
            txt_device_sim2number.setText(": None");
        } else {
            txt_device_sim2number.setText(": " + device_data.sim2Number);
        }

        //sim_id details
        if (device_data.sim1_id == null || device_data.sim1_id.equalsIgnoreCase("")) {
            txt_device_sim1_id.setText(": None");
        } else {
            txt_device_sim1_id.setText(": " + device_data.sim1_id);
        }
        if (device_data.sim2_id == null || device_data.sim2_id.equalsIgnoreCase("")) {
            txt_device_sim2_id.setText(": None");
        } else {
            txt_device_sim2_id.setText(": " + device_data.sim2_id);
        }
    }

    /**
     * Called only after a successful server check. It shows the logo downloaded by
     * UpdateDeviceDetails if one arrived, then broadcasts POLICY_ENFORCE; the status and data
     * arguments are not read here.
     */
    private void UpdateDeviceStatusDetails(String authenticate_status, String upload_status, String device_status, JSONObject company_data, JSONObject policy_data) {


        //Company Logo
        if (bitmap != null) {
            company_logo.setImageBitmap(bitmap);
            company_logo.setVisibility(View.VISIBLE);
        }
        // Unlike the unenroll and reactivate broadcasts, this intent is not restricted to a
        // package.
        Intent intent = new Intent();
        intent.setAction("in.renroza.kardamom.POLICY_ENFORCE");
        context.sendBroadcast(intent);

    }

    /**
     * Starts a location fetch and, whether a fix arrives or the fetch times out, stops fetching
     * and runs the server check, passing null as the location on timeout.
     */
    private void UpdateDeviceStatus(Context mcontext) {
        try {
            final LocationHelper helper = new LocationHelper(mcontext);
            // Both callbacks call stopFetch before starting the task, so the helper is released on
            // either path.
            helper.fetchLocation(30000, new LocationHelper.LocationResponse() {
                @Override
                public void onLocationAquired(Location location) {
                    helper.stopFetch();
                    new UpdateDeviceDetails(mcontext, location).execute();

                }

                @Override
                public void onTimeout() {
                    super.onTimeout();
                    helper.stopFetch();
                    new UpdateDeviceDetails(mcontext, null).execute();

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // If setting up the fetch throws, the server check still runs without a location so
            // the status icon is updated.
            new UpdateDeviceDetails(mcontext, null).execute();
        }
    }


    /**
     * Marks the local device record as UNENROLLED and pushes it to the server. Result: true when
     * the push returned an object without an "error" key, false when it returned null or an error,
     * and null when a record could not be read.
     */
    public class UpdateUnenrollStatus extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                DeviceDB mdb = new DeviceDB(context);
                JSONArray devices = mdb.select();
                JSONObject mydevice = devices.getJSONObject(0);
                ContentValues values = new ContentValues();
                values.put("status", "UNENROLLED");


                // The status is written locally before the push, so the pushed record carries
                // UNENROLLED.
                mdb.UpdateRecord(mydevice.getString("id"), values);

                // On success the last device update time is stored under "last_device_update".
                JSONObject myobj = mdb.PushToServer();
                if (myobj != null) {
                    if (myobj.has("error")) {
                        return false;
                    } else {
                        CredentialStorage.setLastUpdateTime(context, "last_device_update");
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException; onPostExecute treats null the same as false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // The null check is needed because doInBackground can return null, and unboxing null
            // would throw.
            if (b != null && b) {

                try {
                    DeviceDB mdb = new DeviceDB(context);
                    JSONArray devices = mdb.select();
                    JSONObject mydevice = devices.getJSONObject(0);
                    ContentValues values = new ContentValues();
                    values.put("status", "UNENROLLED");
                    mdb.UpdateRecord(mydevice.getString("id"), values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // The broadcast is restricted to this app's package; the receiver of UNENROLL
                // handles the rest of unenrollment.
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.UNENROLL");
                intent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(intent);
            } else {
                Toast.makeText(context, "Failed to contact server!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class ReactivateLicense extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);

        }
    }

    /**
     * Authenticates the device with the server, stores the returned policies, downloads the
     * company logo and pushes the device record, then updates the server status icon. Its own
     * context field shadows the fragment's, so code inside uses the one passed in; bitmap and
     * serverstat are the fragment's shared fields.
     */
    public class UpdateDeviceDetails extends AsyncTask<String, Void, String> {
        Context context;
        Location location;
        private JSONObject company_data;
        JSONObject policy_data;
        String authenticate_status, upload_status;
        private String device_status;
        String imei2 = "";
        String token;

        /**
         * Defaults describe a failed run; authenticate_status changes to "Success" only once the
         * response holds both a token and a policy.
         */
        public UpdateDeviceDetails(Context context, Location location) {
            this.context = context;
            this.location = location;
            authenticate_status = "Failed";
            upload_status = "Success";
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                ServerAPI serverAPI = ServerAPI.getInstance();
                // Reads the device info again, so the IMEIs sent are current even when
                // FetchDeviceDetails ran earlier.
                DeviceHelper.DeviceInfo device_data = DeviceHelper.getDeviceDetails(context);
                imei2 = device_data.sim2Imei;

                JSONObject myobj = serverAPI.authenticate(context, device_data.sim1Imei, device_data.sim2Imei);

                if (myobj != null) {
                    // A response without both "jwt_token" and "policy" counts as a failed check; a
                    // null response also fails, further below.
                    if (!myobj.has("jwt_token") || !myobj.has("policy")) {
                        if (myobj.has("error")) {
                            // Only the "unenrolled" error, compared case-insensitively, triggers
                            // the package-restricted UNENROLL broadcast; other errors just fail
                            // the check.
                            if (myobj.getString("error").equalsIgnoreCase("unenrolled")) {
                                Intent intent = new Intent();
                                intent.setAction("in.renroza.kardamom.UNENROLL");
                                intent.setPackage("in.renroza.kardamom");
                                context.sendBroadcast(intent);
                            }
                        }
                        return "failed";
                    }


                    // A missing or malformed policy, or a failure while applying it, sets
                    // policy_data to null but does not fail the run; the same holds for the
                    // company object.
                    try {
                        policy_data = myobj.getJSONObject("policy");
                        DeviceHelper.updatePolicies(context, policy_data);

                    } catch (Exception e) {
                        policy_data = null;
                    }
                    try {
                        company_data = myobj.getJSONObject("company");
                    } catch (Exception e) {
                        company_data = null;
                    }

                    //Company Logo
                    try {
                        // The logo URL is fetched here on the background thread; the bitmap is
                        // only put on screen later in UpdateDeviceStatusDetails on the UI thread.
                        if (company_data != null && company_data.has("company_logo")) {
                            bitmap = KardamomFMS.getBitmapfromUrl(company_data.getString("company_logo"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing status key gives "N/A" instead of failing the run.
                        device_status = myobj.getString("status");
                    } catch (Exception e) {
                        device_status = "N/A";
                    }


                    authenticate_status = "Success";
                    DeviceDB mDeviceDB = new DeviceDB(context);
                    // The run reports success only if the device push returns an object with no
                    // "error" key; a null push result or an error both give "failed".
                    JSONObject myupload = mDeviceDB.PushToServer();
                    if (myupload != null) {
                        if (myupload.has("error")) {
                            return "failed";
                        } else {
                            return "success";
                        }
                    }

                    return "failed";
                }

                return "failed";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "failed";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Any result other than "failed" counts as success; doInBackground only ever returns
            // those two strings.
            if (result.equalsIgnoreCase("failed")) {
                // The failure icon is set only while the activity is alive, but serverstat is
                // cleared regardless so a later tap on the icon still offers a retry.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    server_status.setImageResource(R.drawable.ic_server_no_status);
                }
                serverstat = false;
            } else {
                server_status.setImageResource(R.drawable.ic_server);
                serverstat = true;
                // The app list push runs only after a successful server check, and its result is
                // not shown.
                new UpdateDeviceAppDetails().execute();

                UpdateDeviceStatusDetails(authenticate_status, upload_status, device_status, company_data, policy_data);
            }

        }


    }

    /**
     * Refreshes the local app table, pushes it, and stores the time under "last_deviceapps_update"
     * when the server reply has no "error" key. The result string is computed but onPostExecute
     * ignores it.
     */
    public class UpdateDeviceAppDetails extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            DeviceAppsDB mdb = new DeviceAppsDB(context);
            // The app data is refreshed before the push so the upload holds the current app list.
            mdb.UpdateAppData();
            JSONObject myobj = mdb.PushToServer();
            if (myobj != null) {
                if (myobj.has("error")) {
                    return "failed";
                } else {
                    CredentialStorage.setLastUpdateTime(context, "last_deviceapps_update");
                    return "success";
                }
            }
            return "failed";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Reads device info in the background, then on the UI thread fills the labels, starts the
     * status chain and sets the kiosk button and policy cards. Its own context field holds the
     * activity passed in and shadows the fragment's.
     */
    public class FetchDeviceDetails extends AsyncTask<String, Void, String> {
        Context context;
        DeviceHelper.DeviceInfo device_data;

        public FetchDeviceDetails(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Any exception while collecting device info gives "failed", which shows a toast
                // instead of filling the labels and skips the server chain.
                device_data = DeviceHelper.getDeviceDetails(context);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "failed";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The kiosk and policy steps below run on both outcomes, so a failed device read still
            // updates those parts of the screen.
            if (result.equalsIgnoreCase("success")) {
                UpdateDeviceDetails(device_data);
                UpdateDeviceStatus(context);
            } else {
                Toast.makeText(context, "Failed to load device details, contact support team !", Toast.LENGTH_LONG).show();
            }

            // If the record cannot be read, mydevice stays null and the next getString throws,
            // which is caught and leaves kiosk_activated with its previous value.
            JSONObject mydevice = null;
            try {
                DeviceDB mdb = new DeviceDB(context);
                JSONArray myarr = mdb.select();
                mydevice = myarr.getJSONObject(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String kiosk_status = mydevice.getString("kiosk_status");
                if (kiosk_status.equalsIgnoreCase("true")) {
                    kiosk_activated = true;
                } else {
                    kiosk_activated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // Active kiosk with the "kioskviolation" pref not "true" shows "STOP KIOSK";
                // active kiosk with that pref "true" hides the button; inactive kiosk hides it and
                // sets the label to "START KIOSK". A missing pref reads "null", so the button
                // shows.
                if (kiosk_activated) {
                    btn_kiosk_mode.setText("STOP KIOSK");
                    String violation = prefs.getString("kioskviolation", "null");
                    if (!violation.equalsIgnoreCase("true")) {
                        btn_kiosk_mode.setVisibility(View.VISIBLE);
                    } else {
                        btn_kiosk_mode.setVisibility(View.GONE);
                    }

                }else{

                    btn_kiosk_mode.setVisibility(View.GONE);
                    btn_kiosk_mode.setText("START KIOSK");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A violation shows only the violation card; compliance shows only the compliant
                // card and also stops an active kiosk, passing true.
                if (DeviceHelper.policyViolationCheck(context)) {
                    policy_compliant.setVisibility(View.GONE);
                    policy_violation.setVisibility(View.VISIBLE);
                } else {
                    policy_compliant.setVisibility(View.VISIBLE);
                    policy_violation.setVisibility(View.GONE);
                    if (kiosk_activated)
                        AdminHelper.getInstance(context).stopKioskMode(true);

                }
            } catch (Exception e) {
                // If the check or stopping kiosk mode throws, the screen falls back to the
                // compliant card after the toast.
                e.printStackTrace();
                Toast.makeText(context, "Epic Faill !", Toast.LENGTH_LONG).show();
                policy_compliant.setVisibility(View.VISIBLE);
                policy_violation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a mobile number update for one SIM slot to the given URL. Result strings are "success"
     * when the reply has a "success" key, "no_internet" when there is no reply and
     * ServerAPI.hasConnection is false, and "failed" otherwise.
     */
    public class UpdateMobileNumber extends AsyncTask<String, Void, String> {

        String mobile = "";
        String imei = "";
        String url = "";
        String number = "";

        public UpdateMobileNumber(String mobile, String imei, String url, String number) {
            this.mobile = mobile;
            this.imei = imei;
            this.url = url;
            this.number = number;

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The number argument names the slot ("1" or "2") and is passed to the server
                // along with the mobile value and IMEI.
                JSONObject myobj = ServerAPI.getInstance().updateMobile(mobile, imei, url, number);

                if (myobj != null) {
                    if (myobj.has("success")) {
                        return "success";
                    } else {
                        return "failed";
                    }
                } else {
                    // A null reply is split by connection state so a missing network and a server
                    // failure give different results.
                    if (!ServerAPI.hasConnection)
                        return "no_internet";
                    else
                        return "failed";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "failed";
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // cleared only once the server took the update, so a failed one is sent again
            if (!result.equalsIgnoreCase("success"))
                return;
            // Slot "1" clears sim1id; any other value clears sim2id.
            if (number.equalsIgnoreCase("1")) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sim1id", "null");
                editor.commit();
            } else {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sim2id", "null");
                editor.commit();
            }

        }

    }

    /**
     * Compares the ICCID of each active SIM slot with the ids stored in preferences as sim1id and
     * sim2id, where "null" means nothing stored. A present ICCID that is new or changed is passed
     * to LockHelper.sendsms; a stored id whose slot is now empty starts UpdateMobileNumber for
     * that slot with a blank number and the registered IMEI.
     */
    private void checkandsendsms(Context context, String imei2) {
        DeviceDB mdb = new DeviceDB(context);
        String registered_imei = "";
        try {
            JSONArray devices = mdb.select();
            JSONObject mydevice = devices.getJSONObject(0);
            registered_imei = mydevice.getString("registered_imei");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String iccid1 = "";
        String iccid2 = "";
        int subid1 = 0, subid2 = 0;
        List<SubscriptionInfo> activeSubscribers = null;
        // Subscription lookup is only done on API 21 and above; below that activeSubscribers stays
        // null and nothing is compared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            activeSubscribers = sm.getActiveSubscriptionInfoList();
            if (activeSubscribers != null && activeSubscribers.size() > 0) {

                // Slot index 0 fills the first ICCID and subscription id and index 1 the second;
                // other indices are ignored, so a missing slot keeps its empty ICCID and id 0.
                for (int i = 0; i < activeSubscribers.size(); i++) {
                    if (activeSubscribers.get(i).getSimSlotIndex() == 0) {
                        iccid1 = activeSubscribers.get(i).getIccId();
                        subid1 = activeSubscribers.get(i).getSubscriptionId();

                    } else if (activeSubscribers.get(i).getSimSlotIndex() == 1) {
                        iccid2 = activeSubscribers.get(i).getIccId();
                        subid2 = activeSubscribers.get(i).getSubscriptionId();

                    }
                }


            }
        }


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null list skips both slots; an empty list skips slot 1 but still checks slot 2.
        if (activeSubscribers != null) {
            if (activeSubscribers.size() > 0) {
                String sim1id = prefs.getString("sim1id", "null");
                // Example: stored "null" with current ICCID "X" sends "X" for slot 1; stored "A"
                // with current "X" also sends; stored "A" with an empty slot starts an update for
                // slot "1".
                if (sim1id.equalsIgnoreCase("null")) {
                    if (iccid1 != null && !iccid1.equalsIgnoreCase("")) {
                        //sendsms
                        LockHelper.sendsms(context, iccid1, "null", subid1, subid2);
                    }
                } else if (!sim1id.equalsIgnoreCase(iccid1)) {
                    // A null or empty ICCID counts as an empty slot here.
                    if (iccid1 != null && !iccid1.equalsIgnoreCase("")) {
                        //sendsms
                        LockHelper.sendsms(context, iccid1, "null", subid1, subid2);
                    } else {
                        //Update Mobile Number
                        new UpdateMobileNumber(" ", registered_imei, prefs.getString("serverurl", "null"), "1").execute();

                    }
                }
            }
            // Slot 2 is only checked when the device reports a second IMEI.
            if (imei2.equalsIgnoreCase("")) {

            } else {
                String sim2id = prefs.getString("sim2id", "null");
                if (sim2id.equalsIgnoreCase("null")) {
                    if (iccid2 != null && !iccid2.equalsIgnoreCase("")) {

                        //sendsms
                        LockHelper.sendsms(context, "null", iccid2, subid1, subid2);
                    }
                } else if (!sim2id.equalsIgnoreCase(iccid2)) {
                    if (iccid2 != null && !iccid2.equalsIgnoreCase("")) {
                        //sendsms
                        LockHelper.sendsms(context, "null", iccid2, subid1, subid2);
                    } else {
                        // Unlike slot 1, sim2id is cleared before the update is sent, and
                        // UpdateMobileNumber clears it again on success.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("sim2id", "null");
                        editor.commit();
                        //Update Mobile Number
                        new UpdateMobileNumber(" ", registered_imei, prefs.getString("serverurl", "null"), "2").execute();
                    }
                }
            }
        }
    }

    /**
     * Writes a SIM_CHANGED activity log entry with " removed" appended to the description, so "SIM
     * 1" becomes "SIM 1 removed", using the same timestamp for both date fields.
     */
    private void sendActivityLog(String sim_description) {
        ActivityLogDB activityLogDB = new ActivityLogDB(context);
        // hh with the "a" marker gives a 12-hour clock from 01 to 12 followed by the AM or PM
        // marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        String created_date = simpleDateFormat.format(new Date());
        activityLogDB.setActivityLog(ActivityLogDB.SIM_CHANGED, created_date, sim_description + " removed", ActivityLogDB.SUCCESS, created_date);
    }

    /**
     * Reports whether the app is pinned in lock task mode; API 23 and above checks the mode state,
     * API 21 and 22 use the older boolean call, and earlier versions always return false.
     */
    private boolean isAppInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any state other than NONE counts as locked, so both LOCKED and PINNED give true.
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return activityManager.isInLockTaskMode();
        } else {
            return false;
        }
    }


}
