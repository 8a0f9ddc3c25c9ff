// Replacement for the unserved dpcsupport library: hides system apps other than Play Store that can install packages.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DisableSystemInstallers {

    private final Context context;
    private final ComponentName admin;

    DisableSystemInstallers(Context context, ComponentName admin) {
        this.context = context;
        this.admin = admin;
    }

    /**
     * Hides each system app that takes install requests, except Play Store, the platform's own
     * installer (the one that also takes uninstall requests) and the exempt packages. Needs device
     * or profile owner.
     */
    void cleanUpBlacklistedInstallers(List<String> exemptPackages) {
        PackageManager pm = context.getPackageManager();
        Uri apk = Uri.parse("file:///installer.apk");
        Set<String> platformInstallers = packagesHandling(pm, new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:installer")));
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (String packageName : packagesHandling(pm, new Intent(Intent.ACTION_INSTALL_PACKAGE, apk))) {
            if (packageName.equals(PlayServicesAndStoreUtils.PLAY_STORE_PACKAGE) || platformInstallers.contains(packageName)
                    || exemptPackages.contains(packageName) || packageName.equals(context.getPackageName()))
                continue;
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    Log.i("dpcsupport", "Hiding system installer " + packageName);
                    devicePolicyManager.setApplicationHidden(admin, packageName, true);
                }
            } catch (PackageManager.NameNotFoundException | SecurityException e) {
                Log.w("dpcsupport", "Cannot hide installer " + packageName, e);
            }
        }
    }

    private static Set<String> packagesHandling(PackageManager pm, Intent intent) {
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0))
            packages.add(info.activityInfo.packageName);
        return packages;
    }
}
