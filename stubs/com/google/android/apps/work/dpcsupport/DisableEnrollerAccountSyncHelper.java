// Replacement for the unserved dpcsupport library: turns off automatic sync of enroller accounts (Google accounts whose name has no "@").
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

class DisableEnrollerAccountSyncHelper {

    private final Context context;

    DisableEnrollerAccountSyncHelper(Context context) {
        this.context = context;
    }

    void disableSyncIfNecessary() {
        try {
            for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                if (account.name.contains("@"))
                    continue;
                for (SyncAdapterType adapter : ContentResolver.getSyncAdapterTypes()) {
                    if (account.type.equals(adapter.accountType))
                        ContentResolver.setSyncAutomatically(account, adapter.authority, false);
                }
            }
        } catch (SecurityException e) {
            Log.w("dpcsupport", "Cannot disable enroller account sync", e);
        }
    }
}
