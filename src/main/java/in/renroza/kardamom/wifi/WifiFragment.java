/*
 * Lists the Wi-Fi networks from the latest scan and connects to the one the user taps, within the
 * Wi-Fi policy. onCreateView shows any results already held by WifiManager, then hands a receiver
 * to WifiHelper.getAvailableWifi so that each broadcast refills the list. A tap goes through
 * connect(ssid), which refuses a network DeviceHelper.isWifiAllowed rejects. For an allowed
 * network it uses a whitelisted row's stored password silently, or asks the user for one in a
 * dialog. Both paths end in connect(ssid, password), which toasts whether WifiHelper accepted the
 * request. The receiver is unregistered when the view is destroyed.
 */
package in.renroza.kardamom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.WifiPolicyDB;
import in.renroza.kardamom.helpers.DeviceHelper;
import in.renroza.kardamom.helpers.WifiHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The Wi-Fi screen that SettingsFragment opens: it lists the networks WifiHelper's scan finds and
 * connects to the one tapped, as the Wi-Fi policy allows. A blacklisted network is refused; when
 * the policy whitelists networks, only those are allowed, with the policy's password if it has
 * one. Otherwise the user gives the password.
 */
public class WifiFragment extends Fragment {

    View view = null;
    /**
     * Set from getActivity in onCreateView, so it is null until the view exists; every other
     * method runs only after that.
     */
    Context context;
    ListView wifiListView;
    ArrayAdapter<String> adapter;
    /**
     * The adapter's backing list, shared by reference: showNetworks edits it in place, and click
     * positions index straight into it.
     */
    final List<String> networks = new ArrayList<>();
    BroadcastReceiver scanReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wifi_fragment, container, false);
        context = getActivity();

        wifiListView = view.findViewById(R.id.wifi_list_view);
        wifiListView.setEmptyView(view.findViewById(R.id.wifi_empty));
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, networks);
        wifiListView.setAdapter(adapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions line up with networks because the adapter reads that same list.
                connect(networks.get(position));
            }
        });

        // Fills the list at once from results WifiManager already holds, before any new scan
        // reports back.
        showNetworks();
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                showNetworks();
            }
        };
        WifiHelper.getAvailableWifi(context, scanReceiver);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered with this context; the catch logs it so teardown still completes.
            context.getApplicationContext().unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the SSIDs of the last scan, each once.
     */
    void showNetworks() {
        // Rebuilt from scratch on every call; for example, results "Office", "Office" and an empty
        // SSID give the single entry "Office".
        networks.clear();
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            for (ScanResult result : wifiManager.getScanResults()) {
                if (result.SSID != null && !result.SSID.equals("") && !networks.contains(result.SSID)) {
                    networks.add(result.SSID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the scan read failed, so the list then shows empty rather than stale
        // entries.
        adapter.notifyDataSetChanged();
    }

    void connect(final String ssid) {
        if (!DeviceHelper.isWifiAllowed(context, ssid)) {
            Toast.makeText(context, getString(R.string.wifi_not_allowed, ssid), Toast.LENGTH_LONG).show();
            return;
        }

        // A network can be both allowed and whitelisted; only the first matching row's password is
        // used.
        JSONArray allowed = new WifiPolicyDB(context).select("type = ? and name = ?", new String[]{"whitelisted", ssid}, null, null, null);
        String password = allowed.length() > 0 ? allowed.optJSONObject(0).optString("password") : "";
        // An empty password, or the text "null" in any case, counts as none and leads to the
        // dialog.
        if (!password.equals("") && !password.equalsIgnoreCase("null")) {
            connect(ssid, password);
            return;
        }
        final EditText key = new EditText(context);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel closes the dialog without connecting.
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.wifi_password_title, ssid))
                .setView(key)
                .setPositiveButton(R.string.wifi_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(ssid, key.getText().toString());
                    }
                })
                .setNegativeButton(R.string.wifi_cancel, null)
                .show();
    }

    void connect(String ssid, String password) {
        // Stays false when the helper throws, so an exception shows the same failure toast as a
        // refused request.
        boolean requested = false;
        try {
            requested = WifiHelper.connectToWifi(context, ssid, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "Connecting" only means WifiHelper accepted the request, not that the link is up.
        Toast.makeText(context, getString(requested ? R.string.wifi_connecting : R.string.wifi_connect_failed, ssid), Toast.LENGTH_SHORT).show();
    }
}
