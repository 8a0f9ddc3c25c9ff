// Stand-in for Samsung's Knox API: keeps the allowed and denied domains per app in static state.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainFilterRule {

    /** Allowed and denied domains by package name ("*" for every app). */
    public static final Map<String, List<String>> allowDomains = new HashMap<>();
    public static final Map<String, List<String>> denyDomains = new HashMap<>();

    private final String packageName;

    public DomainFilterRule(AppIdentity app) {
        packageName = app.getPackageName();
    }

    public List<String> getDenyDomains() {
        List<String> domains = denyDomains.get(packageName);
        return domains == null ? new ArrayList<String>() : new ArrayList<>(domains);
    }

    public void setDenyDomains(List<String> domains) {
        denyDomains.put(packageName, new ArrayList<>(domains));
    }

    public void setAllowDomains(List<String> domains) {
        allowDomains.put(packageName, new ArrayList<>(domains));
    }
}
