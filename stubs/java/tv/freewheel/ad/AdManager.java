// Stand-in for the FreeWheel ad SDK's AdManager, an ad service that is not rebuilt: it keeps the
// location it is given and requests no ads.
package tv.freewheel.ad;

import android.content.Context;
import android.location.Location;

import tv.freewheel.ad.interfaces.IAdManager;

public class AdManager implements IAdManager {
    private static AdManager instance;

    private Location location;

    public static synchronized IAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }
}
