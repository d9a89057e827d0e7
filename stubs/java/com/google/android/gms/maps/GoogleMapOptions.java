// Stand-in for Google Play services' GoogleMapOptions. The stand-in map has no gestures or
// controls to switch, so the options change nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    /**
     * Each setter here ignores its flag; the real class records it.
     */
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
