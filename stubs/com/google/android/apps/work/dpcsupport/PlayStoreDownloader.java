// Replacement for the unserved dpcsupport library: there is no source for a Play Store package here, so a download reports failure on the background handler.
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

class PlayStoreDownloader {

    interface DownloadCompleteListener {
        void onComplete(InputStream inputStream);

        void onFailure(WorkingEnvironmentCallback.Error statusCode);

        void onProgressChange(float progress);
    }

    private final Context context;
    private final Handler backgroundHandler;

    PlayStoreDownloader(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void downloadPlayStore(final DownloadCompleteListener listener) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("dpcsupport", "Play Store download is not available here.");
                listener.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
            }
        });
    }
}
