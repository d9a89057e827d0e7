// Stand-in for the ad SDK's geofence diagnostics (com.garrotor.advert, not rebuilt): the mode
// change is only logged.
package com.garrotor.advert.geofence;

import com.garrotor.advert.internal.AdLog;

class GeofenceDiagnostics {
    static void onDiagnosticModeChanged() {
        AdLog.debug("geofence diagnostic mode changed");
    }
}
