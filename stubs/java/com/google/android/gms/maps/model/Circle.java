// Stand-in for Google Play services' Circle: a circle kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> map;
    final LatLng center;
    final double radius;
    final int fillColor;

    public Circle(CircleOptions options, Collection<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }
}
