/*
 * Drives lightning on the radar map by observing two sources: the animated tile overlay, which
 * sends the current animation time, and one LightningFeed per visible map tile, which sends its
 * strike set once loaded. Strike sets go to MWRLightningStrikeClusterer, which caches them and
 * draws markers, and animation times go to the clusterer to fade those markers. setOverlay must
 * come before setEnabled(true). After that, each camera change drops all feeds and builds fresh
 * ones for the tiles in view.
 */
package com.valteno.android.weatherradio.fragments.radar.controllers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.valteno.android.common.maps.lightning.LightningFeed;
import com.valteno.android.common.maps.lightning.WDTLightningStrike;
import com.valteno.android.googlemapslib.AnimatedTileOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import unnamed.DateUtils;
import unnamed.TileCoordinate;
import unnamed.TileKey;
import unnamed.ZoomLevel;

public class MWRLightningController implements Observer {

    private HashMap<TileKey, LightningFeed> tiles;
    private WeakReference<AnimatedTileOverlay> overlayReference;

    private boolean enabled;
    private long refreshInterval;
    private MWRLightningStrikeClusterer clusterer;

    public MWRLightningController(Context context) {
        refreshInterval = 30;
        enabled = false;
        tiles = new HashMap<TileKey, LightningFeed>();

        // The clusterer owns the strike cache and the markers; 1000 is passed as the limit on each
        // of its native marker queries.
        clusterer = new MWRLightningStrikeClusterer(context);
        clusterer.setMaxStrikeCount(1000);
    }

    /**
     * A null overlay is ignored and keeps the previous one. Swapping overlays first detaches this observer
     * from the old overlay so it stops getting time steps.
     */
    public void setOverlay(AnimatedTileOverlay overlay) {
        if (overlay != null) {
            if (overlayReference != null) {
                AnimatedTileOverlay oldOverlay = overlayReference.get();
                if (oldOverlay != null) {
                    oldOverlay.deleteObserver(this);
                }
            }
            overlayReference = new WeakReference<AnimatedTileOverlay>(overlay);
            clusterer.setMap(overlay.getMap());
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (enabled) {
            if (observable instanceof AnimatedTileOverlay) {
                GregorianCalendar c = (GregorianCalendar) data;
                AnimatedTileOverlay animator = (AnimatedTileOverlay) observable;

                clusterer.setTime(c, animator.isUseTimestamps());
            } else if (observable instanceof LightningFeed) {
                Set<WDTLightningStrike> strikes = (Set<WDTLightningStrike>) data;
                clusterer.storeStrikes(strikes);

                LightningFeed tile = (LightningFeed) observable;
                TileKey tileKey = tile.getTile();
                tile.deleteObserver(this);
                tiles.remove(tileKey);
            }
        }
    }

    public void setRefreshInterval(int minutes) {
        refreshInterval = minutes;
    }

    /**
     * Does nothing until setOverlay has been called, so enabled stays false too.
     */
    public void setEnabled(boolean e) {
        if (overlayReference != null) {
            enabled = e;
            AnimatedTileOverlay overlay = overlayReference.get();
            // enabled is already true here, so onCameraChanged passes its guard and loads the
            // visible tiles before time steps start arriving.
            if (enabled) {
                if (overlay != null) {
                    onCameraChanged(overlay.getMap().getCameraPosition());
                    overlay.addObserver(this);
                }
            } else {
                if (overlay != null) {
                    overlay.deleteObserver(this);
                }
                clearTiles();
                clusterer.clear();
            }
        }
    }

    /**
     * Returns null when there is no overlay or it was collected, and an empty list when the map is
     * gone. Otherwise it lists every tile between the view's corners at the floored zoom. For
     * example, sw tile (10, 25) and ne tile (12, 23) give x 10 to 12 by y 23 to 25, nine keys.
     */
    private List<TileKey> getVisibleTileKeys() {
        if (overlayReference == null) {
            return null;
        }

        AnimatedTileOverlay overlay = overlayReference.get();
        if (overlay == null) {
            return null;
        }

        List<TileKey> tileKeys = new ArrayList<TileKey>();

        GoogleMap googleMap = overlay.getMap();
        if (googleMap != null) {
            LatLngBounds region = googleMap.getProjection().getVisibleRegion().latLngBounds;
            ZoomLevel zl = ZoomLevel.fromDouble(Math.floor(overlay.getZoom()));

            TileCoordinate sw = TileCoordinate.fromLatLng(region.southwest, zl);
            TileCoordinate ne = TileCoordinate.fromLatLng(region.northeast, zl);
            // tile rows grow southward, so y runs from the northeast corner to the southwest one
            for (int x = sw.tileX; x <= ne.tileX; ++x) {
                for (int y = ne.tileY; y <= sw.tileY; ++y) {
                    tileKeys.add(TileKey.of(TileCoordinate.of(x, y), zl));
                }
            }
        }

        return tileKeys;
    }

    public void pruneTiles() {
        // getVisibleTileKeys returns null without an overlay; then no tile is visible.
        List<TileKey> visibleTiles = getVisibleTileKeys();

        HashSet<TileKey> keyCopy = new HashSet<TileKey>(tiles.keySet());
        for (TileKey tileKey : keyCopy) {
            boolean isVisible = false;
            if (visibleTiles != null) {
                // isVisible is ORed over every visible key, so a single match keeps the tile.
                for (TileKey visibleKey : visibleTiles) {
                    isVisible = TileKey.isSameTile(tileKey, visibleKey) || isVisible;
                }
            }

            if (!isVisible) {
                LightningFeed lightningTile = tiles.get(tileKey);
                if (lightningTile != null) {
                    lightningTile.deleteObserver(this);
                }
                tiles.remove(tileKey);
            }
        }

        // Removes the lightning markers only; the rest of the GoogleMap stays.
        clusterer.clear();
    }

    /**
     * Every camera move throws away all pending feeds and starts new ones for the new view, while
     * the clusterer re-queries its cache for markers at the new zoom and bounds.
     */
    public void onCameraChanged(CameraPosition p) {
        if (enabled) {
            clusterer.onCameraChanged(p);
            clearTiles();
            refreshTiles();
        }
    }

    /**
     * Detaches this observer and cancels each feed's pending requests, so no late result for the
     * old view reaches update.
     */
    private void clearTiles() {
        for (LightningFeed tile: tiles.values()) {
            tile.deleteObserver(this);
            tile.cancelRequests();
        }
        tiles.clear();
    }

    private void refreshTiles() {
        List<TileKey> visibleTiles = getVisibleTileKeys();
        if (visibleTiles != null) {
            for (TileKey tileKey: visibleTiles) {
                LightningFeed tile = tiles.get(tileKey);
                // A new feed gets a limit of 100 and is registered as observed before refresh, so
                // its result is delivered to update.
                if (tile == null) {
                    tile = new LightningFeed();
                    tile.setLimit(100);
                    tile.setTile(tileKey);
                    tiles.put(tileKey, tile);
                    tile.addObserver(this);
                }

                final long now = DateUtils.currentTimeMillis();
                long generated = 0;
                if (tile.getLastResult() != null) {
                    generated = tile.getLastResult().getGeneratedTime();
                }
                // A tile with no result has generated 0 and always refreshes. Otherwise it
                // refreshes once DateUtils.difference(now, generated) passes one minute. Tiles
                // reached from onCameraChanged were all just created, because tiles was cleared
                // first, so each of them refreshes.
                final boolean unloaded = generated == 0;
                final boolean outdated = unloaded ||
                        DateUtils.difference(now, generated) > DateUtils.millisPerMinute;
                if (unloaded || outdated) {
                    tile.refresh(false);
                }
            }
        }
    }
}
