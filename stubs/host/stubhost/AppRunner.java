// The host's runner: Robolectric, hosting the app's services (ServiceHost), with the stand-in server started before the application is
// created. The server's classes (and Gson, which it shares with the app) are loaded once for the
// whole JVM, outside Robolectric's sandboxes, so a test sees the same server state as the app.
package stubhost;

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

    // Every run hosts the app's services as Android does (ServiceHost). (A global config is not
    // read: Robolectric's default one is set before any runner could build its own.)
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{ServiceHost.class, ServiceHost.PlayStore.class};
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
