// Replacement for the unserved dpcsupport library: enables the work account authenticator, which only a device or profile owner may do.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

class WorkAccountAuthenticatorEnabler {

    private final Context context;
    private final ComponentName admin;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final WorkAccountApiHelper workAccountApiHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName admin, DevicePolicyManagerHelper devicePolicyManagerHelper,
            WorkAccountApiHelper workAccountApiHelper) {
        this.context = context;
        this.admin = admin;
        this.devicePolicyManagerHelper = devicePolicyManagerHelper;
        this.workAccountApiHelper = workAccountApiHelper;
    }

    /** Null when enabled, otherwise why not. */
    WorkingEnvironmentCallback.Error enableWorkAuthenticator() {
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Only a device or profile owner can enable the work account authenticator.");
            return WorkingEnvironmentCallback.Error.FAILED_PRECONDITION;
        }
        return workAccountApiHelper.setWorkAuthenticatorEnabled(true);
    }
}
