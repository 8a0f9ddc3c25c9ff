// Stand-in for Samsung's Knox API: there is no licence server here, so every activation is refused by the KNOX_LICENSE_STATUS broadcast.
package com.samsung.android.knox.license;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";

    /** Keys that activation was asked for, the last one last. */
    public static final List<String> activationsAsked = new ArrayList<>();

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        activationsAsked.add(licenseKey);
        EnterpriseLicenseManager.refuse(context, ACTION_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE);
    }
}
