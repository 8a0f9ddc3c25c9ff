// Replacement for the unserved dpcsupport library: runs EnvironmentPreparer on a background thread and tells the caller on the main looper.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AndroidForWorkAccountSupport {

    private final Context context;
    private final ComponentName admin;

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.admin = admin;
    }

    /**
     * Prepares Play Store, Play services and the work account authenticator. The callback hears
     * progress and then exactly one onSuccess or onFailure, all on the main looper.
     */
    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        final HandlerThread thread = new HandlerThread("dpcsupport");
        thread.start();
        final Handler backgroundHandler = new Handler(thread.getLooper());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WorkingEnvironmentCallback onMain = new WorkingEnvironmentCallback() {
            @Override
            public void onProgressChange(final float progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgressChange(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                thread.quitSafely();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(final Error error) {
                thread.quitSafely();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error);
                    }
                });
            }
        };
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    new EnvironmentPreparer(context, admin, backgroundHandler, true).prepareEnvironment(onMain);
                } catch (RuntimeException e) {
                    onMain.onFailure(WorkingEnvironmentCallback.Error.EXCEPTION);
                }
            }
        });
    }
}
