/*
 * Stand-in for the crash SDK's Npth switches (com.apm.insight), which are not served here. It only
 * takes the settings CrashDiagnostics makes; nothing is captured.
 */
package com.apm.insight;

public final class Npth {
    private static final ConfigManager CONFIG = new ConfigManager();

    private Npth() {}

    public static void disableLogcat() {}

    public static void enableNativeDump(boolean enabled) {}

    public static ConfigManager getConfigManager() {
        return CONFIG;
    }

    public static final class ConfigManager {
        public void setApmPLusLogEnable(boolean enabled) {}
    }
}
