// Stand-in for the FreeWheel ad SDK's IAdManager, an ad service that is not rebuilt.
package tv.freewheel.ad.interfaces;

import android.location.Location;

public interface IAdManager {
    void setLocation(Location location);
}
