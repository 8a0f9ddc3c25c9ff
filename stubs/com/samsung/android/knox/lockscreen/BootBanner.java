// Stand-in for Samsung's Knox API: keeps the reboot banner state it is told in static state.
package com.samsung.android.knox.lockscreen;

public class BootBanner {

    public static boolean rebootBannerEnabled = false;
    public static String rebootBannerText;

    public boolean enableRebootBanner(boolean enable) {
        rebootBannerEnabled = enable;
        return true;
    }

    public boolean enableRebootBanner(boolean enable, String text) {
        rebootBannerEnabled = enable;
        rebootBannerText = text;
        return true;
    }
}
