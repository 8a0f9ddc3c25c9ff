// Replacement for the unserved dpcsupport library: installing a Play Store package is not available here, so it reports failure on the background handler.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class PlayStoreInstaller {

    private final Context context;
    private final ComponentName admin;
    private final Handler backgroundHandler;

    PlayStoreInstaller(Context context, ComponentName admin, Handler backgroundHandler) {
        this.context = context;
        this.admin = admin;
        this.backgroundHandler = backgroundHandler;
    }

    void installPlayStore(final InputStream inputStream, final WorkingEnvironmentCallback callback) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w("dpcsupport", "Cannot close Play Store package", e);
                }
                Log.e("dpcsupport", "Play Store install is not available here.");
                callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_INSTALL_FAILED);
            }
        });
    }
}
