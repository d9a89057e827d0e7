// The host's runner: Robolectric, hosting the app's services and activities (ServiceHost,
// ActivityHost), with the stand-in server started before the application is created. The
// server's classes (and Gson, which it shares with the app) are loaded once for the whole JVM,
// outside Robolectric's sandboxes, so a test sees the same server state as the app.
package stubhost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    // Every run hosts the app's services, activities and the other apps' services as Android does
    // (ServiceHost, ActivityHost, PackageHost). (buildGlobalConfig is never asked: Robolectric's
    // default global config is always set.)
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.add(ServiceHost.class);
        shadows.add(ActivityHost.class);
        shadows.add(PackageHost.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Naming a class too keeps these sandboxes apart from plain Robolectric ones, whose
        // configuration compares equal otherwise (packages are left out of the comparison).
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StubServer.class)
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
