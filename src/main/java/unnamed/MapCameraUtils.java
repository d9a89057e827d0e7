package unnamed;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class MapCameraUtils
{
	/**
	 * A null map is ignored. The 100 is the padding, in pixels, kept between the bounds and the
	 * map view's edges.
	 */
	public static void moveCamera(GoogleMap map, LatLngBounds boundsNew, boolean delayedAnim)
	{
		if (map != null)
		{
			// Zoom to the new map bounds
			CameraUpdate camUpdate = CameraUpdateFactory.newLatLngBounds(boundsNew, 100);
			if (delayedAnim)
				map.animateCamera(camUpdate);
			else
				map.moveCamera(camUpdate);
		}
	}
	
	/**
	 * Fits the camera to a fixed box from latitude 20 to 50 and longitude -128 to -60, animated or
	 * immediate.
	 */
	public static void zoomToUsBounds(GoogleMap map, boolean delayedAnim)
	{
		if (map != null)
		{
			// A bounds update can throw IllegalStateException when the map view has not been laid
			// out yet; it is caught here and only printed.
			try
			{
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(50.0, -128.0));
				builder.include(new LatLng(50.0, -60.0));
				builder.include(new LatLng(20.0, -128.0));
				builder.include(new LatLng(20.0, -60.0));
				
				moveCamera(map, builder.build(), delayedAnim);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}
}
