/*
 * Base tracker whose lifecycle hooks and setLocation do nothing unless overridden. It also
 * provides helpers that substitute placeholder keys inside config string values.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

public abstract class AnalyticsTracker2 {

	protected boolean enabled = false;
	protected JsonObject config;
	
	public void onCreate(Activity activity) {
	}
	
	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}
	
	public void setLocation(LatLng latLng) {
	}
	
    /**
     * Returns dest when src is null, src when dest is empty, and otherwise an object in which each
     * dest key maps to its string value after substitution; e.g. src {"$platform":"android"} with
     * dest {"p":"$platform-x"} gives {"p":"android-x"}.
     */
    public JsonObject mergeConfig(JsonObject src, JsonObject dest) {
		
    	JsonObject returnObject = dest;
		
		if (src != null) {
			if (JsonUtils.isEmptyObject(dest)) {
				returnObject = src;			
			} else {
				returnObject = (dest != null) ? JsonUtils.copyObject(dest) : new JsonObject();
		        for (String key : JsonUtils.keySet(dest)) {
		        	String value = JsonUtils.getString(dest, key);
		        	returnObject.addProperty(key, substitute(src, value));
		        }		
			}
		}
				
		return returnObject;
    }
    
    /**
     * Replacements apply in key-set order, so text inserted by an earlier key can be replaced
     * again by a later one.
     */
    public String substitute(JsonObject params, String value) {
        for (String key : JsonUtils.keySet(params)) {
            String replacement = JsonUtils.getString(params, key);
            value = StringUtils.replaceAllLiteral(value, key, replacement);
        }
        
        return value;
    }
}
