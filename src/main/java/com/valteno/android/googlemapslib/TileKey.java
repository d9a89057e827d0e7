/*
 * Holds the coordinates, zoom, layers, styles and time of one tile and builds its request URL
 * once, in the constructor, from the host given by MapLayerManager; equals compares all of these
 * fields.
 */
package com.valteno.android.googlemapslib;

import java.util.Locale;

/**
 * An object for storing the necessary fields which make up a Url request.
 * 
 *
 */
class TileKey {	
	
	private int tileX;
    private int tileY;
    private int zoom;
    
    private String layers;
    private String styles;
    private String url = null;
	
	private String time;
    
    public TileKey(int x, int y, int zoom, String layers, String styles, String time) {
    	
    	this.tileX = x;
    	this.tileY = y;
    	this.zoom = zoom;
		this.layers = layers;
		this.styles = styles;
		this.time = time;
		
		// The URL is fixed here, so a later change of host does not reach keys that already exist.
		buildUrl();
		
    }
    
    private void buildUrl() {
    	
    	String[] layersarray = layers.split(",");
		String host = MapLayerManager.getInstance().getHost();
		
		// A single layer, such as "a", uses the tile path with the layer and time in the path; a
		// comma list such as "a,b" uses the comptile path with LAYERS and TIMES as query values.
		if(layersarray.length == 1) {
			
			String stylestring = "";
			
			// The style parameter opens the query with ? here because this path has no query yet,
			// while below it is joined with & after LAYERS and TIMES.
			if ((styles != null) && (styles.length() > 0)) {
				stylestring = String.format("?STYLE=%s", styles);
			}
			
			// Locale.US, as in WmsTileProvider, keeps the zoom and tile numbers as ASCII digits
			// whatever the device locale.
			url = String.format(Locale.US, "http://%s/swarmweb/tile/%s/%s/%d/%d/%d.png%s", host, layers, time, zoom, tileX, tileY, stylestring);
			
		} else {
			
			String stylestring = "";
			
			if ((styles != null) && (styles.length() > 0)) {
				stylestring = String.format("&STYLES=%s", styles);
			}
			
			url = String.format(Locale.US, "http://%s/swarmweb/comptile/%d/%d/%d.png?LAYERS=%s&TIMES=%s%s", host, zoom, tileX, tileY, layers, time, stylestring);
		}
    	
    }
    
    public int getTileX() {
    	return tileX;
    }
    
    public int getTileY() {
    	return tileY;
    }
    
    public int getZoom() {
    	return zoom;
    }
    
    public String getLayers() {
    	return layers;
    }
    
    public String getUrl() {
    	return url;
    }

    public String getTime() {
    	return time;
    }
    
    @Override
    public boolean equals(Object obj) {
    	
    	boolean equal = false;
    	
    	if(this == obj) {
    		equal = true;
    	} else if(!(obj instanceof TileKey)) {
    		equal = false;
    	} else {
    		
    		TileKey key = (TileKey)obj;
    		
    		boolean sameX = (tileX == key.tileX);
    		boolean sameY = (tileY == key.tileY);
    		boolean sameZ = (zoom == key.zoom);
			boolean sameL = layers.equals(key.layers);
			boolean sameT = time.equals(key.time);

    		// A null styles equals only another null styles; otherwise the styles are compared
    		// with equals.
    		if(styles != null) {
    			equal = (sameX && sameY && sameZ && sameL && sameT && styles.equals(key.styles));
    		} else {
    			equal = (sameX && sameY && sameZ && sameL && sameT && (key.styles == null));
    		}
    	}
    	
    	return equal;
    } 

}
