// Stand-in for Samsung's Knox API: keeps the animations and status bar mode it is told in static state.
package com.samsung.android.knox.custom;

import android.os.ParcelFileDescriptor;

import java.util.HashSet;
import java.util.Set;

public class SystemManager {

    /** Kinds of animation set (0 booting, 1 shutting down). */
    public static final Set<Integer> animations = new HashSet<>();
    public static int statusBarMode = 0;

    public int setBootingAnimation(ParcelFileDescriptor animation, ParcelFileDescriptor bootSound, ParcelFileDescriptor shutdownSound, int delay) {
        animations.add(0);
        return 0;
    }

    public int setShuttingDownAnimation(ParcelFileDescriptor animation, ParcelFileDescriptor sound) {
        animations.add(1);
        return 0;
    }

    public int clearAnimation(int kind) {
        animations.remove(kind);
        return 0;
    }

    public int setStatusBarMode(int mode) {
        statusBarMode = mode;
        return 0;
    }
}
