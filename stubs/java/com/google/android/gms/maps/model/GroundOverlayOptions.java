// Stand-in for Google Play services' GroundOverlayOptions.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    float zIndex;
    BitmapDescriptor image;
    /**
     * The anchor defaults to (0, 0) here, where the library's default is the image centre (0.5,
     * 0.5).
     */
    float anchorU;
    float anchorV;
    LatLngBounds bounds;

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }
}
