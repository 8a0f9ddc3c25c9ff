/*
 * Shows two lists of Wi-Fi policies read from WifiPolicyDB, one for rows whose type column is
 * "whitelisted" and one for "blacklisted". Both use PolicyAdapter with an empty type, so each row
 * shows only its name, with version and status hidden.
 */
package in.renroza.kardamom.policy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.WifiPolicyDB;

import org.json.JSONArray;

public class WifiPolicy extends Fragment {


    View view=null;
    Context context;

    ListView whitelisted_list_view;
    ListView blacklisted_list_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view=inflater.inflate(R.layout.wifi_policy,container,false);
        context=getActivity();

        whitelisted_list_view=view.findViewById(R.id.wifi_whitelisted_list_view);
        blacklisted_list_view=view.findViewById(R.id.wifi_blacklisted_list_view);




        // Each list gets its own WifiPolicyDB query with type bound as a parameter; both lists are
        // filled once when the view is created and are not refreshed afterwards.
        JSONArray whitelisted_data=new WifiPolicyDB(context).select("type = ?",new String[]{"whitelisted"},null,null,null);


        PolicyAdapter whitelisted_adapter=new PolicyAdapter(context,whitelisted_data,"");

        whitelisted_list_view.setAdapter(whitelisted_adapter);


        JSONArray blacklisted_data=new WifiPolicyDB(context).select("type = ?",new String[]{"blacklisted"},null,null,null);


        PolicyAdapter blacklisted_adapter=new PolicyAdapter(context,blacklisted_data,"");

        blacklisted_list_view.setAdapter(blacklisted_adapter);



        return view;
    }
}
