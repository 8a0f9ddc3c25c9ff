/*
 * Removes Google-type accounts whose names have no "@" and reports whether each such account was
 * removed. removeEnrollerAccounts walks the accounts and retries each one through removeAccount.
 * removeAccount checks device-owner status and account-management policy, then hands the removal
 * to an AsyncTask and blocks on its result with a timeout. Every attempt can block the calling
 * thread up to that timeout, and failed attempts are followed by a sleep, so callers must accept a
 * long synchronous wait.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper for removing enroller accounts from the device.
 */
class EnrollerAccountRemover {

    /**
     * Upper bound on how long removeAccount waits for the background removal before it cancels it
     * and counts the attempt as failed.
     */
    private static final long REMOVE_ENROLLER_ACCOUNT_TIMEOUT_SECONDS = 30;

    // Removal is tried up to REMOVE_ENROLLER_ACCOUNT_RETRY_LIMIT times with a delay of
    // 10 seconds between attempts.
    private static final long REMOVE_ENROLLER_ACCOUNT_RETRY_WAIT_INTERVAL_MS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    /**
     * Package-visible. With the 30 second timeout and the 10 second pause, one account that keeps
     * failing can hold the caller for several minutes.
     */
    static final int REMOVE_ENROLLER_ACCOUNT_RETRY_LIMIT = 10;

    private final Context context;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    EnrollerAccountRemover(Context context) {
        this.context = context;
        devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        devicePolicyManager = (DevicePolicyManager)context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Returns true when every matching account was removed, which includes the case where none
     * match. It stops at the first account that fails all attempts and returns false, so any later
     * accounts are left untouched.
     */
    boolean removeEnrollerAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType("com.google")) {
            // Names containing "@" are only logged and stay on the device; only names without one
            // go through removal.
            if (account.name.contains("@")) {
                Log.w("dpcsupport",
                        "Unexpected account on device: " + account.name);
                continue;
            }
            Log.i("dpcsupport", "Removing enroller account: " + account.name);
            boolean success = false;
            // The loop exits as soon as an attempt succeeds, so a success on the first try makes a
            // single call and no sleep.
            for (int i = 0; i < REMOVE_ENROLLER_ACCOUNT_RETRY_LIMIT && !success; i++) {
                success = removeAccount(account);
                if (i < REMOVE_ENROLLER_ACCOUNT_RETRY_LIMIT && !success) {
                    SystemClock.sleep(REMOVE_ENROLLER_ACCOUNT_RETRY_WAIT_INTERVAL_MS);
                }
            }
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false without trying if the app is not device owner, if Google account management is
     * disabled by policy, or if modifying accounts is restricted for the user. These checks rerun
     * on every retry, so a policy change between attempts is seen.
     */
    private boolean removeAccount(Account account) {
        if (!devicePolicyManagerHelper.isDeviceOwner()) {
            Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
            return false;
        }
        if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                .contains("com.google")) {
            Log.e("dpcsupport",
                    "Cannot remove enroller accounts if Google account management is disabled");
            return false;
        }
        if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
            Log.e("dpcsupport",
                    "Cannot remove enroller accounts disallowed modifying accounts");
            return false;
        }
        // The removal runs on the AsyncTask executor while this thread waits in get(). The
        // bundle's KEY_BOOLEAN_RESULT becomes the result, and auth or I/O errors map to false.
        AsyncTask<Account, Void, Boolean> removalTask = new AsyncTask<Account, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Account... params) {
                Account account = params[0];
                try {
                    return GoogleAuthUtil.removeAccount(context, account)
                            .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } catch (GoogleAuthException | IOException e) {
                    Log.e("dpcsupport", "Failed to remove enroller account: "
                            + account.name, e);
                    return Boolean.FALSE;
                }
            }
        }.execute(account);
        try {
            return removalTask.get(REMOVE_ENROLLER_ACCOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", e);
        } catch (ExecutionException e) {
            Log.e("dpcsupport", "Failed to remove enroller account - failed", e);
        } catch (TimeoutException e) {
            Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
            // Cancelling with interruption asks the background removal to stop, since this method
            // has already reported the attempt as failed.
            removalTask.cancel(true /* mayInterruptIfRunning */);
        }
        // Every exception path falls through to here, so any failure while waiting counts as a
        // failed attempt that the caller may retry.
        return false;
    }
}
