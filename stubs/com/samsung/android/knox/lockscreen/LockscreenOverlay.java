// Stand-in for Samsung's Knox API: keeps the lock screen wallpaper it is given in static state.
package com.samsung.android.knox.lockscreen;

import java.io.File;

public class LockscreenOverlay {

    /** Path of the wallpaper set last, null while none was set. */
    public static String wallpaper;

    /** 0 when the image file is there and was taken, -1 otherwise. */
    public int setWallpaper(String imagePath) {
        if (imagePath == null || !new File(imagePath).isFile())
            return -1;
        wallpaper = imagePath;
        return 0;
    }
}
