// Stand-in for Samsung's Knox API: the kiosk settings a caller fills in.
package com.samsung.android.knox.kiosk;

public class KioskSetting {
    public boolean settingsChanges = true;
    public boolean statusBarExpansion = true;
    public boolean airView = true;
    public boolean multiWindow = true;
    public boolean smartClip = true;
    public boolean taskManager = true;
    public boolean clearAllNotifications = true;
    public boolean navigationBar = true;
    public boolean statusBar = true;
    public boolean systemBar = true;
    public boolean wipeRecentTasks = true;
}
