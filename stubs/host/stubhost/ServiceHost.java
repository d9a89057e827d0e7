// The host's part for the app's own services, as Android does it: startService creates the
// service once and delivers onStartCommand; bindService with BIND_AUTO_CREATE creates it and
// hands its binder to the connection; when the last connection of a service that was not
// started is unbound, the service is destroyed. Robolectric alone only records these calls.
// A bind intent for another app's service is answered by that app's stand-in (the Play Store's
// billing service), and the package manager finds that service (PlayStore); other intents that
// name no class of this app keep Robolectric's behaviour.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Set<Class<? extends Service>> started = new HashSet<>();
    private static final Map<ServiceConnection, Class<? extends Service>> connections = new HashMap<>();
    private static int startId;

    /** Services of other apps on the phone, by the action of their bind intent. */
    private static final Map<String, Class<? extends Service>> otherApps = Map.of(
            "com.android.vending.billing.InAppBillingService.BIND", InAppBillingService.class);

    @Resetter
    public static void reset() {
        running.clear();
        started.clear();
        connections.clear();
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T running(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        return (controller == null) ? null : serviceClass.cast(controller.get());
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Class<? extends Service> serviceClass = serviceClass(intent);
        if (serviceClass != null) {
            post(() -> {
                started.add(serviceClass);
                controller(serviceClass, intent).withIntent(intent).startCommand(0, ++startId);
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        if (serviceClass == null) {
            return super.stopService(intent);
        }
        boolean wasStarted = started.remove(serviceClass);
        destroyIfUnused(serviceClass);
        return wasStarted;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        if (serviceClass == null) {
            return super.bindService(intent, connection, flags);
        }
        // Without BIND_AUTO_CREATE, a service that is not running gets no binding and false here;
        // Android records such a binding, returns true and connects it once the service is
        // created.
        if (!running.containsKey(serviceClass) && (flags & Context.BIND_AUTO_CREATE) == 0) {
            return false;
        }
        Service service = controller(serviceClass, intent).get();
        // onBind is called on every bind here; Android calls it once per distinct intent and hands
        // later connections the cached binder.
        IBinder binder = service.onBind(intent);
        connections.put(connection, serviceClass);
        ComponentName name = new ComponentName(service, serviceClass);
        post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Class<? extends Service> serviceClass = connections.remove(connection);
        if (serviceClass == null) {
            super.unbindService(connection);
            return;
        }
        // Unbinding the last connection goes straight to onDestroy here; Android first calls the
        // service's onUnbind.
        destroyIfUnused(serviceClass);
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        // A service that called stopSelf stays alive here until its next start or bind destroys
        // it; Android destroys it at once when nothing is bound.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        return controller;
    }

    private static void destroyIfUnused(Class<? extends Service> serviceClass) {
        if (!started.contains(serviceClass) && !connections.containsValue(serviceClass)) {
            ServiceController<? extends Service> controller = running.remove(serviceClass);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // A bare action is enough to reach another app's service here; Android throws for a
            // service intent with neither component nor package when the app targets API 21 or
            // later.
            return (intent.getAction() == null) ? null : otherApps.get(intent.getAction());
        }
        try {
            Class<?> cls = Class.forName(component.getClassName(), false, RuntimeEnvironment.getApplication().getClassLoader());
            return Service.class.isAssignableFrom(cls) ? cls.asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The package manager of a phone with the Play Store: other apps' services resolve. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PlayStore extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
            Class<? extends Service> serviceClass = (intent.getComponent() == null && intent.getAction() != null)
                    ? otherApps.get(intent.getAction()) : null;
            if (serviceClass == null) {
                return super.queryIntentServices(intent, flags);
            }
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            // The package comes from the intent, so it is null when the intent names none; Android
            // reports the package that owns the service.
            info.serviceInfo.packageName = intent.getPackage();
            info.serviceInfo.name = serviceClass.getName();
            return List.of(info);
        }
    }
}
