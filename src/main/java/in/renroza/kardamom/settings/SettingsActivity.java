/*
 * Hosts settings screens in R.id.fragment_container and opens SettingsFragment first, with
 * "activity" set to "settings". Every startFragment overload ends in the boolean-flag version,
 * which replaces the container's fragment and can push the change onto the back stack. Back pops
 * that stack when it has entries. With an empty stack, it broadcasts LAUNCH_HOME to this app's
 * package and finishes.
 */
package in.renroza.kardamom.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.renroza.kardamom.R;

public class SettingsActivity extends AppCompatActivity {

    FragmentManager fragmentManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);

        fragmentManager = getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putString("activity", "settings");

        startFragment(new SettingsFragment(), false, args);
    }

    /**
     * Opens a fragment without changing its arguments.
     */
    public void startFragment(Fragment fragment, Boolean addToStack) {
        startFragment(fragment, addToStack, false);
    }

    /**
     * Attaches args only when they are non-null, so a null leaves any arguments the fragment
     * already has.
     */
    public void startFragment(Fragment fragment, Boolean addToStack,Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        startFragment(fragment, addToStack, false);
    }
    public void startFragment(Fragment fragment, Boolean addToStack, boolean useIdUnspecified) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment);
            // Stacked changes use commitAllowingStateLoss. A plain commit after the state is saved
            // throws IllegalStateException, which the catch logs.
            if (addToStack) {
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one stacked screen, for example WifiFragment or NotificationFragment, and only
        // leaves once the stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }else{
            Intent undoIntent = new Intent();
            undoIntent.setAction("in.renroza.kardamom.LAUNCH_HOME");
            undoIntent.setPackage("in.renroza.kardamom");
            sendBroadcast(undoIntent);
            finish();

        }
    }

}
