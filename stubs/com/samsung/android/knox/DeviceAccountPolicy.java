// Stand-in for Samsung's Knox API: removes accounts of a type through AccountManager.
package com.samsung.android.knox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class DeviceAccountPolicy {

    private final Context context;

    DeviceAccountPolicy(Context context) {
        this.context = context;
    }

    public boolean removeAccountsByType(String type) {
        AccountManager manager = AccountManager.get(context);
        boolean removed = true;
        for (Account account : manager.getAccountsByType(type))
            removed &= manager.removeAccountExplicitly(account);
        return removed;
    }
}
