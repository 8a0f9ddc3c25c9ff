/*
 * Builds a screen of three app lists, each filled from AppPolicyDB rows whose type is required,
 * blacklisted or limited, and shown through PolicyAdapter. After each adapter is set,
 * setListViewHeightBasedOnChildren sizes that list to the summed height of its rows, so the
 * adapter must be in place before the resize. Only the required list reacts to taps: an installed
 * app is unhidden if needed and opened, and an app that is not installed and has an empty url gets
 * a store page.
 */
package in.renroza.kardamom.policy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.AppPolicyDB;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.listeners.PackageInstalledListener;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPolicy extends Fragment {

    ListView required_listview, blacklisted_listview, limited_listview;
    Context context;
    View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.app_policy, container, false);

        // The activity is used as the context for every database query, the adapters and the tap
        // handler.
        context = getActivity();
        required_listview = view.findViewById(R.id.required_list_view);
        blacklisted_listview = view.findViewById(R.id.blacklisted_list_view);
        limited_listview = view.findViewById(R.id.limited_list_view);

        // Each list runs its own query with the type as a bound argument. requiredapps is also
        // read by the tap handler below, which indexes it by row position, so the rows line up
        // only while the adapter shows them in array order.
        JSONArray requiredapps = new AppPolicyDB(context).select("type = ?", new String[]{"required"}, null, null, null);
        required_listview.setAdapter(new PolicyAdapter(context, requiredapps, "required"));
        // Called only after setAdapter, because the height is computed from the adapter's rows;
        // with no adapter the method returns and changes nothing.
        setListViewHeightBasedOnChildren(required_listview);

        JSONArray blacklistedapps = new AppPolicyDB(context).select("type = ?", new String[]{"blacklisted"}, null, null, null);
        blacklisted_listview.setAdapter(new PolicyAdapter(context, blacklistedapps, "blacklisted"));
        setListViewHeightBasedOnChildren(blacklisted_listview);

        JSONArray limitedapps = new AppPolicyDB(context).select("type = ?", new String[]{"limited"}, null, null, null);
        limited_listview.setAdapter(new PolicyAdapter(context, limitedapps, "limited"));
        setListViewHeightBasedOnChildren(limited_listview);

        required_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    AdminHelper adminHelper = AdminHelper.getInstance(context);
                    // A missing row or a missing package_name or url key throws JSONException,
                    // which is logged below, and the tap then does nothing more.
                    String packageName = requiredapps.getJSONObject(position).getString("package_name");
                    if (DeviceHelper.CheckAppExists(context, packageName, requiredapps.getJSONObject(position))) {
                        // A hidden app is unhidden before openApp is called, so the launch is not
                        // made against a hidden package.
                        if (adminHelper.isApplicationHidden(packageName)) {
                            adminHelper.unhideapp(packageName);
                        }
                        PackageInstalledListener.openApp(context, packageName);
                    } else if (requiredapps.getJSONObject(position).getString("url").equalsIgnoreCase("")) {
                        try {
                            // The market: scheme is tried first; if no activity handles it, the
                            // catch falls back to the https store page, and a failure of that
                            // second start reaches the generic catch.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Gives the list a fixed height that fits all its rows, so the list itself has nothing left to
     * scroll. Each row view is handed back to getView as the recycled view for the next position
     * and measured with the list's width spec.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Layout params are set only on the first row view; each row is then measured with an
            // unspecified height and its measured height is added to the total.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // With n rows there are n - 1 dividers. For example, 3 rows of 40 px with a 2 px divider
        // give 120 + 4 = 124. With 0 rows there is no divider.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // requestLayout makes the new height take effect in the next layout pass.
        listView.requestLayout();
    }
}
