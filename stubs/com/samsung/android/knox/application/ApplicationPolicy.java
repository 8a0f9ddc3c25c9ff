// Stand-in for Samsung's Knox API: keeps app states, shortcuts, default apps and installs it is told in static state.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Intent;

import com.samsung.android.knox.AppIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {

    public static final Intent LAUNCHER_TASK = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    public static final Set<String> disabledApps = new HashSet<>();
    public static final Set<String> uninstallBlocked = new HashSet<>();
    /** Packages and APK paths that were installed, in order. */
    public static final List<String> installed = new ArrayList<>();
    public static final List<String> uninstalled = new ArrayList<>();
    public static final List<String> dataWiped = new ArrayList<>();
    /** Home shortcuts by launcher package ("" for the default launcher). */
    public static final Map<String, List<String>> homeShortcuts = new LinkedHashMap<>();
    /** Default app by task (action and categories of the intent). */
    public static final Map<String, ComponentName> defaultApps = new HashMap<>();
    /** Runtime permission state (1 grant, 2 deny, 0 default) by package, then permission. */
    public static final Map<String, Map<String, Integer>> runtimePermissions = new HashMap<>();
    public static final List<String> notificationWhiteList = new ArrayList<>();
    public static int installationMode = 1;
    public static int uninstallationMode = 1;

    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        Map<String, Integer> states = runtimePermissions.get(app.getPackageName());
        if (states == null) {
            states = new HashMap<>();
            runtimePermissions.put(app.getPackageName(), states);
        }
        for (String permission : permissions)
            states.put(permission, state);
        return 0;
    }

    /** Installing by package name needs the Play Store, which this stand-in has not: refused. */
    public boolean installApplication(String packageName) {
        return false;
    }

    /** Takes the APK at apkPath when the file is there. */
    public boolean installApplication(String apkPath, boolean keepDataAndCache) {
        if (!new File(apkPath).isFile())
            return false;
        installed.add(apkPath);
        return true;
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        if (uninstallBlocked.contains(packageName))
            return false;
        uninstalled.add(packageName);
        return true;
    }

    public boolean wipeApplicationData(String packageName) {
        dataWiped.add(packageName);
        return true;
    }

    public void setApplicationInstallationMode(int mode) {
        installationMode = mode;
    }

    public void setApplicationUninstallationMode(int mode) {
        uninstallationMode = mode;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabledApps.contains(packageName);
    }

    public boolean setDisableApplication(String packageName) {
        disabledApps.add(packageName);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        disabledApps.remove(packageName);
        return true;
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        uninstallBlocked.add(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        uninstallBlocked.remove(packageName);
    }

    public boolean addHomeShortcut(String packageName, String launcher) {
        String key = launcher == null ? "" : launcher;
        List<String> shortcuts = homeShortcuts.get(key);
        if (shortcuts == null) {
            shortcuts = new ArrayList<>();
            homeShortcuts.put(key, shortcuts);
        }
        if (!shortcuts.contains(packageName))
            shortcuts.add(packageName);
        return true;
    }

    public boolean deleteHomeShortcut(String packageName, String launcher) {
        List<String> shortcuts = homeShortcuts.get(launcher == null ? "" : launcher);
        return shortcuts != null && shortcuts.remove(packageName);
    }

    /** The shortcuts on launcher, or on every launcher when launcher is null. */
    public List<ComponentName> getHomeShortcuts(String launcher, boolean includeHotseat) {
        List<ComponentName> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : homeShortcuts.entrySet()) {
            if (launcher == null || launcher.equals(entry.getKey())) {
                for (String packageName : entry.getValue())
                    result.add(new ComponentName(packageName, packageName));
            }
        }
        return result;
    }

    private static String taskKey(Intent task) {
        return task.getAction() + " " + task.getCategories();
    }

    public ComponentName getDefaultApplication(Intent task) {
        return defaultApps.get(taskKey(task));
    }

    public boolean setDefaultApplication(Intent task, ComponentName component) {
        defaultApps.put(taskKey(task), component);
        return true;
    }

    public boolean removeDefaultApplication(Intent task, ComponentName component) {
        if (!component.equals(defaultApps.get(taskKey(task))))
            return false;
        defaultApps.remove(taskKey(task));
        return true;
    }

    public boolean addPackagesToNotificationWhiteList(List<String> packages, boolean defaultBlackList) {
        notificationWhiteList.addAll(packages);
        return true;
    }
}
