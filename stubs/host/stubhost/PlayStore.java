// The host's part for the Play Store app on the phone: its in-app billing service answers the
// billing bind intent (ServiceHost binds the app to that stand-in). Robolectric's package manager
// knows no other app, so without this the app's query for the service finds none and billing is
// never set up.
package stubhost;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PlayStore extends ShadowApplicationPackageManager {
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        if (BILLING_BIND.equals(intent.getAction()) && "com.android.vending".equals(intent.getPackage())) {
            ResolveInfo billing = new ResolveInfo();
            billing.serviceInfo = new ServiceInfo();
            billing.serviceInfo.packageName = "com.android.vending";
            billing.serviceInfo.name = InAppBillingService.class.getName();
            return Collections.singletonList(billing);
        }
        return super.queryIntentServices(intent, flags);
    }
}
