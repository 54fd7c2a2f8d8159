// Stand-in for Fabric's Crashlytics crash reporter (com.crashlytics.android), which is not served.
// Nothing is reported: it keeps the user details that crash reports would carry.
package com.crashlytics.android;

public class Crashlytics {

    private static String sUserIdentifier;
    private static String sUserEmail;
    private static String sUserName;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }
}
