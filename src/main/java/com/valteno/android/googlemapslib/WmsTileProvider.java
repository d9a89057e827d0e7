/*
 * Serves map tile URLs for one fixed time key, computed once in the constructor from the layers'
 * valid times. Each getTileUrl call fills the tile's x, y and zoom into the same URL pattern as
 * TileKey.
 */
package com.valteno.android.googlemapslib;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A {@link UrlTileProvider} used to form the Url
 * for each tile request
 *
 */
class WmsTileProvider extends UrlTileProvider {
	
    private String primaryLayer;
    private String layers;
    private String styles;
    private int timeKeyCount = 1;
    
    private String time;
        
    public WmsTileProvider(int width, int height, String primaryLayer, String layers, String styles, HashMap<String, ArrayList<String>> timesByLayer ) {
		
    	super(width, height);

        this.primaryLayer = primaryLayer;
		this.layers = layers;
		this.styles = styles;

        // The other layers' times are first matched to the primary layer's times, before the
        // latest one is picked.
        HashMap<String, ArrayList<String>> filtered = MapUtils.filterTimes(timesByLayer, this.primaryLayer);
        // With timeKeyCount 1, each listed layer contributes its latest filtered time; for layers
        // "a,b" the key is those two times joined by a comma.
        ArrayList<String> timeKeys = MapUtils.buildTimeKeys(filtered, this.primaryLayer, this.layers, timeKeyCount);

		time = timeKeys.get(timeKeys.size()-1);

	}

	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		String urlstring;
		String[] layersarray = layers.split(",");
		String host = MapLayerManager.getInstance().getHost();
		if (layersarray.length == 1) {
			String stylestring = "";
			if ((styles != null) && (styles.length() > 0)) {
				stylestring = String.format("?STYLE=%s", styles);
			}
			urlstring = String.format(Locale.US, "http://%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s", host, layers, time, zoom, x, y, stylestring);
		} else {
			String stylestring = "";
			if ((styles != null) && (styles.length() > 0)) {
				stylestring = String.format("&STYLES=%s", styles);
			}
			urlstring = String.format(Locale.US, "http://%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s", host, zoom, x, y, layers, time, stylestring);
		}
		// A string that fails to parse as a URL yields null instead of an exception.
		URL url = null;
		try {
			url = new URL(urlstring);
		}
		catch (MalformedURLException e) {
		}
		return url;
	}
}
