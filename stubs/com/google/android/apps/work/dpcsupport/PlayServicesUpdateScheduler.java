// Replacement for the unserved dpcsupport library: reports on the background handler whether Play services needs no update; an update it cannot start.
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

class PlayServicesUpdateScheduler {

    private final Context context;
    private final Handler backgroundHandler;

    PlayServicesUpdateScheduler(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    /** Success when Play services is already up to date; no update service is reachable from here to start one. */
    void updatePlayServices(final WorkingEnvironmentCallback callback) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (new PlayServicesAndStoreUtils(context).isPlayServicesUpToDate()) {
                    callback.onProgressChange(1.0f);
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Play services needs an update, which cannot be started here.");
                    callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
                }
            }
        });
    }
}
