// Stand-in for Google Play services' TileProvider: the source of a TileOverlay's tiles. The
// stand-in map fetches no tiles, so the type carries no members.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
