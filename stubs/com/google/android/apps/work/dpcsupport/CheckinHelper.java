// Replacement for the unserved dpcsupport library: checks on the background handler that the device has checked in (GSF holds an android_id).
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

class CheckinHelper {

    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");

    private final Context context;
    private final Handler backgroundHandler;

    CheckinHelper(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void ensureCheckinComplete(final WorkingEnvironmentCallback callback) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (androidId() != 0) {
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "No android_id from Google services: checkin not complete.");
                    callback.onFailure(WorkingEnvironmentCallback.Error.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
                }
            }
        });
    }

    /** The android_id that checkin gives, 0 when there is none (or no Google services to ask). */
    private long androidId() {
        try (Cursor cursor = context.getContentResolver().query(GSERVICES_URI, null, null, new String[]{"android_id"}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2 && cursor.getString(1) != null)
                return Long.parseLong(cursor.getString(1));
        } catch (RuntimeException e) {
            Log.w("dpcsupport", "Cannot read android_id", e);
        }
        return 0;
    }
}
