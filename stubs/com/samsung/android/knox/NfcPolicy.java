// Stand-in for Samsung's Knox API: keeps the NFC state it is told in static state.
package com.samsung.android.knox;

public class NfcPolicy {

    public static boolean nfcOn = true;
    public static boolean stateChangeAllowed = true;

    public boolean startNFC(boolean start) {
        nfcOn = start;
        return true;
    }

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }
}
