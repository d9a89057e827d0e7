// Stand-in for the Google Play licensing library's LicenseChecker, which asks the Play Store's
// licence service whether this install is licensed. The stand-in always refuses: every check
// answers "not licensed" (the library's dontAllow path), on the main thread.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseCheckerWrapper {
    /** The library's Policy.NOT_LICENSED reason code. */
    private static final int NOT_LICENSED = 0x0231;

    public LicenseCheckerWrapper(Context context, UtilServerManagedPolicy policy, String publicKey) {
    }

    public void checkAccess(final LicenseCheckCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onNotLicensed(NOT_LICENSED);
            }
        });
    }

    public void destroy() {
    }
}
