// Stand-in for Samsung's Knox API (no device is rebuilt): hands out the policy objects, whose state is static.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;

public class EnterpriseDeviceManager {

    /** The Knox API level this stand-in answers with. */
    public static int apiLevel = 30;
    /** Whether the admin may be removed, as last set. */
    public static boolean adminRemovable = true;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context);
    }

    public static int getAPILevel() {
        return apiLevel;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public KioskMode getKioskMode() {
        return new KioskMode(context);
    }

    public BootBanner getBootBanner() {
        return new BootBanner();
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return new LockscreenOverlay();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy();
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return new DeviceAccountPolicy(context);
    }

    public NfcPolicy getNfcPolicy() {
        return new NfcPolicy();
    }

    public LocationPolicy getLocationPolicy() {
        return new LocationPolicy();
    }
}
