/*
 * Base type for ad vendors: subclasses set enabled during configuration and implement the three
 * lifecycle calls, while setLocation does nothing unless overridden.
 */
package unnamed;

import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

public abstract class AdVendor {

	protected ViewGroup container;
	protected boolean enabled = false;

	public void setLocation(LatLng latLng) {
	}

	public abstract void pause();
	public abstract void resume();
	public abstract void destroy();
}
