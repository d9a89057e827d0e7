// Stand-in for Google Play services' TileProvider: the source of a TileOverlay's tiles (the stand-in
// map fetches those of a UrlTileProvider).
package com.google.android.gms.maps.model;

/**
 * Declares no getTile, unlike the real interface.
 */
public interface TileProvider {
}
