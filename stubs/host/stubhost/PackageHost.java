// The host's part for the phone's package manager: besides the app's own components it finds the
// services of the other apps on the phone that ServiceHost answers (the Play Store's billing
// service), as a phone with those apps installed does.
package stubhost;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageHost extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        List<ResolveInfo> found = super.queryIntentServices(intent, flags);
        Class<? extends Service> otherApp = ServiceHost.otherApp(intent);
        if (found.isEmpty() && otherApp != null) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = intent.getPackage();
            info.serviceInfo.name = otherApp.getName();
            found = new ArrayList<>(List.of(info));
        }
        return found;
    }
}
