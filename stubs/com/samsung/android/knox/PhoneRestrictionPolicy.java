// Stand-in for Samsung's Knox API: keeps the call and SMS restriction patterns it is told in static state.
package com.samsung.android.knox;

import java.util.HashMap;
import java.util.Map;

public class PhoneRestrictionPolicy {

    /** Restriction pattern by kind (incomingCall, outgoingCall, incomingSms, outgoingSms); absent = none. */
    public static final Map<String, String> restrictions = new HashMap<>();

    private static boolean add(String kind, String pattern) {
        restrictions.put(kind, pattern);
        return true;
    }

    private static boolean remove(String kind) {
        restrictions.remove(kind);
        return true;
    }

    public boolean addIncomingCallRestriction(String pattern) { return add("incomingCall", pattern); }
    public boolean removeIncomingCallRestriction() { return remove("incomingCall"); }
    public boolean addOutgoingCallRestriction(String pattern) { return add("outgoingCall", pattern); }
    public boolean removeOutgoingCallRestriction() { return remove("outgoingCall"); }
    public boolean addIncomingSmsRestriction(String pattern) { return add("incomingSms", pattern); }
    public boolean removeIncomingSmsRestriction() { return remove("incomingSms"); }
    public boolean addOutgoingSmsRestriction(String pattern) { return add("outgoingSms", pattern); }
    public boolean removeOutgoingSmsRestriction() { return remove("outgoingSms"); }
}
