// Replacement for the unserved dpcsupport library: checks that the app's manifest asks for the permissions preparation needs.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

class PreconditionsHelper {

    private final Context context;
    private final ComponentName admin;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;

    PreconditionsHelper(Context context, ComponentName admin, DevicePolicyManagerHelper devicePolicyManagerHelper) {
        this.context = context;
        this.admin = admin;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    }

    /**
     * True when the manifest asks for every permission. As device or profile owner, a runtime
     * permission that is asked for but not held is granted to the app on the way.
     */
    boolean ensureHasPermissions(String[] permissions) {
        List<String> requested;
        try {
            String[] inManifest = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            requested = inManifest == null ? Arrays.<String>asList() : Arrays.asList(inManifest);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean owner = devicePolicyManagerHelper.isDeviceOrProfileOwner();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (String permission : permissions) {
            if (!requested.contains(permission)) {
                Log.e("dpcsupport", "Missing permission in manifest: " + permission);
                return false;
            }
            if (owner && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                devicePolicyManager.setPermissionGrantState(admin, context.getPackageName(), permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        }
        return true;
    }
}
