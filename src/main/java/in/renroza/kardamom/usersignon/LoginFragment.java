/*
 * Shows the device login form, keeps the app pinned in lock task mode while the form is up, and on
 * a valid sign-on unlocks the device and hands off to the home launcher. onCreateView binds the
 * views, shows the registered IMEI and the app version, registers this package for lock task and
 * starts lock task if the app is not already pinned. It then loads users from UserDB and wires up
 * the login button. A click reloads the users, checks the fields and calls userExists, which sets
 * isadmin; admins get every allowance turned on, while other users get the stored device policy.
 * The click then leaves lock task, broadcasts a launch-home action and finishes the host. The
 * fragment must be hosted by LoginActivity, because it casts its context to that class.
 */
package in.renroza.kardamom.usersignon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;
import in.renroza.kardamom.database.UserDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.SamsungHelper;
import in.renroza.kardamom.launcher.HomeLauncher;
import in.renroza.kardamom.settings.SettingsFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * User list from UserDB, loaded again on every login click.
     */
    JSONArray users;
    EditText username_txt, password_txt;
    TextView error_txt, imei_txt, app_version_txt;
    Button btn_login;
    View view;
    private Context mContext;
    /**
     * Result of the last successful userExists, read in the click handler right after that call.
     */
    Boolean isadmin = false;
    ImageView ic_settings, ic_sync;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        view = inflater.inflate(R.layout.login_screen, container, false);

        username_txt = view.findViewById(R.id.login_username);
        password_txt = view.findViewById(R.id.login_password);
        btn_login = view.findViewById(R.id.login_button);
        error_txt = view.findViewById(R.id.login_error_text);
        ic_settings = view.findViewById(R.id.settings_icon);
        ic_sync = view.findViewById(R.id.sync_icon);
        imei_txt = view.findViewById(R.id.login_imei);
        app_version_txt = view.findViewById(R.id.login_app_version);

        ic_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes "login" as the origin argument and pushes the settings screen on the back
                // stack, so the back key returns here.
                Bundle arg = new Bundle();
                arg.putString("activity", "login");
                ((LoginActivity) mContext).startFragment(new SettingsFragment(), true, arg);
            }
        });

        ic_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends two broadcasts, one asking for a policy sync and one asking for a user
                // update; setPackage limits delivery to receivers in this app's package.
                Toast.makeText(mContext, "Syncing Policy..", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction("in.renroza.kardamom.POLICY_SYNC");
                intent.setPackage("in.renroza.kardamom");
                mContext.sendBroadcast(intent);
                Intent intent1 = new Intent();
                intent1.setAction("in.renroza.kardamom.UPDATE_DEVICE_USERS");
                intent1.setPackage("in.renroza.kardamom");
                mContext.sendBroadcast(intent1);
            }
        });

        // Every edit clears the error and sets the button background by whether both fields hold
        // non-blank text. Only the look changes; the click handler checks the fields again.
        username_txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                error_txt.setText("");

                if(username_txt.getText().toString().trim().length() > 0 && password_txt.getText().toString().trim().length() > 0)
                    btn_login.setBackgroundResource(R.drawable.ic_login_enabled);
                else
                    btn_login.setBackgroundResource(R.drawable.ic_login_disabled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Mirrors the username watcher, so an edit to either field updates the button.
        password_txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                error_txt.setText("");

                if(username_txt.getText().toString().trim().length() > 0 && password_txt.getText().toString().trim().length() > 0)
                    btn_login.setBackgroundResource(R.drawable.ic_login_enabled);
                else
                    btn_login.setBackgroundResource(R.drawable.ic_login_disabled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // get IMEI number
        JSONArray device_detail = (new DeviceDB(mContext).select());
        // Only the first device row is read. A missing key throws JSONException, which is printed,
        // and the IMEI label is left unset.
        if(device_detail != null) {
            try {
                JSONObject device = device_detail.getJSONObject(0);
                String imei_number = device.getString("registered_imei");
                imei_txt.setText("IMEI : " + imei_number);
                String key = device.getString("company_key");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // get version name
        try {
            String version_name = "" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            if(version_name != null) {
                app_version_txt.setText("Version : "+version_name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // set lock task packages
            AdminHelper.getInstance(mContext).setLockTaskPackages(new String[]{mContext.getPackageName()});
            // Lock task is started only when the app is not already pinned, so creating the view
            // again does not start it a second time.
            if(isAppInLockTaskMode() == false) {
                ((LoginActivity) mContext).startLockTask();
                // on samsung, lock down the task manager, notification bar and home key
                if (AdminHelper.getInstance(mContext).getLicenceType(mContext).equalsIgnoreCase("samsung")) {
                    SamsungHelper samsungHelper = new SamsungHelper(mContext);
                    samsungHelper.allowTaskManagerButton(false);
                    samsungHelper.hidenotificationBar(true);
                    samsungHelper.allowHomeKey(false);
                }
            }

            // get users from DB
            users = (new UserDB(mContext)).select();

            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    hideKeyboard();
                    users = (new UserDB(mContext)).select();

                    // Blank or whitespace-only input is rejected before any lookup, and the
                    // username is checked first.
                    if (username_txt.getText().toString().trim().length() == 0)
                        error_txt.setText("Please enter a valid username !!");
                    else if (password_txt.getText().toString().trim().length() == 0)
                        error_txt.setText("Please enter a valid password !!");
                    else {
                        // The untrimmed text is passed, so spaces around the input must also be in
                        // the stored values.
                        Boolean exists = userExists(users, username_txt.getText().toString(), password_txt.getText().toString());
                        if (exists == true) {
                            // unlock on samsung
                            try {
                                if (AdminHelper.getInstance(mContext).getLicenceType(mContext).equalsIgnoreCase("samsung")) {
                                    SamsungHelper samsungHelper = new SamsungHelper(mContext);
                                    samsungHelper.allowBackButton(true);
                                    samsungHelper.allowTaskManagerButton(true);
                                    samsungHelper.hidenotificationBar(false);
                                    samsungHelper.allowHomeKey(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // user exists
                            if (isadmin) {
                                HomeLauncher.isAdmin = true;
                                // set the status bar status to true
                                try {
                                    AdminHelper.getInstance(mContext).allowStatusBar(true);
                                    AdminHelper.getInstance(mContext).allowDebugging(true);
                                    AdminHelper.getInstance(mContext).allowDeveloperMode(true);
                                    AdminHelper.getInstance(mContext).allowUSB(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                HomeLauncher.isAdmin = false;
                                // disable status bar and apply the device policy
                                try {
                                    // Other users lose the status bar, and the three settings
                                    // below follow the stored policy. If the policy query throws,
                                    // the exception is printed and debugging, USB and developer
                                    // mode keep their previous state.
                                    AdminHelper.getInstance(mContext).allowStatusBar(false);
                                    // get device policy
                                    JSONArray result = (new DevicePolicyDB(mContext)).select();
                                    // with no device policy stored, each setting below is turned off
                                    JSONObject obj = result.length() > 0 ? result.getJSONObject(0) : new JSONObject();
                                    // enable debugging based on device policy
                                    if ((obj.has("debugging")) && obj.getString("debugging").equalsIgnoreCase("true")) {
                                        // Only the text "true", in any case, turns a setting on;
                                        // for example, "yes" or a missing key turns it off.
                                        AdminHelper.getInstance(mContext).allowDebugging(true);
                                    } else
                                        AdminHelper.getInstance(mContext).allowDebugging(false);
                                    //  enable USB based on device policy
                                    if ((obj.has("usb")) && obj.getString("usb").equalsIgnoreCase("true")) {
                                        AdminHelper.getInstance(mContext).allowUSB(true);
                                    } else
                                        AdminHelper.getInstance(mContext).allowUSB(false);
                                    // enable developer mode based on device policy
                                    if ((obj.has("allow_developer_options")) && obj.getString("allow_developer_options").equalsIgnoreCase("true")) {
                                        AdminHelper.getInstance(mContext).allowDeveloperMode(true);
                                    } else
                                        AdminHelper.getInstance(mContext).allowDeveloperMode(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Lock task is stopped only if it is active, and before the home
                            // launch broadcast is sent.
                            if (isAppInLockTaskMode() == true)
                                ((LoginActivity) mContext).stopLockTask();

                            // The launch-home broadcast is restricted to this package, and
                            // finishing the host then closes the sign-on screen.
                            Intent intent = new Intent();
                            intent.setAction("in.renroza.kardamom.LAUNCH_HOME");
                            intent.setPackage("in.renroza.kardamom");
                            mContext.sendBroadcast(intent);
                            ((LoginActivity) mContext).finish();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception during lock task setup or the first user query is printed, and the
            // login button is then left without a click listener.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Hides the keyboard through the host activity's focused view; if nothing has focus, nothing
     * is done.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((LoginActivity) mContext).getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(((LoginActivity) mContext).getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * An empty or null list is refused with "User not found". The first entry whose username
     * matches exactly decides the result, isadmin follows its type field compared with "admin"
     * ignoring case, and entries that fail to parse are skipped.
     */
    private boolean userExists(JSONArray users, String username, String password) {
        if (users == null || users.length() == 0) {
            // no user from the server, so nobody can sign on
            error_txt.setText("User not found");
            return false;
        }
        for (int i = 0; i < users.length(); i++) {
            try {
                JSONObject object = users.getJSONObject(i);
                if (object.getString("username").equals(username)) {
                    // Stored hashes are compared ignoring case, so an upper-case hex hash matches
                    // the lowercase output of md5.
                    if (object.getString("password").equalsIgnoreCase(md5(password))) {
                        if(object.getString("type").equalsIgnoreCase("admin"))
                            this.isadmin = true;
                        else
                            this.isadmin = false;

                        return true;
                    } else {
                        error_txt.setText("Please enter the correct password !!");
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        error_txt.setText("User not found");
        return false;
    }

    /**
     * Hashes the default-charset bytes of str into 32 lowercase hex characters, and returns an
     * empty string if MD5 is unavailable.
     */
    public static String md5(String str) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF masking maps byte -128 to 128, giving "80", and the loop pads 5 into "05",
                // so every byte adds two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * On API 23 and above it reads the lock task state; 21 and 22 use the older boolean, and lower
     * levels report false.
     */
    public boolean isAppInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (activityManager.getLockTaskModeState() !=
                    ActivityManager.LOCK_TASK_MODE_NONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return activityManager.isInLockTaskMode();
        }
        return false;
    }
}
