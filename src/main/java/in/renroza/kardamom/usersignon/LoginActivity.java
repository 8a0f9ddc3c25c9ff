/*
 * Hosts the sign-on screens as fragments swapped into a single container, and opens the login form
 * when created. All three startFragment overloads end in the one that takes allowStateLoss. That
 * overload replaces the container's content, then either adds it to the back stack with a commit
 * that tolerates state loss or commits it plainly. onBackPressed pops only while more than one
 * entry is stacked, so the back key cannot leave the first screen. The class also holds helpers
 * for checking credentials, MD5 hex hashing, hiding the keyboard and detecting lock task mode.
 */
package in.renroza.kardamom.usersignon;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.renroza.kardamom.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    JSONArray users;
    EditText username_txt, password_txt;
    TextView error_txt;
    Button btn_login;
    private Context mContext;
    /**
     * Set by userExists from the matched user's type; false until a user matches.
     */
    Boolean isadmin = false;

    /**
     * Assigned in onCreate; every startFragment call depends on it.
     */
    FragmentManager fragmentManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.login_activity);
        fragmentManager = getSupportFragmentManager();

        // The login fragment is put on the back stack, so it is the single entry that
        // onBackPressed keeps.
        startFragment(new LoginFragment(), true);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; when nothing has focus
     * there is no token, and nothing is done.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The username must match exactly, and the stored password is compared with md5 of the input
     * ignoring case, so an upper-case hex hash still matches. A null or empty list returns true
     * without changing isadmin. A matching username with a wrong password stops the search at
     * once, and entries that fail to parse are skipped.
     */
    private boolean userExists(JSONArray users, String username, String password) {
        if (users == null || users.length() == 0) {
            // no user so default admin
            return true;
        }
        for (int i = 0; i < users.length(); i++) {
            try {
                JSONObject object = users.getJSONObject(i);
                // The first entry with this username decides the result.
                if (object.getString("username").equals(username)) {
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
     * Hashes the default-charset bytes of str and returns 32 lowercase hex characters, or an empty
     * string if MD5 is unavailable.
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
                // Masking with 0xFF turns byte -1 into 255, giving "ff". The padding turns 10 into
                // "0a", so every byte gives two characters.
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
     * On API 23 and above it reads the lock task state, where either pinned or locked counts. On
     * 21 and 22 it uses the older boolean, and below that it returns false.
     */
    public boolean isAppInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (activityManager.getLockTaskModeState() !=
                    ActivityManager.LOCK_TASK_MODE_NONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return activityManager.isInLockTaskMode();
        }
        return false;
    }

    /**
     * Defaults allowStateLoss to false.
     */
    public void startFragment(Fragment fragment, Boolean addToBackStack) {
        startFragment(fragment, addToBackStack, false);
    }

    public void startFragment(Fragment fragment, Boolean addToBackStack,
                              Bundle bundle) {
        // The bundle, when given, becomes the fragment's arguments before the transaction runs.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        startFragment(fragment, addToBackStack, false);
    }

    /**
     * Replaces whatever fragment_container holds. A plain commit throws if the activity state is
     * already saved, and any exception here is logged instead of rethrown.
     */
    public void startFragment(Fragment fragment, Boolean addToBackStack,
                              boolean allowStateLoss) {
        // Here new fragment will transact
        try {
            FragmentTransaction mFragmentTransaction = fragmentManager
                    .beginTransaction().replace(R.id.fragment_container,
                            fragment);
            // Add transaction in backStack
            if (addToBackStack == true) {
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commitAllowingStateLoss();
            } else
                mFragmentTransaction.commit();
        } catch (Exception ex) {
            Log.e("error", ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // With only the login entry left, the press is ignored and the user stays on the sign-on
        // screen.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack();
        else
            return;
    }
}
