/*
 * Runs the device enrollment wizard, a fragment that walks the user through granting usage access,
 * system write, overlay and notification-listener permissions, entering a user name and company
 * ID, and completing enrollment with the server. Each step has a conf_* field saying whether it is
 * required and a bool_* field saying whether it is done. setupview derives both from the
 * configuration policy and global settings tables plus live permission checks, and it runs on
 * creation and on every resume, so returning from a Settings screen refreshes the cards. Click
 * listeners wired in onCreateView update the device table and the flags. Complete Setup checks all
 * six flags before starting CompleteEnrollment in the background, and the same screen also offers
 * unenroll, factory reset, license reactivation and a password-gated developer options card.
 */
package in.renroza.kardamom.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.ConfigurationPolicyDB;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.GlobalSettingsDB;
import in.renroza.kardamom.firebase.KardamomFMS;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.AlarmHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.helpers.WifiAPHelper;
import in.renroza.kardamom.main.MainActivity;
import in.renroza.kardamom.main.ServerAPI;
import in.renroza.kardamom.pages.DeviceDetails;
import in.renroza.kardamom.policy.PolicyViolation;
import in.renroza.kardamom.samsung_kde.CredentialStorage;
import in.renroza.kardamom.services.AlarmServiceForeground;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollWizard extends Fragment {

    /**
     * Root of the inflated layout, assigned in onCreateView and used there for every view lookup.
     */
    View view = null;

    /**
     * Most wizard steps have a card, a header row, header text, a body layout, an action view and
     * a check image, and setupview and the listeners restyle these together to show a step as
     * pending, done or hidden.
     */
    CardView cardview_usage_access, card_write_perm, cardview_overlays, cardview_notification, cardview_username, cardview_userid, cardview_complete_setup;

    LinearLayout heading_usage_access, heading_write_perm, heading_overlays, heading_notification, heading_username, heading_userid, heading_enrollment;

    TextView heading, htext_usage_access, htext_write_perm, htext_overlays, htext_notification, htext_username, htext_userid, htext_enrollment;

    LinearLayout layout_usage_access, layout_write_perm, layout_overlays, layout_notification, layout_username, layout_userid;

    LinearLayout permission_complete, enable_usage_access, enable_write_perm, enable_overlays, enable_notification, confirm_username, complete_setup;

    ImageView img_usage_access, img_write_perm, img_overlays, img_notification, img_username, img_userid;

    Button btn_unenroll, btn_wipe_data, btn_reactivate_license;

    TextView confirm_userid, skip_userid, confirm_username_txtbtn, skip_username_txtbtn;

    EditText editxt_username, editext_userid;

    /**
     * Completion flag per step, and Complete Setup requires all six to be true. setupview only
     * ever sets these to true, either because the step is not required or because its check
     * passes. Only the name and ID header listeners set their own flag back to false, which
     * reopens editing.
     */
    Boolean bool_usage_access = false, bool_write_perm = false, bool_overlays = false, bool_notification = false, bool_username = false, bool_userid = false;

    /**
     * Status column of the first device row. Any value other than "enrolled" in any letter case,
     * including the empty default left when the read fails, makes setupview show the Complete
     * Setup card.
     */
    String registration = "";

    AdminHelper adminHelper;

    /**
     * Whether each step is required. These defaults hold until setupview reads the global settings
     * row, and if a key there is missing, that key and the ones after it keep their earlier
     * values. conf_notification starts false and is switched on by the policy row or the global
     * row.
     */
    Boolean conf_overlay = true, conf_app_usage = true, conf_system_write = true, conf_notification = false, conf_username = true, conf_user_companyid = true;

    CardView policy_violation, developer_options_card_view;

    /**
     * Reloaded by ShowDeveloperPopUp each time the prompt opens, then compared against what the
     * user types.
     */
    String neededpin = "", company_developer_key = "";
    /**
     * Tap counter and the start time of the current three-second window for the hidden gesture on
     * the usage access header text. A startMillis of zero means no window has started yet.
     */
    private int count=0;
    private long startMillis=0;

    /**
     * Host activity captured in onCreate. The listeners, helpers and AsyncTasks all use it, and
     * CompleteEnrollment casts it to MainActivity.
     */
    Context context;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onCreate runs before onCreateView in the fragment lifecycle, so every lookup and
        // database helper created there already sees this context.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluating here picks up a permission the user just granted in a Settings screen
        // opened by an enable button, because the fragment resumes when that screen closes.
        setupview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.enroll_wizard, container, false);

        cardview_usage_access = view.findViewById(R.id.cardview_usage_access);
        card_write_perm = view.findViewById(R.id.card_write_perm);
        cardview_overlays = view.findViewById(R.id.cardview_overlays);
        cardview_notification = view.findViewById(R.id.cardview_notification);
        cardview_username = view.findViewById(R.id.cardview_username);
        cardview_userid = view.findViewById(R.id.cardview_userid);
        cardview_complete_setup = view.findViewById(R.id.cardview_complete_setup);

        heading_usage_access = view.findViewById(R.id.heading_usage_access);
        heading_write_perm = view.findViewById(R.id.heading_write_perm);
        heading_overlays = view.findViewById(R.id.heading_overlays);
        heading_notification = view.findViewById(R.id.heading_notification);
        heading_username = view.findViewById(R.id.heading_username);
        heading_userid = view.findViewById(R.id.heading_userid);
        heading_enrollment = view.findViewById(R.id.heading_enrollment);

        htext_usage_access = view.findViewById(R.id.htext_usage_access);
        htext_write_perm = view.findViewById(R.id.htext_write_perm);
        htext_overlays = view.findViewById(R.id.htext_overlays);
        htext_notification = view.findViewById(R.id.htext_notification);
        htext_username = view.findViewById(R.id.htext_username);
        htext_userid = view.findViewById(R.id.htext_userid);
        htext_enrollment = view.findViewById(R.id.htext_enrollment);

        layout_usage_access = view.findViewById(R.id.layout_usage_access);
        layout_write_perm = view.findViewById(R.id.layout_write_perm);
        layout_overlays = view.findViewById(R.id.layout_overlays);
        layout_notification = view.findViewById(R.id.layout_notification);
        layout_username = view.findViewById(R.id.layout_username);
        layout_userid = view.findViewById(R.id.layout_userid);

        enable_usage_access = view.findViewById(R.id.enable_usage_access);
        enable_write_perm = view.findViewById(R.id.enable_write_perm);
        enable_overlays = view.findViewById(R.id.enable_overlays);
        enable_notification = view.findViewById(R.id.enable_notification);
        confirm_username = view.findViewById(R.id.confirm_username);
        complete_setup = view.findViewById(R.id.complete_setup);

        img_usage_access = view.findViewById(R.id.img_usage_access);
        img_write_perm = view.findViewById(R.id.img_write_perm);
        img_overlays = view.findViewById(R.id.img_overlays);
        img_notification = view.findViewById(R.id.img_notification);
        img_username = view.findViewById(R.id.img_username);
        img_userid = view.findViewById(R.id.img_userid);

        confirm_userid = view.findViewById(R.id.confirm_userid);
        skip_userid = view.findViewById(R.id.skip_userid);

        confirm_username_txtbtn = view.findViewById(R.id.confirm_username_txtbtn);
        skip_username_txtbtn = view.findViewById(R.id.skip_username_txtbtn);

        editxt_username = view.findViewById(R.id.editxt_username);
        editext_userid = view.findViewById(R.id.editext_userid);

        policy_violation = view.findViewById(R.id.policy_violation);
        heading = view.findViewById(R.id.enroll_wizard_heading);

        permission_complete = view.findViewById(R.id.enroll_permission_complete);

        btn_unenroll = view.findViewById(R.id.enroll_unenroll);
        btn_wipe_data = view.findViewById(R.id.enroll_wipe_data);
        btn_reactivate_license = view.findViewById(R.id.enroll_reactivate_license);

        developer_options_card_view = view.findViewById(R.id.enroll_wiz_developer_options_card_view);

        // The listeners below capture this one helper, so the username, user ID and
        // permission-complete actions all read and write the first row of the device table.
        DeviceDB deviceDB = new DeviceDB(context);

        try {

            // If the table is empty or the column is missing, the exception is printed and
            // registration keeps its earlier value, which is the empty string on first creation.
            registration = deviceDB.select().getJSONObject(0).getString("status");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adminHelper = AdminHelper.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Enable Usage Access
        enable_usage_access.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each enable button calls allowSettings(true) first. It then opens the system
                // screen only while the permission check still fails, so a click on an already
                // granted step does nothing further.
                adminHelper.allowSettings(true);
                if (!PermissionHelper.CheckUsageAccess(context)) {
                    context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            }
        });

        //Enable Write Permission
        enable_write_perm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminHelper.allowSettings(true);
                if (!PermissionHelper.CheckWritePermission(context)) {
                    WifiAPHelper.showWritePermissionSettings(context);
                }
            }
        });

        //Enable Overlay
        enable_overlays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminHelper.allowSettings(true);
                if (!PermissionHelper.CheckOverlays(context)) {
                    // The package: URI opens the overlay screen at this app's own entry. NEW_TASK
                    // is added because the start goes through a plain context rather than the
                    // fragment.
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });

        //Enable Notification Access
        enable_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adminHelper.allowSettings(true);
                if (!PermissionHelper.CheckNotification(context)) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    // Started through the fragment so a result is delivered to it. Either way,
                    // setupview re-checks notification access when the fragment resumes.
                    startActivityForResult(intent, 101);
                }
            }
        });

        //Save  username
        confirm_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving requires the name step to be unconfirmed and at least two characters, so
                // "A" is rejected and "Al" is accepted. The else branch shows the invalid-name
                // dialog both for a too-short name and for a press while the step is already
                // confirmed.
                if (bool_username == false && editxt_username.getText().toString().length() > 1) {
                    try {
                        //Updating registered_name field of device table
                        ContentValues values = new ContentValues();
                        values.put("registered_name", editxt_username.getText().toString());
                        // The id comes from the first device row. An empty table throws
                        // JSONException, which is printed, and the flag and styling stay
                        // unchanged.
                        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);

                        bool_username = true;
                        img_username.setVisibility(View.VISIBLE);
                        heading_username.setBackgroundColor(getResources().getColor(R.color.light_green));
                        htext_username.setTextColor(getResources().getColor(R.color.white));
                        htext_username.setText("User Name - Click to Edit");
                        layout_username.setVisibility(View.GONE);
                        // Turns the enrollment header green once usage access, write, overlay and
                        // name are done. Notification and company ID are not part of this
                        // condition, which matches the final check in setupview.
                        if (bool_usage_access && bool_write_perm && bool_overlays && bool_username) {
                            heading_enrollment.setBackgroundColor(getResources().getColor(R.color.light_green));
                            htext_enrollment.setTextColor(getResources().getColor(R.color.white));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Invalid Username!!");
                    builder.setMessage("Please enter a valid username !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                }
            }
        });

        //Header click listeners
        heading_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking a completed header reopens its input and clears the flag, so Complete
                // Setup blocks again until the name is confirmed anew. Clicking a header that is
                // not completed does nothing.
                if (bool_username) {
                    img_username.setVisibility(View.GONE);
                    heading_username.setBackgroundColor(getResources().getColor(R.color.white));
                    htext_username.setTextColor(getResources().getColor(R.color.light_green));
                    htext_username.setText("User Name");
                    layout_username.setVisibility(View.VISIBLE);
                    bool_username = false;
                }
            }
        });

        heading_userid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reopen behaviour for the company ID, whose confirm button then has to be
                // pressed again before Complete Setup proceeds.
                if (bool_userid) {
                    img_userid.setVisibility(View.GONE);
                    heading_userid.setBackgroundColor(getResources().getColor(R.color.white));
                    htext_userid.setTextColor(getResources().getColor(R.color.light_green));
                    htext_userid.setText("User Company ID");
                    layout_userid.setVisibility(View.VISIBLE);
                    bool_userid = false;
                }
            }
        });

        //Save  userid
        confirm_userid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the name, the ID can be saved again while already confirmed. Only the
                // two-character minimum is checked, so "7" fails and "42" passes.
                if (editext_userid.getText().toString().length() > 1) {
                    try {
                        //Updating registered_id field of device table
                        ContentValues values = new ContentValues();
                        values.put("registered_id", editext_userid.getText().toString());
                        deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);

                        bool_userid = true;
                        img_userid.setVisibility(View.VISIBLE);
                        heading_userid.setBackgroundColor(getResources().getColor(R.color.light_green));
                        htext_userid.setTextColor(getResources().getColor(R.color.white));
                        layout_userid.setVisibility(View.GONE);
                        htext_userid.setText("User Company ID - Click to Edit");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Invalid user id!!");
                    builder.setMessage("Please enter a valid user id !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                }
            }
        });

        //Skip User id
        skip_userid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping counts as completed for Complete Setup but writes nothing to the device
                // table. CompleteEnrollment therefore sends an empty ID unless one was saved
                // before.
                cardview_userid.setVisibility(View.GONE);
                bool_userid = true;
            }
        });

        //Skip User Name
        skip_username_txtbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the ID skip, this satisfies Complete Setup without storing a name, so the
                // server update carries an empty name unless one was saved earlier.
                cardview_username.setVisibility(View.GONE);
                bool_username = true;
            }
        });

        // setupview makes this card visible only for a device that is not enrolled and has an
        // active policy violation.
        policy_violation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startFragment(new PolicyViolation(), true);
            }
        });

        //Five taps within three seconds open the developer options prompt

        htext_usage_access.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once the developer card is visible, further taps are ignored.
                if(developer_options_card_view.getVisibility()==View.GONE) {
                    long currentMillis = System.currentTimeMillis();

                    // The window is measured from the first tap, not from the previous one. For
                    // taps at 0, 500, 1200, 2000 and 2800 ms, count reaches 5 and the prompt
                    // opens. If the fifth tap came at 3100 ms, it would start a new window with
                    // count 1.
                    if (startMillis != 0 && (currentMillis - startMillis) <= 3000) {
                        count++;
                    } else {
                        startMillis = currentMillis;
                        count = 1;
                    }

                    // Only the exact fifth tap opens the prompt. A sixth tap inside the same
                    // window raises count to 6 and shows nothing.
                    if (count == 5)
                        ShowDeveloperPopUp();
                }
            }
        });

        btn_unenroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the status change and server push off the main thread, and
                // UpdateUnenrollStatus.onPostExecute handles the result.
                new UpdateUnenrollStatus().execute();
            }
        });

        btn_wipe_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wipedata is called only from the confirm listener, so closing this dialog any
                // other way leaves the device untouched.
                new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Factory Reset")
                        .setContentText("Sure you want to factory reset this device?")
                        .setConfirmText("Yes")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // The dialog is dismissed before wipedata is requested. Any
                                // exception from AdminHelper is printed, and no message is shown
                                // to the user.
                                sweetAlertDialog.dismissWithAnimation();
                                try {
                                    AdminHelper.getInstance(EnrollWizard.this.context).wipedata();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            }
        });


        btn_reactivate_license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is set before switching to PendingApproval. setPackage restricts
                // the reactivation broadcast to receivers in this app's package.
                MainActivity.reauthenticate = true;
                ((MainActivity) getActivity()).startFragment(new PendingApproval(), true);
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.SAMSUNG_REACTIVATE");
                intent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(intent);
            }
        });


        //Complete Setup
        complete_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Missing steps are reported one at a time in a fixed order: usage access, write,
                // overlay, notification, name, then company ID. Only the first unmet step gets a
                // dialog.
                if (!bool_usage_access) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please grant Usage Access permission !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else if (!bool_write_perm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please grant Write permission !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else if (!bool_overlays) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please grant Overlay permission !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else if (!bool_notification) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please grant Notification Access !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else if (!bool_username) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please enter your username !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else if (!bool_userid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Setup Incomplete !!");
                    builder.setMessage("Please enter your Company ID !!");
                    AlertDialog alert1 = builder.create();
                    alert1.show();
                } else {
                    try {
                        // With every flag set, unresolved policy violations still block
                        // enrollment. An exception from the check is printed, and no dialog or
                        // task follows.
                        if (DeviceHelper.violationcheck(context)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Policy Violation !!");
                            builder.setMessage("Please clear policy violations to continue!!");
                            AlertDialog alert1 = builder.create();
                            alert1.show();
                        } else {
                            // All six flags are tested again together right before the server call
                            // is started.
                            if (bool_usage_access && bool_write_perm && bool_overlays && bool_notification && bool_username && bool_userid) {
                                new CompleteEnrollment().execute();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Setup Incomplete !!");
                                builder.setMessage("Please grant all permissions !!");
                                AlertDialog alert1 = builder.create();
                                alert1.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        permission_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the four permission flags are set and the first device row has
                // kiosk_status "true" in any case. It then stops kiosk mode and goes back. Any
                // read or AdminHelper failure is printed, and nothing else happens.
                if (bool_usage_access && bool_write_perm && bool_overlays && bool_notification) {
                    try {
                        if (deviceDB.select().getJSONObject(0).getString("kiosk_status").equalsIgnoreCase("true")) {
                            AdminHelper.getInstance(context).stopKioskMode(true);
                            ((MainActivity) getActivity()).onBackPressed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        try {
            // setupview uses this value to choose between the enrolled and not-enrolled layouts.
            registration = deviceDB.select().getJSONObject(0).getString("status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupview();
        return view;
    }

    private void ShowDeveloperPopUp(){
        // The stored password comes from the first device row. If the row or value cannot be read,
        // neededpin keeps its last value, which starts as the empty string.
        JSONArray jsonArray = new DeviceDB(context).select();
        try {
            neededpin = jsonArray.getJSONObject(0).get("password").toString();
        } catch (Exception e) { e.printStackTrace(); }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        company_developer_key = sharedPreferences.getString("company_developer_key", "");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        alert.setMessage("Enable Developer Options");
        alert.setTitle("Enter password to enable Developer Options");
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

        alert.setView(edittext);

        alert.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String enteredPin = edittext.getText().toString();

                // Either secret unlocks the card. Each comparison ignores case and is skipped when
                // its stored value is null or empty, so an empty entry never matches an unset
                // secret. For example, with neededpin "1234" and no company key, only "1234"
                // succeeds.
                boolean pinMatches = neededpin != null && !neededpin.isEmpty() && enteredPin.equalsIgnoreCase(neededpin);
                boolean keyMatches = company_developer_key != null && !company_developer_key.isEmpty() && enteredPin.equalsIgnoreCase(company_developer_key);
                if (pinMatches || keyMatches) {
                    dialog.dismiss();
                    // Only the card's visibility changes here, and nothing is written to storage.
                    developer_options_card_view.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Developer Options enabled", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    Toast.makeText(context, "Invalid password !!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // Back presses and outside touches cannot close the prompt, so only Enable or Cancel
        // dismisses it.
        alert.setCancelable(false);
        final Dialog d = alert.create();
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    private void homelaunchersetup() {
        //Set or remove the home launcher according to the configuration policy
        ConfigurationPolicyDB cpdb = new ConfigurationPolicyDB(context);
        // Starts as an empty object, so the null check below passes even when select() yields no
        // row. getString on it then throws JSONException, which is printed, and neither launcher
        // call is made.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = cpdb.select().getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                // Any letter case of "true" sets the launcher, and every other value removes it.
                if (jsonObject.getString("emmlyt_launcher").equalsIgnoreCase("true")) {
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

    /**
     * Recomputes what each step needs and whether it is done, then restyles the cards. It can run
     * many times, so every branch either hides a step or marks it done. No branch resets a flag to
     * false.
     */
    private void setupview() {
        //Set Visibility of Wizard with check of App state
        permission_complete.setVisibility(View.GONE);
        // equalsIgnoreCase lets the "ENROLLED" written by CompleteEnrollment match here. An
        // enrolled device sees only the permission steps, with the Complete Setup card hidden and
        // the violation card left as it was.
        if (registration.equalsIgnoreCase("enrolled")) {
            heading.setText("Grant Permissions");
            cardview_complete_setup.setVisibility(View.GONE);
        } else {
            cardview_complete_setup.setVisibility(View.VISIBLE);
            try {
                // A failing check hides the violation card rather than leaving its earlier state.
                if (DeviceHelper.violationcheck(context))
                    policy_violation.setVisibility(View.VISIBLE);
                else
                    policy_violation.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                policy_violation.setVisibility(View.GONE);
            }
        }

        //---------------------checking configuration policies -------------------------

        ConfigurationPolicyDB cpdb = new ConfigurationPolicyDB(context);
        try {
            // An empty policy table throws JSONException here, which is printed and leaves
            // conf_notification unchanged.
            JSONObject jsonObject = cpdb.select().getJSONObject(0);

            // The notification setting from the configuration policy is applied first. The global
            // notification_perm below runs later and overwrites conf_notification.
            if (jsonObject != null && jsonObject.getString("notification_access").equalsIgnoreCase("true")) {
                conf_notification = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        GlobalSettingsDB gsdb = new GlobalSettingsDB(context);
        try {
            // For example, policy notification_access "true" with global notification_perm "false"
            // leaves conf_notification false. If a key is missing, getString throws, and that key
            // and every one after it keep their previous values.
            JSONObject jsonObject = gsdb.select().getJSONObject(0);

            if (jsonObject != null) {
                if (jsonObject.getString("overlay_perm").equalsIgnoreCase("true"))
                    conf_overlay = true;
                else
                    conf_overlay = false;

                if (jsonObject.getString("app_usage_perm").equalsIgnoreCase("true"))
                    conf_app_usage = true;
                else
                    conf_app_usage = false;

                if (jsonObject.getString("system_write_perm").equalsIgnoreCase("true"))
                    conf_system_write = true;
                else
                    conf_system_write = false;

                if (jsonObject.getString("notification_perm").equalsIgnoreCase("true"))
                    conf_notification = true;
                else
                    conf_notification = false;

                if (jsonObject.getString("user_name").equalsIgnoreCase("true"))
                    conf_username = true;
                else
                    conf_username = false;

                if (jsonObject.getString("user_company_id").equalsIgnoreCase("true"))
                    conf_user_companyid = true;
                else
                    conf_user_companyid = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //---------overlay----------
        if (!conf_overlay) {
            layout_overlays.setVisibility(View.GONE);
            img_overlays.setVisibility(View.GONE);
            heading_overlays.setVisibility(View.GONE);
            htext_overlays.setVisibility(View.GONE);
            bool_overlays = true;
        } else {
            if (PermissionHelper.CheckOverlays(context)) {
                layout_overlays.setVisibility(View.GONE);
                img_overlays.setVisibility(View.VISIBLE);
                heading_overlays.setBackgroundColor(getResources().getColor(R.color.light_green));
                htext_overlays.setTextColor(getResources().getColor(R.color.white));
                bool_overlays = true;
            }
        }

        //-------------usage access----------------
        if (!conf_app_usage) {
            layout_usage_access.setVisibility(View.GONE);
            img_usage_access.setVisibility(View.GONE);
            heading_usage_access.setVisibility(View.GONE);
            htext_usage_access.setVisibility(View.GONE);
            bool_usage_access = true;
        } else {
            if (PermissionHelper.CheckUsageAccess(context)) {
                layout_usage_access.setVisibility(View.GONE);
                img_usage_access.setVisibility(View.VISIBLE);
                heading_usage_access.setBackgroundColor(getResources().getColor(R.color.light_green));
                htext_usage_access.setTextColor(getResources().getColor(R.color.white));
                bool_usage_access = true;
            }
        }

        //----------------system write perm------------------------
        if (!conf_system_write) {
            layout_write_perm.setVisibility(View.GONE);
            img_write_perm.setVisibility(View.GONE);
            heading_write_perm.setVisibility(View.GONE);
            htext_write_perm.setVisibility(View.GONE);
            bool_write_perm = true;
        } else {
            if (PermissionHelper.CheckWritePermission(context)) {
                layout_write_perm.setVisibility(View.GONE);
                img_write_perm.setVisibility(View.VISIBLE);
                heading_write_perm.setBackgroundColor(getResources().getColor(R.color.light_green));
                htext_write_perm.setTextColor(getResources().getColor(R.color.white));
                bool_write_perm = true;
            }
        }

        //----------------------notification access-------------------
        if (!conf_notification) {
            layout_notification.setVisibility(View.GONE);
            img_notification.setVisibility(View.GONE);
            heading_notification.setVisibility(View.GONE);
            htext_notification.setVisibility(View.GONE);
            bool_notification = true;
        } else {
            if (PermissionHelper.CheckNotification(context)) {
                layout_notification.setVisibility(View.GONE);
                img_notification.setVisibility(View.VISIBLE);
                // The header and its text are made visible again because an earlier pass with
                // notification not required may have hidden them.
                heading_notification.setVisibility(View.VISIBLE);
                htext_notification.setVisibility(View.VISIBLE);
                heading_notification.setBackgroundColor(getResources().getColor(R.color.light_green));
                htext_notification.setTextColor(getResources().getColor(R.color.white));
                bool_notification = true;
            }
        }

        //----------------------username setup-------------------------------

        if (!conf_username) {
            layout_username.setVisibility(View.GONE);
            heading_username.setVisibility(View.GONE);
            htext_username.setVisibility(View.GONE);
            img_username.setVisibility(View.GONE);
            bool_username = true;
        } else if (bool_username) {
            layout_username.setVisibility(View.GONE);
            heading_username.setBackgroundColor(getResources().getColor(R.color.light_green));
            htext_username.setTextColor(getResources().getColor(R.color.white));
            img_username.setVisibility(View.VISIBLE);
        }

        //------------------------User Id----------------------------------
        if (!conf_user_companyid) {
            layout_userid.setVisibility(View.GONE);
            heading_userid.setVisibility(View.GONE);
            htext_userid.setVisibility(View.GONE);
            img_userid.setVisibility(View.GONE);
            bool_userid = true;
        } else {
            if (bool_userid) {
                layout_userid.setVisibility(View.GONE);
                heading_userid.setBackgroundColor(getResources().getColor(R.color.light_green));
                htext_userid.setTextColor(getResources().getColor(R.color.white));
                img_userid.setVisibility(View.VISIBLE);
            }
        }

        // Uses the same five-flag condition as the username confirm listener, so notification and
        // company ID do not affect the enrollment header colour.
        if (bool_usage_access && bool_write_perm && bool_overlays && bool_notification && bool_username) {
            heading_enrollment.setBackgroundColor(getResources().getColor(R.color.light_green));
            htext_enrollment.setTextColor(getResources().getColor(R.color.white));
        }
    }

    public void sendNotification(String title, String description) {
        // The channel is created before a builder names "channel_01".
        KardamomFMS.createNotificationChannel(context);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, "channel_01");

        // Descriptions under 15 characters use plain content text, and longer ones use
        // BigTextStyle so the full text can expand. A 4-character "Done" stays plain, while the
        // enrollment-complete message of over 50 characters becomes big text.
        if (description.length() < 15) {
            noti.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        } else {
            noti.setSmallIcon(R.drawable.ic_kardamom)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle(noti).bigText(description))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        }

        // parseColor throws IllegalArgumentException for a malformed colour string.
        noti.setColor(Color.parseColor("#162B58"));
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means each call replaces any earlier notification from this method that is
        // still shown.
        notificationManager.notify(715, noti.build());
    }

    /**
     * doInBackground sends the stored name, company ID and IMEI to the server and returns
     * "success", "failed" or "no_internet". onPostExecute then maps that string, on the main
     * thread, either to the enrolled state or to an error dialog.
     */
    public class CompleteEnrollment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {

                ServerAPI serverAPI = ServerAPI.getInstance();
                DeviceDB deviceDB = new DeviceDB(context);

                String username = "", userid = "";
                // Name and ID are optional. A missing column leaves an empty string, and a read
                // error is printed and also yields an empty string.
                try {
                    if (deviceDB.select().getJSONObject(0).has("registered_name"))
                        username = deviceDB.select().getJSONObject(0).getString("registered_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                    username = "";
                }
                try {
                    if (deviceDB.select().getJSONObject(0).has("registered_id"))
                        userid = deviceDB.select().getJSONObject(0).getString("registered_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The IMEI is required. If it cannot be read, the exception reaches the outer
                // catch, and the task returns "failed".
                String imei = deviceDB.select().getJSONObject(0).getString("registered_imei");

                JSONObject response = serverAPI.updateUsernameandID(context, username, userid, imei);

                // Only the presence of a "success" key counts, and its value is not inspected. A
                // null response is split by the static hasConnection flag, so a null while offline
                // reports "no_internet" rather than a server error.
                if (response != null) {
                    if (response.has("success")) {
                        return "success";
                    } else {
                        return "failed";
                    }
                } else {
                    if (ServerAPI.hasConnection) {
                        return "failed";
                    } else {
                        return "no_internet";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "failed";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The local status changes only on success. A failed attempt leaves the device
            // unenrolled, and Complete Setup can be pressed again.
            if (s.equalsIgnoreCase("success")) {
                //Updating status of Device to ENROLLED
                ContentValues values = new ContentValues();
                values.put("status", "ENROLLED");
                try {
                    // After the status is saved, this posts the confirmation notification,
                    // schedules the sync alarm, starts and binds the foreground service through
                    // the application context with MainActivity's shared connection, then shows
                    // device details. A JSONException from the row update skips all of these.
                    DeviceDB deviceDB = new DeviceDB(context);
                    deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);
                    sendNotification("Enrollment Complete", "Your device has been successfully enrolled to Kardamom");

                    AlarmHelper.startDataSyncAlarm(context);
                    Intent intent = new Intent(context.getApplicationContext(), AlarmServiceForeground.class);
                    context.getApplicationContext().startService(intent);
                    context.getApplicationContext().bindService(intent, MainActivity.mServiceConnection, Context.BIND_AUTO_CREATE);
                    ((MainActivity) context).startFragment(new DeviceDetails(), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (s.equalsIgnoreCase("no_internet")) {
                // no_internet gets its own dialog. Every other non-success result, including any
                // unexpected string, falls to the generic server error.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("No Internet connection. Try again !!");
                AlertDialog alert1 = builder.create();
                alert1.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Error");
                builder.setMessage("Server Error !!");
                AlertDialog alert1 = builder.create();
                alert1.show();
            }
        }
    }

    /**
     * Marks the device UNENROLLED locally and pushes the device table to the server in the
     * background. When the push succeeds, it broadcasts the unenroll action to this app's package.
     */
    public class UpdateUnenrollStatus extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arr) {
            try {
                DeviceDB deviceDB = new DeviceDB(context);

                ContentValues values = new ContentValues();
                values.put("status", "UNENROLLED");

                deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);
                // The push runs after the local status is written. A null response or one with an
                // "error" key yields false. Otherwise, the last device update time is recorded
                // before returning true.
                JSONObject response = deviceDB.PushToServer();

                if (response != null) {
                    if (response.has("error"))
                        return false;
                    else {
                        CredentialStorage.setLastUpdateTime(context, "last_device_update");
                        return true;
                    }
                } else
                    return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when a JSONException is caught, and onPostExecute treats this null the
            // same as false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Boolean.TRUE.equals accepts the null result without unboxing it.
            if (Boolean.TRUE.equals(status)) {
                try {
                    DeviceDB deviceDB = new DeviceDB(context);

                    ContentValues values = new ContentValues();
                    values.put("status", "UNENROLLED");

                    // The status is written once more on the main thread before the broadcast goes
                    // out.
                    deviceDB.UpdateRecord(deviceDB.select().getJSONObject(0).getString("id"), values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // setPackage limits the unenroll broadcast to receivers inside this app.
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.UNENROLL");
                intent.setPackage("in.renroza.kardamom");
                context.sendBroadcast(intent);

            } else {
                // Covers a server error, a null response and a caught JSONException alike.
                Toast.makeText(context, "Failed to contact server!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
