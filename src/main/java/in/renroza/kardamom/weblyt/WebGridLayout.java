/*
 * Shows the stored site list as a grid and opens the tapped site. The rows come from
 * UrlPolicyDB.select each time the view is created. The same array backs both the adapter and the
 * click handler, so a position indexes the same row in each. A tap copies the row into a Bundle
 * and asks the hosting WebBrowserActivity to push a WebViewFragment onto the back stack.
 */
package in.renroza.kardamom.weblyt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.UrlPolicyDB;

import org.json.JSONArray;
import org.json.JSONException;

public class WebGridLayout extends Fragment {
    Context mContext;
    View view;
    GridView gridview;
    JSONArray urldata;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext=getActivity();
        view=inflater.inflate(R.layout.web_browser_grid_layout,container,false);
        gridview = view.findViewById(R.id.web_browser_main_gridview);
        UrlPolicyDB db = new UrlPolicyDB(mContext);
        urldata=db.select();
        gridview.setAdapter(new WebBrowserGridAdapter(mContext,urldata));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle bundle = new Bundle();
                try {
                    bundle.putInt("id", urldata.getJSONObject(position).getInt("id"));
                    bundle.putString("name", urldata.getJSONObject(position).getString("name"));
                    // Rows lacking allow_subdomain or protocol get "false" and "https", so
                    // WebViewFragment always receives both keys. For example, a row with only id
                    // and name opens over https with subdomains blocked.
                    if(urldata.getJSONObject(position).has("allow_subdomain"))
                        bundle.putString("allow_subdomain", urldata.getJSONObject(position).getString("allow_subdomain"));
                    else
                        bundle.putString("allow_subdomain", "false");
                    if(urldata.getJSONObject(position).has("protocol"))
                        bundle.putString("protocol", urldata.getJSONObject(position).getString("protocol"));
                    else
                        bundle.putString("protocol", "https");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((WebBrowserActivity)getActivity()).startFragment(new WebViewFragment(),true,bundle);
            }
        });
        return view;
    }

}
