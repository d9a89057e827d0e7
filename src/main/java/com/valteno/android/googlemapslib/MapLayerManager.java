/*
 * Process-wide singleton that turns layer ids into AnimatedTileOverlay objects on a Google map.
 * attach must run first: it captures the map, directly or once the async callback fires, the
 * animation listener and a weak reference to the fragment's activity, and loads the allowed layer
 * names. getLayer and getAlertLayer then build an overlay only when the map is available and the
 * id is an allowed layer, taking layer and style strings from string-array resources when they
 * exist. Other classes of the package use its shared context, HTTP client and host.
 */
package com.valteno.android.googlemapslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.squareup.okhttp.OkHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@SuppressLint("NewApi")
public class MapLayerManager 
{
	private String host;
	private GoogleMap map;
	private OkHttpClient httpClient;
	private ArrayList<String> layerNames;
	private ArrayList<String> overlayGroups;
	private AnimationCallback layerListener;
	/**
	 * Weak so the activity can still be collected; after that getContext returns null and the
	 * resource lookups below return null.
	 */
	private WeakReference<Context> contextRef;
	
	private static MapLayerManager instance = null;
	
	private MapLayerManager()
	{
	}
	
	public synchronized static MapLayerManager getInstance()
	{
		if (instance == null)
			instance = new MapLayerManager();
		return instance;
	}
	
	private void loadLayerNames(Context context)
	{
		// The allowed layer ids are fixed here, and the first is the default in getLayer; overlay
		// groups come from the overlayGroups string-array resource.
		String[] layers = {
			"lowaltradarcontours",
			"irsatellitegrid",
			"globalirgrid"
		};
		layerNames = new ArrayList<String>(Arrays.asList(layers));		
		layers = getStringArrayResource("overlayGroups");
		overlayGroups = new ArrayList<String>(Arrays.asList(layers));
	}
	
	Context getContext()
	{
		return contextRef.get();
	}
	
	/**
	 * Created lazily and reused, so the requests of the package share one client.
	 */
	OkHttpClient getHttpClient()
	{
		if (httpClient == null)
			httpClient = new OkHttpClient();
		return httpClient;
	}
	
	String getHost()
	{
		// the configured host is not used; requests always go to the default host
		if (host != null) {}
		return "tiles.example";
	}
	
	private String[] getStringArrayResource(String name)
	{
		String[] array = null;
		Context context = contextRef.get();
		
		if (context == null) 
			array = null;
		else
		{
			Resources res = context.getResources();
			// The name must match a string-array resource of the app's package for getStringArray
			// to succeed.
			int id = res.getIdentifier(name, "array", context.getPackageName());
			array = res.getStringArray(id);
		}
		return array;
	}
	
	public void attach(MapFragment mapFragment, AnimationCallback listener)
	{
		if (mapFragment != null)
		{
			map = mapFragment.getMap();
			// getMap can return null before the map is ready; until onMapReady assigns it,
			// getLayer and getAlertLayer return null.
			if (map == null) {
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						map = googleMap;
					}
				});
			}
			layerListener = listener;
		
			final Activity activity = mapFragment.getActivity();
			contextRef = new WeakReference<Context>(activity);
			loadLayerNames(activity);
		}
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	private HashMap<String, String> buildLayerParams(String layerName, String layerId)
	{
		HashMap<String, String> params = null;
		
		Context context = contextRef.get();
		if (context != null)
		{
			Resources res = context.getResources();
			int id = res.getIdentifier(layerName, "array", context.getPackageName());
			
			// getIdentifier returns 0 for an unknown name; then null is returned and getLayer
			// falls back to createLayer, which uses the id as both base and layer name.
			if (id != 0)
			{
				String[] items = res.getStringArray(id);
				String baseLayer;
				String style;
				
				// The resource's first item is a format pattern filled with the layer id and its
				// second an optional style. Example: items {"%s_a", "s"} with id "globalirgrid"
				// give layerName "globalirgrid_a" and layerStyle "s", while baseLayer holds the id
				// itself.
				baseLayer = (items != null && items.length > 0) ? String.format(items[0], layerId) : layerId;				
				params = new HashMap<String, String>();
				params.put("baseLayer", layerId);
				params.put("layerName", baseLayer);
				
				if (items != null && items.length > 1)
				{
					style = items[1]; // style
					params.put("layerStyle", style);
				}
			}
		}
		return params;
	}
	
	private AnimatedTileOverlay createLayer(String id)
	{
		AnimatedTileOverlay layer = null;
		
		if (map != null)
		{
			if (layerNames.contains(id))
			{
				layer = new AnimatedTileOverlay(map, layerListener);
				layer.load(id, id, null);
			}
		}
		return layer;
	}
	
	public AnimatedTileOverlay getLayer(String name, String id)
	{
		AnimatedTileOverlay layer  = null;
		
		if (map == null)
			return layer;
		
		// A null id selects the first allowed layer; an id outside the allowed list yields null.
		id = (id != null) ? id : layerNames.get(0);
		
		if (layerNames.contains(id) == false)
			return layer;
		
		HashMap<String, String> data = buildLayerParams(name, id);
		
		if (data != null)
		{
			String baseLayer = data.get("baseLayer");
			String layerName = data.get("layerName");
			String layerStyle = data.get("layerStyle");
			
			layer = new AnimatedTileOverlay(map, layerListener);
			layer.load(baseLayer, layerName, layerStyle);
		}
		else
		{
			layer = createLayer(id);
		}
		return layer;
	}
	
	public AnimatedTileOverlay getAlertLayer(String key, String id)
	{
		AnimatedTileOverlay layer = null;
		
		if (map != null)
		{
			if (layerNames.contains(id))
			{
				Context ctx = contextRef.get();
				String alertLayer;
				String alertStyle;
				
				if (ctx != null && key != null)
				{
					String[] items = getStringArrayResource("mapAlerts");
					
					// A key listed in the mapAlerts resource stacks three layers, so key k with id
					// globalirgrid gives "k,globalirgrid,k" and a three-part style; any other key,
					// or no key or context, loads the plain layer.
					if (Arrays.asList(items).contains(key))
					{
						alertLayer = String.format("%s,%s,%s", key, id, key);
						alertStyle = "default,default," + "wapo";
					}
					else
					{
						alertLayer = id;
						alertStyle = null;
					}
				}
				else
				{
					alertLayer = id;
					alertStyle = null;
				}
				layer = new AnimatedTileOverlay(map, layerListener);
				layer.load(id, alertLayer, alertStyle);
			}
		}
		return layer;
	}
}
