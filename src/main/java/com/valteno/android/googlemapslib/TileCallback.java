/*
 * Receives the bytes loaded for a tile, keyed by its TileKey.
 */
package com.valteno.android.googlemapslib;

interface TileCallback {
    public void onTileLoaded(TileKey tk, byte[] data);
}
