// Replacement for the unserved dpcsupport library: enables the work account authenticator through Play services' WorkAccount API.
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class WorkAccountApiHelper {

    private static final long TIMEOUT_SECONDS = 30;

    private final Context context;

    WorkAccountApiHelper(Context context) {
        this.context = context;
    }

    /** Null when enabled, otherwise why not. Blocks: call it off the main thread. */
    WorkingEnvironmentCallback.Error setWorkAuthenticatorEnabled(boolean enabled) {
        try {
            Tasks.await(WorkAccount.getClient(context).setWorkAuthenticatorEnabled(enabled), TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return null;
        } catch (TimeoutException e) {
            Log.e("dpcsupport", "Timed out enabling the work account authenticator", e);
            return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
        } catch (ExecutionException | RuntimeException e) {
            Log.e("dpcsupport", "Cannot reach the work account API", e);
            return WorkingEnvironmentCallback.Error.FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API;
        }
    }
}
