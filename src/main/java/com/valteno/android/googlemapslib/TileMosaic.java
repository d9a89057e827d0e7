/*
 * Assembles one bitmap per animation frame from the map tiles covering the camera's visible region
 * and hands each to an OverlayListener on the main thread. The constructor picks the latest
 * frameCount times of the primary layer; setListener reports those dates and calls updateTiles,
 * which fixes the zoom, tile range and bounds and asks TileDownloader for every tile of every time
 * key. onTileLoaded groups arriving tiles by time, and once a time has columns * rows tiles,
 * composeTiles draws them from the disk cache and deliverBitmap posts the result. The tiling
 * fields are shared by these steps and describe the latest updateTiles call.
 */
package com.valteno.android.googlemapslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

class TileMosaic implements TileCallback
{
	private int frameCount;
	private HashMap<String, ArrayList<TileKey>> pendingTiles; // must use synchronized
	private GoogleMap map;
	private OverlayListener listener;
	private String primaryLayer;
	private String layers;
	private String layerStyle;
	private LatLngBounds bounds;
	private ArrayList<Calendar> dates;
	private ArrayList<String> timeKeys;
	
	// tiling information valid for the most recently created bitmap
	private Paint paint;
	private Rect srcRect;
	private Rect dstRect;
	private Point southWestPoint;
	private Point northEastPoint;
	private VisibleRegion visibleRegion;
	private int zoomLevel;
	private int columns;
	private int rows;
	
	public TileMosaic(GoogleMap map, String primaryLayer, String layers, String layerStyle, HashMap<String, ArrayList<String>> serverLayers, int frameCount)
	{
		this.frameCount = frameCount;
		this.primaryLayer = primaryLayer;
		this.layers = layers;
		this.layerStyle = layerStyle;
		this.map = map;
		
		paint = new Paint();
		srcRect = new Rect();
		dstRect = new Rect();
		
		HashMap<String, ArrayList<String>> layerTimes = MapUtils.filterTimes(serverLayers, this.primaryLayer);
		dates = (ArrayList<Calendar>) MapUtils.getLatestTimes(layerTimes, this.primaryLayer, frameCount);
		timeKeys = MapUtils.buildTimeKeys(layerTimes, this.primaryLayer, this.layers, frameCount);
	}
	
	public void setListener(OverlayListener listener)
	{
		this.listener = listener;
		if (this.listener != null)
		{
			this.listener.onDatesReady(dates);	
			updateTiles();		
		}
	}
	
	private void updateTiles()
	{
		// Determine the zoom level and viewable tiles
		zoomLevel = (int)Math.ceil(map.getCameraPosition().zoom);		
		visibleRegion = map.getProjection().getVisibleRegion();
		
		LatLng neLatLngBounds = visibleRegion.latLngBounds.northeast;
		LatLng swLatLngBounds = visibleRegion.latLngBounds.southwest;
		// With the zoom rounded up, for example 7.2 to 8, the view's corners are converted to tile
		// coordinates at that level.
		northEastPoint = MapUtils.latLngToTile(neLatLngBounds, zoomLevel);
		southWestPoint = MapUtils.latLngToTile(swLatLngBounds, zoomLevel);
		
		// Tile y grows southward, so the northeast corner has the smaller y. Example: ne (5,10)
		// and sw (3,12) give 3 columns and 3 rows, so 9 tiles per time key.
		columns = (northEastPoint.x - southWestPoint.x) + 1;
		rows = (southWestPoint.y - northEastPoint.y) + 1;
				
		ArrayList<TileKey> keys = new ArrayList<TileKey>();
		// Keys are ordered by time key, then column, then row; every time key requests the same
		// grid.
		for (String timeKey: timeKeys)
		{
			for (int x = southWestPoint.x; x <= northEastPoint.x; x++)
			{
				for (int y = northEastPoint.y; y <= southWestPoint.y; y++)
					keys.add(new TileKey(x, y, zoomLevel, layers, layerStyle, timeKey));
			}
		}
		
		// build lat/lon bounds from tiles 
		double[] southWestTile = MapUtils.getTileBounds(southWestPoint.x, southWestPoint.y, zoomLevel); // covers bottom-left of view
		double[] northEastTile = MapUtils.getTileBounds(northEastPoint.x, northEastPoint.y, zoomLevel); // covers top-right of view
		// The bounds span the outer edges of the corner tiles, so they describe the whole composed
		// bitmap, which can reach past the visible region.
		bounds = new LatLngBounds(new LatLng(-southWestTile[2], southWestTile[1]), new LatLng(-northEastTile[0], northEastTile[3]));
		
		// Registering before requesting lets the tile callbacks for these keys reach this mosaic.
		TileDownloader.getInstance().setListener(this);
		TileDownloader.getInstance().requestTiles(keys, layers, layerStyle);
	}
	
	@Override
	public synchronized void onTileLoaded(TileKey tile, byte[] tileBytes)
	{
		final int expectedTiles = (columns * rows);
		
		// The downloader's threads call in one at a time, so only the first callback creates the map.
		if (pendingTiles == null)
			pendingTiles = new HashMap<String, ArrayList<TileKey>>();
		
		synchronized (pendingTiles)
		{	
			ArrayList<TileKey> tiles = pendingTiles.get(tile.getTime());
			if (tiles == null)
				tiles = new ArrayList<TileKey>();
		
			tiles.add(tile);
			pendingTiles.put(tile.getTime(), tiles);
			
			// A frame is composed only when all columns * rows tiles of its time have arrived; the
			// entry is removed first so a later batch for that time starts a new group.
			if (tiles.size() == expectedTiles)
			{
				pendingTiles.remove(tile.getTime());
				composeTiles(tiles);
			}
		}
	}
	
	private void composeTiles(ArrayList<TileKey> tiles)
	{
		int x;
		int y;
		byte[] bytes;
		
		Bitmap bitmap;
		
		// Each tile gets a 128-pixel cell, so the 3 by 3 example gives a 384 by 384 bitmap.
		bitmap = MapUtils.createBitmap(columns * 128, rows * 128, Bitmap.Config.ARGB_8888);
		if (bitmap != null)
		{
			final Canvas c = new Canvas(bitmap);
			
			for (TileKey tile: tiles)
			{
				x = tile.getTileX();
				y = tile.getTileY();
				
				// Cells are offset from the west column and north row; a tile at x 5 with west
				// column 3 lands at sx 256.
				int sx = (x - southWestPoint.x) * 128;
				int sy = (y - northEastPoint.y) * 128;
				srcRect.set(0, 0, 255, 255);
				dstRect.set(sx, sy, sx + 128, sy + 128);
				
				// A tile missing from the disk cache or failing to decode leaves its cell undrawn,
				// and the frame is still delivered.
				bytes = TileDiskCache.loadTile(tile);
				if (bytes != null)
				{
					Bitmap tileBitmap = MapUtils.decodeBitmap(bytes, 0, bytes.length);
					
					if  (tileBitmap != null)
					{
						c.drawBitmap(tileBitmap, srcRect, dstRect, paint);
						tileBitmap.recycle();
					}
				}
			}
		}		
		// Every tile in the list shares one time key, so the first gives the frame's time.
		deliverBitmap(bitmap, tiles.get(0).getTime());
	}
	
	private void deliverBitmap(final Bitmap bitmap, final String time)
	{
		if ((listener != null) || (bitmap == null))
		{
			Context context = MapLayerManager.getInstance().getContext();
			
			new Handler(context.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					// The tag is the frame's position in timeKeys, or -1 if the time is not
					// found.
					int tag = timeKeys.indexOf(time);
					
					// The bitmap is recycled as soon as onBitmapReady returns, so the listener
					// must draw or copy it within that call.
					if (listener != null)
						listener.onBitmapReady(bitmap, tag, bounds);
					if (bitmap != null)
						bitmap.recycle();
				}
			});
		}
		else
		{
			bitmap.recycle();
		}
	}
}
