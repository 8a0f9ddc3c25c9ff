/*
 * Filters rapid repeat clicks: onClick forwards to onClicked only if more than 1500 ms of elapsed
 * realtime have passed since the last click, and every click, accepted or not, restarts that
 * window.
 */
package in.renroza.kardamom.helpers;

import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    private static final long THRESHOLD_MILLIS = 1500;
    private long lastClickMillis;

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickMillis > THRESHOLD_MILLIS) {
            try {
                onClicked(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastClickMillis = now;
        } else {
            lastClickMillis = now;
        }
    }
    public abstract void onClicked(View view) throws Exception;
}
