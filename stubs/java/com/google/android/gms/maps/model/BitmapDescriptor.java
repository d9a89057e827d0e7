// Stand-in for Google Play services' BitmapDescriptor: names a marker or overlay image. The
// stand-in map draws no images, so it only keeps the drawable resource it came from (0 for a
// bitmap or the default marker).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
