/*
 * Shows the stored device policy as a read-only screen: one row is read from DevicePolicyDB, each
 * flag in it becomes a success or failed icon, and mode, pinned package, support phone and
 * permission policy are shown as text. All of this happens in onCreateView after the widgets are
 * bound, and nothing is written back. Most JSON keys are named after their widget, but some
 * differ: sideload drives sideloading, usb drives usb_file_transfer, allow_ota drives
 * firmware_upgrade, sim1_lock and sim2_lock drive locksim1 and locksim2, auto_time_required drives
 * auto_time, and phone drives support_contact.
 */
package in.renroza.kardamom.policy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.renroza.kardamom.R;
import in.renroza.kardamom.database.DevicePolicyDB;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePolicy extends Fragment {
    View view = null;
    /**
     * Set from getActivity in onCreateView and used only to open DevicePolicyDB.
     */
    Context context;
    /**
     * Text rows: mdm_mode and pinned_app come straight from the policy row, while support_contact
     * and permission show the two string fields below.
     */
    TextView mdm_mode, permission, support_contact, pinned_app;
    /**
     * Status icons, one per policy flag. Each is set to ic_success or ic_failed only in
     * onCreateView, so an icon keeps its layout default if reading the row fails before its turn.
     */
    ImageView sideloading, debugging, unmute_microphone, incoming_calls, outgoing_calls, adjust_volume, mock_location,
            bluetooth, usb_file_transfer, camera, factory_reset, firmware_upgrade, home_key, settings, outgoing_sms, incoming_sms, install_apps, uninstall_apps, add_user,
            remove_user, flashing, power_off, developer_options, admin_removable, safe_boot, mobile_data, cellbroadcast_config, mobilenetwork_config, locksim1,
            data_roaming, tethering_config, bluetooth_config, mute_master_volume, locksim2, auto_time, screen_capture;
    /**
     * Values shown when phone or permission_policy is absent. Because they are fields, they
     * outlive a single onCreateView call, so a value read on an earlier call stays if a later read
     * throws.
     */
    String supportnumber = "", permission_policy = "grant";
    /**
     * Row that holds the pinned package. It is made visible only in pinned mode with a
     * package_name and hidden in any other mode.
     */
    LinearLayout pinned_app_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.device_policy, container, false);
        context = getActivity();
        // Every id must exist in the device_policy layout. findViewById returns null for a missing
        // id, and the NullPointerException from the first setImageResource or setText on it is not
        // caught by the JSONException handlers below.
        sideloading = view.findViewById(R.id.sideloading);
        debugging = view.findViewById(R.id.debugging);
        usb_file_transfer = view.findViewById(R.id.usb_file_transfer);
        camera = view.findViewById(R.id.camera);
        bluetooth = view.findViewById(R.id.bluetooth);
        factory_reset = view.findViewById(R.id.factory_reset);
        mock_location = view.findViewById(R.id.mock_location);
        locksim1 = view.findViewById(R.id.locksim1);
        locksim2 = view.findViewById(R.id.locksim2);
        firmware_upgrade = view.findViewById(R.id.firmware_upgrade);
        safe_boot = view.findViewById(R.id.safe_boot);
        install_apps = view.findViewById(R.id.install_apps);
        uninstall_apps = view.findViewById(R.id.uninstall_apps);
        add_user = view.findViewById(R.id.add_user);
        remove_user = view.findViewById(R.id.remove_user);
        home_key = view.findViewById(R.id.home_key);
        settings = view.findViewById(R.id.settings);
        incoming_calls = view.findViewById(R.id.incoming_calls);
        outgoing_calls = view.findViewById(R.id.outgoing_calls);
        incoming_sms = view.findViewById(R.id.incoming_sms);
        outgoing_sms = view.findViewById(R.id.outgoing_sms);
        flashing = view.findViewById(R.id.flashing);
        power_off = view.findViewById(R.id.power_off);
        admin_removable = view.findViewById(R.id.admin_removable);
        developer_options = view.findViewById(R.id.developer_options);
        mobile_data = view.findViewById(R.id.mobile_data);
        cellbroadcast_config = view.findViewById(R.id.cellbroadcast_config);
        mobilenetwork_config = view.findViewById(R.id.mobilenetwork_config);
        data_roaming = view.findViewById(R.id.data_roaming);
        tethering_config = view.findViewById(R.id.tethering_config);
        bluetooth_config = view.findViewById(R.id.bluetooth_config);
        mute_master_volume = view.findViewById(R.id.mute_master_volume);
        adjust_volume = view.findViewById(R.id.adjust_volume);
        unmute_microphone = view.findViewById(R.id.unmute_microphone);
        auto_time = view.findViewById(R.id.auto_time);
        screen_capture = view.findViewById(R.id.screen_capture);
        mdm_mode = view.findViewById(R.id.mdm_mode);
        pinned_app = view.findViewById(R.id.pinned_app);
        pinned_app_layout = view.findViewById(R.id.pinned_app_layout);
        permission = view.findViewById(R.id.permission_policy);
        support_contact = view.findViewById(R.id.support_contact);

        try {
            // Only the first row of the policy table is used. An empty result makes
            // getJSONObject(0) throw JSONException, which jumps to the outer catch and leaves
            // every icon and text at its layout default.
            JSONObject jsonObject = new DevicePolicyDB(context).select().getJSONObject(0);
            // When mdm_mode is absent, neither the mode text nor the pinned row's visibility is
            // touched.
            if (jsonObject.has("mdm_mode")) {
                mdm_mode.setText(jsonObject.getString("mdm_mode"));
                // For example, Pinned with a package_name shows the row and the package. pinned
                // without package_name leaves the row's visibility as the layout set it, and any
                // other mode hides the row.
                if (jsonObject.getString("mdm_mode").equalsIgnoreCase("pinned")) {
                    if (jsonObject.has("package_name")) {
                        pinned_app_layout.setVisibility(View.VISIBLE);
                        pinned_app.setText(jsonObject.getString("package_name"));
                    }
                } else {
                    pinned_app_layout.setVisibility(View.GONE);
                }
            }

            // Every flag below, except bluetooth, follows the same rule: ic_success only when the
            // key is present and its value, read as a string, equals true ignoring case. A missing
            // key or any other value, such as false, yes or 1, shows ic_failed. Android's
            // getString coerces a JSON boolean to its text, so both true and "TRUE" count.
            if (jsonObject.has("sideload") && jsonObject.getString("sideload").equalsIgnoreCase("true")) {
                sideloading.setImageResource(R.drawable.ic_success);
            } else {
                sideloading.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_factory_reset") && jsonObject.getString("allow_factory_reset").equalsIgnoreCase("true")) {
                factory_reset.setImageResource(R.drawable.ic_success);
            } else {
                factory_reset.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_install_apps") && jsonObject.getString("allow_install_apps").equalsIgnoreCase("true")) {
                install_apps.setImageResource(R.drawable.ic_success);
            } else {
                install_apps.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_uninstall_apps") && jsonObject.getString("allow_uninstall_apps").equalsIgnoreCase("true")) {
                uninstall_apps.setImageResource(R.drawable.ic_success);
            } else {
                uninstall_apps.setImageResource(R.drawable.ic_failed);
            }

            // flashing and debugging carry no allow_ prefix, but the rule is the same: the icon
            // shows the stored value, not a reading of the device.
            if (jsonObject.has("flashing") && jsonObject.getString("flashing").equalsIgnoreCase("true")) {
                flashing.setImageResource(R.drawable.ic_success);
            } else {
                flashing.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("debugging") && jsonObject.getString("debugging").equalsIgnoreCase("true")) {
                debugging.setImageResource(R.drawable.ic_success);
            } else {
                debugging.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("usb") && jsonObject.getString("usb").equalsIgnoreCase("true")) {
                usb_file_transfer.setImageResource(R.drawable.ic_success);
            } else {
                usb_file_transfer.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("camera") && jsonObject.getString("camera").equalsIgnoreCase("true")) {
                camera.setImageResource(R.drawable.ic_success);
            } else {
                camera.setImageResource(R.drawable.ic_failed);
            }

            // Bluetooth is the only flag with the opposite default. It shows ic_success when the
            // key is missing or holds anything other than false ignoring case, for example no or
            // an empty string, and ic_failed only for false in any case.
            if (jsonObject.has("allow_bluetooth")) {
                if (jsonObject.getString("allow_bluetooth").equalsIgnoreCase("false")) {
                    bluetooth.setImageResource(R.drawable.ic_failed);
                } else
                    bluetooth.setImageResource(R.drawable.ic_success);
            } else
                bluetooth.setImageResource(R.drawable.ic_success);

            if (jsonObject.has("allow_add_user") && jsonObject.getString("allow_add_user").equalsIgnoreCase("true")) {
                add_user.setImageResource(R.drawable.ic_success);
            } else {
                add_user.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_remove_user") && jsonObject.getString("allow_remove_user").equalsIgnoreCase("true")) {
                remove_user.setImageResource(R.drawable.ic_success);
            } else {
                remove_user.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("mock_location") && jsonObject.getString("mock_location").equalsIgnoreCase("true")) {
                mock_location.setImageResource(R.drawable.ic_success);
            } else {
                mock_location.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_ota") && jsonObject.getString("allow_ota").equalsIgnoreCase("true")) {
                firmware_upgrade.setImageResource(R.drawable.ic_success);
            } else {
                firmware_upgrade.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_safe_boot") && jsonObject.getString("allow_safe_boot").equalsIgnoreCase("true")) {
                safe_boot.setImageResource(R.drawable.ic_success);
            } else {
                safe_boot.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_home_key") && jsonObject.getString("allow_home_key").equalsIgnoreCase("true")) {
                home_key.setImageResource(R.drawable.ic_success);
            } else {
                home_key.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_power_off") && jsonObject.getString("allow_power_off").equalsIgnoreCase("true")) {
                power_off.setImageResource(R.drawable.ic_success);
            } else {
                power_off.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_incoming_calls") && jsonObject.getString("allow_incoming_calls").equalsIgnoreCase("true")) {
                incoming_calls.setImageResource(R.drawable.ic_success);
            } else {
                incoming_calls.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_outgoing_calls") && jsonObject.getString("allow_outgoing_calls").equalsIgnoreCase("true")) {
                outgoing_calls.setImageResource(R.drawable.ic_success);
            } else {
                outgoing_calls.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_incoming_sms") && jsonObject.getString("allow_incoming_sms").equalsIgnoreCase("true")) {
                incoming_sms.setImageResource(R.drawable.ic_success);
            } else {
                incoming_sms.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_outgoing_sms") && jsonObject.getString("allow_outgoing_sms").equalsIgnoreCase("true")) {
                outgoing_sms.setImageResource(R.drawable.ic_success);
            } else {
                outgoing_sms.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_mobile_data") && jsonObject.getString("allow_mobile_data").equalsIgnoreCase("true")) {
                mobile_data.setImageResource(R.drawable.ic_success);
            } else {
                mobile_data.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_admin_removable") && jsonObject.getString("allow_admin_removable").equalsIgnoreCase("true")) {
                admin_removable.setImageResource(R.drawable.ic_success);
            } else {
                admin_removable.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_developer_options") && jsonObject.getString("allow_developer_options").equalsIgnoreCase("true")) {
                developer_options.setImageResource(R.drawable.ic_success);
            } else {
                developer_options.setImageResource(R.drawable.ic_failed);
            }

            // The icon reflects the flag's literal value, so for a lock key ic_success means the
            // lock value is true, not that something is permitted.
            if (jsonObject.has("sim1_lock") && jsonObject.getString("sim1_lock").equalsIgnoreCase("true")) {
                locksim1.setImageResource(R.drawable.ic_success);
            } else {
                locksim1.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("sim2_lock") && jsonObject.getString("sim2_lock").equalsIgnoreCase("true")) {
                locksim2.setImageResource(R.drawable.ic_success);
            } else {
                locksim2.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_settings") && jsonObject.getString("allow_settings").equalsIgnoreCase("true")) {
                settings.setImageResource(R.drawable.ic_success);
            } else {
                settings.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_cellbroadcast_config") && jsonObject.getString("allow_cellbroadcast_config").equalsIgnoreCase("true")) {
                cellbroadcast_config.setImageResource(R.drawable.ic_success);
            } else {
                cellbroadcast_config.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_mobilenetwork_config") && jsonObject.getString("allow_mobilenetwork_config").equalsIgnoreCase("true")) {
                mobilenetwork_config.setImageResource(R.drawable.ic_success);
            } else {
                mobilenetwork_config.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_data_roaming") && jsonObject.getString("allow_data_roaming").equalsIgnoreCase("true")) {
                data_roaming.setImageResource(R.drawable.ic_success);
            } else {
                data_roaming.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_tethering_config") && jsonObject.getString("allow_tethering_config").equalsIgnoreCase("true")) {
                tethering_config.setImageResource(R.drawable.ic_success);
            } else {
                tethering_config.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_bluetooth_config") && jsonObject.getString("allow_bluetooth_config").equalsIgnoreCase("true")) {
                bluetooth_config.setImageResource(R.drawable.ic_success);
            } else {
                bluetooth_config.setImageResource(R.drawable.ic_failed);
            }

            // This is also not an allow flag: ic_success here means mute_master_volume is stored
            // as true.
            if (jsonObject.has("mute_master_volume") && jsonObject.getString("mute_master_volume").equalsIgnoreCase("true")) {
                mute_master_volume.setImageResource(R.drawable.ic_success);
            } else {
                mute_master_volume.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_adjust_volume") && jsonObject.getString("allow_adjust_volume").equalsIgnoreCase("true")) {
                adjust_volume.setImageResource(R.drawable.ic_success);
            } else {
                adjust_volume.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_unmute_microphone") && jsonObject.getString("allow_unmute_microphone").equalsIgnoreCase("true")) {
                unmute_microphone.setImageResource(R.drawable.ic_success);
            } else {
                unmute_microphone.setImageResource(R.drawable.ic_failed);
            }

            // The key is auto_time_required, so ic_success means the stored requirement is true.
            if (jsonObject.has("auto_time_required") && jsonObject.getString("auto_time_required").equalsIgnoreCase("true")) {
                auto_time.setImageResource(R.drawable.ic_success);
            } else {
                auto_time.setImageResource(R.drawable.ic_failed);
            }

            if (jsonObject.has("allow_screen_capture") && jsonObject.getString("allow_screen_capture").equalsIgnoreCase("true")) {
                screen_capture.setImageResource(R.drawable.ic_success);
            } else {
                screen_capture.setImageResource(R.drawable.ic_failed);
            }

            try {
                // A missing phone throws only inside this inner try, so the fields after it are
                // still filled. support_contact then shows the current supportnumber, which is
                // empty unless an earlier call read one.
                supportnumber = jsonObject.getString("phone");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            support_contact.setText(supportnumber);

            try {
                // This follows the same pattern: a missing permission_policy leaves grant, or a
                // value read on an earlier call.
                permission_policy = jsonObject.getString("permission_policy");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            permission.setText(permission_policy);

        } catch (JSONException e) {
            // This is reached when the policy table is empty; whatever was set before the throw
            // stays on screen.
            e.printStackTrace();
        }
        // The view is returned whether or not the policy read succeeded.
        return view;
    }
}
