/*
 * Builds the settings screen: a grid of toggles and shortcuts plus a brightness slider. The
 * "activity" argument picks the host. With "settings", the notification-history button is shown
 * and the Wifi and back actions go to SettingsActivity. Any other value hides that button and
 * sends those actions to LoginActivity. Grid items come from a LinkedHashMap, and its insertion
 * order fills mKeys, which the click handler uses to turn a grid position into a label. Each
 * creation of the view also starts OfflineSyncHelper.OfflineDataSync.
 */
package in.renroza.kardamom.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.helpers.AdminHelper;
import in.renroza.kardamom.helpers.OfflineSyncHelper;
import in.renroza.kardamom.helpers.PermissionHelper;
import in.renroza.kardamom.usersignon.LoginActivity;
import in.renroza.kardamom.wifi.WifiFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SettingsFragment extends Fragment {
    /**
     * Grid labels in map insertion order. mKeys[i] is the label the click handler uses for
     * position i.
     */
    String[] mKeys;
    private Context context;
    View view;
    /**
     * Torch state is tracked only in this fragment instance. It starts as off whatever the
     * device's flashlight state is, and each tap flips it.
     */
    Boolean torch_enable = false;
    GridView gridView;
    SeekBar seekBar;
    int brightness;
    ImageView notification, goBack;
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        view = inflater.inflate(R.layout.settings_view_layout, container, false);

        // The host must pass an "activity" string. The visibility check and the Wifi and back
        // handlers all call equalsIgnoreCase on it.
        bundle =  getArguments();

        // Start offline data sync
        OfflineSyncHelper.OfflineDataSync(context);

        gridView = view.findViewById(R.id.settingsmain_gridview);
        seekBar = view.findViewById(R.id.settings_brightness);
        notification = view.findViewById(R.id.settingsmain_notification);
        goBack = view.findViewById(R.id.settingsmain_back);

        if (bundle.getString("activity").equalsIgnoreCase("settings")){
            notification.setVisibility(View.VISIBLE);
        }else{
            notification.setVisibility(View.GONE);
        }

        final List<String> keys = new ArrayList<>();
        keys.add("Wifi");
        keys.add("Mobile Data");
        keys.add("Bluetooth");
        keys.add("Display");
        keys.add("Torch");

        // Insertion order sets the grid order: Wifi, Mobile Data, Bluetooth and then Torch.
        LinkedHashMap<String, String> settingsmap = new LinkedHashMap<>();
        settingsmap.put("Wifi", "ic_wifi");
        settingsmap.put("Mobile Data", "ic_mobile_data");
        settingsmap.put("Bluetooth", "ic_bluetooth");

        // Torch is added only on API 23 or higher, so older devices get a three-item grid and no
        // Torch position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsmap.put("Torch", "ic_torch");
        }
        final SettingsGridAdapter settingsGridAdapter = new SettingsGridAdapter(context, settingsmap);
        gridView.setAdapter(settingsGridAdapter);
        // this section is to list the keys from the Linked Hashmap
        mKeys = settingsmap.keySet().toArray(new String[settingsmap.size()]);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String item = mKeys[i];
                String itemValue = adapterView.getItemAtPosition(i).toString();

                if (item.equalsIgnoreCase("Wifi")) {
                    // The Wifi screen receives the same "activity" value, and the matching host
                    // activity opens it on its back stack.
                    if (bundle.getString("activity").equalsIgnoreCase("settings")){
                        Bundle args = new Bundle();
                        args.putString("activity", "settings");
                        ((SettingsActivity)context).startFragment(new WifiFragment(),true,args);
                    }else{
                        Bundle args = new Bundle();
                        args.putString("activity", "login");
                        ((LoginActivity)context).startFragment(new WifiFragment(),true,args);
                    }

                } else if (item.equalsIgnoreCase("Mobile Data")) {
                    // The toggle runs only when at least one active subscription exists. A null or
                    // empty list shows a toast instead.
                    SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                    if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() > 0) {
                        // If reading the status fails, mobileData stays false, so the next call
                        // asks for mobile data to be enabled.
                        Boolean mobileData =false;
                        try {
                            mobileData = AdminHelper.getInstance(context).getMobileDataStatus();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            AdminHelper.getInstance(context).allowMobileData(!mobileData);
                            // The same map is passed back to the grid adapter after the toggle.
                            settingsGridAdapter.setData(settingsmap);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, "No Sim present!!", Toast.LENGTH_SHORT).show();
                    }
                } else if (item.equalsIgnoreCase("Torch")) {
                    torch_enable = !torch_enable;
                    try {
                        AdminHelper.getInstance(context).flashlightEnable(torch_enable);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } else if (item.equalsIgnoreCase("Bluetooth")) {
                    // Bluetooth is not toggled here. The tap opens the system Bluetooth settings
                    // screen.
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
            }
        });
        // The bar shows the current brightness, halved as the writes below double it.
        brightness = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0);
        // SCREEN_BRIGHTNESS runs from 0 to 255. A stored value of 255 gives progress 127, and
        // dragging to 127 writes 254. The listener is attached after setProgress, so this initial
        // value is not written back.
        seekBar.setProgress(brightness / 2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Without write permission, on API 23 or higher where Settings.System.canWrite is
                // false, every progress change opens the system write-settings screen for this
                // package instead of writing.
                if (PermissionHelper.CheckWritePermission(context)) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress * 2);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK lets the system screen start from the context the fragment
                        // holds.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The button is visible only when "activity" is "settings", so the host here is
        // SettingsActivity. NotificationFragment is pushed onto its back stack.
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingsActivity)getActivity()).startFragment(new NotificationFragment(), true);

            }
        });

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is passed to whichever activity hosts the fragment, chosen by the same
                // "activity" argument that picked the Wifi route.
                if (bundle.getString("activity").equalsIgnoreCase("settings")){
                    ((SettingsActivity)getActivity()).onBackPressed();
                }else{
                    ((LoginActivity)getActivity()).onBackPressed();
                }
            }
        });

        return view;
    }
}
