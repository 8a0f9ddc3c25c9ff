/*
 * Hands the stored device password and registered IMEI back to the app that started this activity
 * for a result, but only when its package matches package_name in the first policy row; that case
 * returns result code 200. A different caller gets 404 and an "Unauthenticated Request" error
 * extra. getCallingPackage is null unless the caller used startActivityForResult, so such a caller
 * never matches. If the policy row cannot be read, no result is set and the caller receives the
 * default RESULT_CANCELED.
 */
package in.renroza.kardamom.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.renroza.kardamom.database.DeviceDB;
import in.renroza.kardamom.database.DevicePolicyDB;

import org.json.JSONArray;
import org.json.JSONException;

public class PasswordActivity extends AppCompatActivity {
    String packagename = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyDB devicePolicyDB = new DevicePolicyDB(this);
        packagename = this.getCallingPackage();
        try {
            if (devicePolicyDB.select().getJSONObject(0).has("package_name") && devicePolicyDB.select().getJSONObject(0).getString("package_name").equalsIgnoreCase(packagename)) {
                JSONArray deviceRows = new DeviceDB(this).select();
                String passwordcode = "";
                String imei = "";
                try {
                    // get().toString() also accepts a password stored as a number rather than a
                    // string.
                    passwordcode = deviceRows.getJSONObject(0).get("password").toString();
                    imei = deviceRows.getJSONObject(0).getString("registered_imei");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                Intent intent = new Intent();
                intent.putExtra("password", passwordcode);
                intent.putExtra("registered_imei", imei);

                this.setResult(200, intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("error", "Unauthenticated Request");
                this.setResult(404, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.finish();
    }
}
