// Replacement for the unserved dpcsupport library: whether this app is device or profile owner, as DevicePolicyManager reports.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

class DevicePolicyManagerHelper {

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DevicePolicyManagerHelper(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    boolean isProfileOwner() {
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    boolean isDeviceOrProfileOwner() {
        return isDeviceOwner() || isProfileOwner();
    }
}
