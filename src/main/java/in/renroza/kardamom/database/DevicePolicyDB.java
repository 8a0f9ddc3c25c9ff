package in.renroza.kardamom.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import in.renroza.kardamom.main.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single row with the current device policy.
 */
public class DevicePolicyDB extends BaseDB {
    public DevicePolicyDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        // Policy is never uploaded from this table.
        return null;
    }

    @Override
    public String getTableName() {
        return "device_policy";
    }

    public boolean updateDevicePolicy(JSONObject obj) throws Exception {
        // Only the newest policy stays: the table is cleared just before the insert, so a policy
        // missing a required key throws first and the stored one is kept.
        ContentValues cv = new ContentValues();
        // These keys are required; a missing one throws JSONException.
        cv.put("sideload", obj.getString("sideload"));
        cv.put("debugging", obj.getString("debugging"));
        cv.put("usb", obj.getString("usb"));
        cv.put("camera", obj.getString("camera"));
        cv.put("flashing", obj.getString("flashing"));
        cv.put("mock_location", obj.getString("mock_location"));
        cv.put("sim1_lock", obj.getString("sim1_lock"));
        cv.put("sim2_lock", obj.getString("sim2_lock"));
        // Phone and email default to an empty string when absent.
        if (obj.has("phone"))
            cv.put("phone", obj.getString("phone"));
        else
            cv.put("phone", "");
        if (obj.has("email"))
            cv.put("email", obj.getString("email"));
        else
            cv.put("email", "");

        cv.put("mdm_mode", obj.getString("mdm_mode"));
        // These optional columns are left unset when absent, not defaulted.
        if (obj.has("apk_url"))
            cv.put("apk_url", obj.getString("apk_url"));
        if (obj.has("package_name"))
            cv.put("package_name", obj.getString("package_name"));
        if (obj.has("pinned_app_version"))
            cv.put("pinned_app_version", obj.getString("pinned_app_version"));


        @SuppressLint("SimpleDateFormat") final DateFormat df = new SimpleDateFormat(MainActivity.DATE_FORMAT);
        final Date now = new Date();
        // The server timestamp is preferred; otherwise the local time is used in
        // MainActivity.DATE_FORMAT.
        if (obj.has("updated_at"))
            cv.put("updated_at", obj.getString("updated_at"));
        else
            cv.put("updated_at", df.format(now));

        cv.put("allow_factory_reset", obj.getString("allow_factory_reset"));
        cv.put("allow_add_user", obj.getString("allow_add_user"));
        cv.put("allow_remove_user", obj.getString("allow_remove_user"));
        cv.put("allow_install_apps", obj.getString("allow_install_apps"));
        cv.put("allow_uninstall_apps", obj.getString("allow_uninstall_apps"));
        cv.put("allow_safe_boot", obj.getString("allow_safe_boot"));
        cv.put("allow_home_key", obj.getString("allow_home_key"));
        cv.put("allow_power_off", obj.getString("allow_power_off"));
        cv.put("allow_incoming_calls", obj.getString("allow_incoming_calls"));
        cv.put("allow_outgoing_calls", obj.getString("allow_outgoing_calls"));
        cv.put("allow_incoming_sms", obj.getString("allow_incoming_sms"));
        cv.put("allow_outgoing_sms", obj.getString("allow_outgoing_sms"));
        cv.put("allow_mobile_data", obj.getString("allow_mobile_data"));
        // Always stored as "true", whatever the server sends.
        cv.put("allow_admin_removable", "true");
        cv.put("allow_developer_options", obj.getString("allow_developer_options"));
        cv.put("allow_ota", obj.getString("allow_ota"));
        cv.put("allow_settings", obj.getString("allow_settings"));
        cv.put("enable_mobile_data", obj.getString("enable_mobile_data"));

        if (obj.has("password_policy"))
            cv.put("password_policy", obj.getString("password_policy"));
        if (obj.has("system_update"))
            cv.put("system_update", obj.getString("system_update"));
        if (obj.has("maintenance_window_start"))
            cv.put("maintenance_window_start", obj.getString("maintenance_window_start"));
        if (obj.has("maintenance_window_end"))
            cv.put("maintenance_window_end", obj.getString("maintenance_window_end"));
        if (obj.has("verify_apps"))
            cv.put("verify_apps", obj.getString("verify_apps"));

        // When the server omits a key, the defaults below are written: mostly "true", mute, auto
        // time and ksp are "false", and permission_policy is "grant".
        if (obj.has("allow_bluetooth"))
            cv.put("allow_bluetooth", obj.getString("allow_bluetooth"));
        else
            cv.put("allow_bluetooth", "true");

        if (obj.has("permission_policy"))
            cv.put("permission_policy", obj.getString("permission_policy"));
        else
            cv.put("permission_policy", "grant");

        if (obj.has("allow_cellbroadcast_config"))
            cv.put("allow_cellbroadcast_config", obj.getString("allow_cellbroadcast_config"));
        else
            cv.put("allow_cellbroadcast_config", "true");

        if (obj.has("allow_mobilenetwork_config"))
            cv.put("allow_mobilenetwork_config", obj.getString("allow_mobilenetwork_config"));
        else
            cv.put("allow_mobilenetwork_config", "true");

        if (obj.has("allow_data_roaming"))
            cv.put("allow_data_roaming", obj.getString("allow_data_roaming"));
        else
            cv.put("allow_data_roaming", "true");

        if (obj.has("allow_tethering_config"))
            cv.put("allow_tethering_config", obj.getString("allow_tethering_config"));
        else
            cv.put("allow_tethering_config", "true");

        if (obj.has("allow_bluetooth_config"))
            cv.put("allow_bluetooth_config", obj.getString("allow_bluetooth_config"));
        else
            cv.put("allow_bluetooth_config", "true");

        if (obj.has("mute_master_volume"))
            cv.put("mute_master_volume", obj.getString("mute_master_volume"));
        else
            cv.put("mute_master_volume", "false");

        if (obj.has("allow_adjust_volume"))
            cv.put("allow_adjust_volume", obj.getString("allow_adjust_volume"));
        else
            cv.put("allow_adjust_volume", "true");
        
        if( obj.has("allow_unmute_microphone"))
            cv.put("allow_unmute_microphone", obj.getString("allow_unmute_microphone"));
        else
            cv.put("allow_unmute_microphone", "true");
        
        if (obj.has("auto_time_required"))
            cv.put("auto_time_required", obj.getString("auto_time_required"));
        else
            cv.put("auto_time_required", "false");

        if (obj.has("allow_screen_capture"))
            cv.put("allow_screen_capture", obj.getString("allow_screen_capture"));
        else
            cv.put("allow_screen_capture", "true");

        if( obj.has("ksp_enabled"))
            cv.put("ksp_enabled", obj.getString("ksp_enabled"));
        else
            cv.put("ksp_enabled", "false");



        this.deleteAll();
        CreateRecord(cv);
        return true;
    }
}
