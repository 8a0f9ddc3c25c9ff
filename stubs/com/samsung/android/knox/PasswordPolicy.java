// Stand-in for Samsung's Knox API: keeps the required password pattern in static state.
package com.samsung.android.knox;

public class PasswordPolicy {

    public static String requiredPasswordPattern;

    public boolean setRequiredPasswordPattern(String pattern) {
        requiredPasswordPattern = pattern;
        return true;
    }
}
