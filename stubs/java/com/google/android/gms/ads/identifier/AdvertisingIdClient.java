// Stand-in for Play services' AdvertisingIdClient, whose advertising id comes from the Play
// services app by IPC; only its Info type is used here.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {

    /**
     * No getId here, unlike the real Info.
     */
    public static final class Info {
        private final boolean limitAdTracking;

        public Info(boolean limitAdTracking) {
            this.limitAdTracking = limitAdTracking;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
