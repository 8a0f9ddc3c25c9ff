/*
 * Abstract callback for a setup process. Subclasses must handle its two outcomes: success, or a
 * failure carrying one Error constant. They may also override the progress hook, whose default
 * does nothing.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {
    /**
     * Optional hook; if it is not overridden, progress updates are simply dropped.
     */
    public void onProgressChange(float progress) {}

    public abstract void onSuccess();

    public abstract void onFailure(Error error);

    /**
     * Fixed set of failure reasons passed to onFailure.
     */
    public enum Error {
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_OUTDATED,
        PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_STORE_DOWNLOAD_TIMEOUT,
        PLAY_STORE_INSTALL_FAILED,
        PLAY_STORE_SIGNATURE_MISMATCH,
        PLAY_SERVICES_NOT_FOUND,
        PLAY_SERVICES_OUTDATED,
        PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_SESSION_NOT_FOUND,
        PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
        PLAY_SERVICES_UPDATE_TIMEOUT,
        PLAY_SERVICES_UPDATE_FAILED_TO_START,
        FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API,
        ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT,
        FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
        CHECKIN_TIMEOUT,
        CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
        FAILED_PRECONDITION,
        EXCEPTION,
    }
}
