// Stand-in for Google Play services' GroundOverlay: an image over a box of the map, kept in its
// map's list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    final LatLngBounds bounds;
    BitmapDescriptor image;
    float transparency;
    boolean visible = true;

    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
        bounds = options.bounds;
        image = options.image;
        map.add(this);
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public void remove() {
        map.remove(this);
    }
}
