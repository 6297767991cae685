// Stand-in for Fabric Crashlytics (com.crashlytics.android), which the registry doesn't serve.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static volatile String userName;

    public static void setUserName(String name) {
        userName = name;
        Log.d("Crashlytics", "user name: " + name);
    }
}
