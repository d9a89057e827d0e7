/*
 * Reports whether the GPS and network location providers are switched on, asking the
 * LocationManager service obtained from the caller's context.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

public final class LocationProviderUtils {

    private static AlertDialog dialog = null;
    /**
     * Closes the dialog for any button id, since the switch has only a default branch.
     */
    private static DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            switch (id) {
                default:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * context must not be null; the answer reflects the provider setting at the moment of the
     * call.
     */
    public static boolean isGpsEnabled(Context context) {
        final LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        final LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
