/*
 * Stand-in for the crash SDK's MonitorCrash (com.apm.insight), which is not served here: the
 * crash-reporting service is not rebuilt. initSDK keeps the configuration and start() marks the
 * monitor started; no crash is captured or sent anywhere.
 */
package com.apm.insight;

import android.app.Application;

public final class MonitorCrash {
    private final Config config;
    private boolean started;

    private MonitorCrash(Config config) {
        this.config = config;
    }

    public static MonitorCrash initSDK(Application application, Config config) {
        return new MonitorCrash(config);
    }

    public void start() {
        started = true;
    }

    public static final class Config {
        private final String appId;

        private Config(String appId) {
            this.appId = appId;
        }

        public static Config sdk(String appId) {
            return new Config(appId);
        }

        public Config token(String token) { return this; }

        public Config channel(String channel) { return this; }

        public Config versionCode(long versionCode) { return this; }

        public Config versionName(String versionName) { return this; }

        public Config enableJavaCrash(boolean enabled) { return this; }

        public Config enableAnrMonitor(boolean enabled) { return this; }

        public Config enableNativeCrash(boolean enabled) { return this; }

        public Config soList(String... libraries) { return this; }

        public Config disablePageView() { return this; }

        public Config disableSelfMonitor() { return this; }

        public Config enableAnrInfo(boolean enabled) { return this; }

        public Config looperMonitor(boolean enabled) { return this; }

        public Config traceDump(boolean enabled) { return this; }

        public Config debugMode(boolean enabled) { return this; }

        public Config autoStart(boolean autoStart) { return this; }

        public Config build() { return this; }
    }
}
