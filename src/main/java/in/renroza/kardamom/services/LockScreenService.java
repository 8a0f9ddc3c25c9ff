/*
 * Draws a full-screen overlay from the lock_screen layout. On each start, the service adds it as a
 * system-error window that shows over the keyguard and turns the screen on. lockView holds the
 * overlay currently attached. A new start swaps in a fresh view, and onDestroy removes whichever
 * is attached. If inflating or adding the window fails, the service stops itself.
 */
package in.renroza.kardamom.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import in.renroza.kardamom.R;

public class LockScreenService extends Service {

    /**
     * The overlay currently attached to the WindowManager, or null when none has been added.
     */
    View lockView;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (lockView != null)
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(lockView);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WindowManager.LayoutParams params;
        try {

            WindowManager manager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));

            // The window fills the screen at offset 0,0 with an RGBA_8888 surface.
            // TYPE_SYSTEM_ERROR places it above ordinary app windows.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.RGBA_8888);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lock_screen, null);

            ImageView mCallButton = view.findViewById(R.id.lock_screen_call);

            mCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // A new start puts its view in place of the one already shown.
            manager.addView(view, params);
            // The new view is added before the old one is removed, so the screen is never left
            // without an overlay.
            if (lockView != null)
                manager.removeView(lockView);
            lockView = view;

        } catch (Exception e) {
            e.printStackTrace();
            // stopSelf leads to onDestroy, which removes any overlay attached by an earlier start.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
