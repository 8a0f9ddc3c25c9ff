// Stand-in for Samsung's Knox API: there is no licence server here, so every activation is refused by the LICENSE_STATUS broadcast.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    /** The code every activation fails with: the key was not accepted (no licence server answers). */
    public static final int ERROR_LICENSE_REFUSED = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        refuse(context, ACTION_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE);
    }

    /** Sends the status broadcast of a refused activation to the app. */
    static void refuse(Context context, String action, String errorCodeExtra) {
        Intent status = new Intent(action);
        status.putExtra(errorCodeExtra, ERROR_LICENSE_REFUSED);
        status.setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }
}
