// Stand-in for Google Play services' TileOverlay: a tile layer kept in its map's list until
// removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> map;
    final float zIndex;
    final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> map) {
        this.map = map;
        zIndex = options.zIndex;
        tileProvider = options.tileProvider;
        map.add(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        map.remove(this);
    }
}
