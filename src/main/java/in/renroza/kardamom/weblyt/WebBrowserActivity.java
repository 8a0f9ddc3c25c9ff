/*
 * Hosts one fragment container and swaps fragments into it. onCreate shows the site grid first,
 * and every startFragment overload ends in the three-argument version, which replaces whatever the
 * container holds. The Bundle overload attaches arguments before the swap, and WebGridLayout uses
 * it to hand a site entry to WebViewFragment.
 */
package in.renroza.kardamom.weblyt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.renroza.kardamom.R;

public class WebBrowserActivity extends AppCompatActivity {
    private Context mContext;
    /**
     * Must be set before any startFragment call, which is why onCreate assigns it before showing
     * the grid.
     */
    FragmentManager fragmentManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.web_browser_main);
        startFragment(new WebGridLayout(), false);

    }

    public void startFragment(Fragment fragment, Boolean addtostack) {
        startFragment(fragment, addtostack, false);
    }

    public void startFragment(Fragment fragment, Boolean addtostack, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        startFragment(fragment, addtostack, false);
    }

    public void startFragment(Fragment fragment, Boolean addtostack, boolean cu) {
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment);
            // The back key pops stacked transactions, which returns from a page to the grid; the
            // first grid is not stacked.
            if (addtostack) {
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }
}
