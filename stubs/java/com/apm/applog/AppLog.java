/*
 * Stand-in for the crash SDK's AppLog (com.apm.applog), which is not served here. It only takes the
 * switches CrashDiagnostics sets; no data is collected or sent.
 */
package com.apm.applog;

public final class AppLog {
    private AppLog() {}

    public static void setAndroidIdEnabled(boolean enabled) {}

    public static void setOAIdEnabled(boolean enabled) {}

    public static void setGAIdEnabled(boolean enabled) {}

    public static void setEnableActivityInfo(boolean enabled) {}

    public static void setEnableDisplay(boolean enabled) {}

    public static void setEnableLocation(boolean enabled) {}
}
