// The host's runner: Robolectric, hosting the app's services (ServiceHost), with the stand-in server started before the application is
// created. The server's classes (and Gson, which it shares with the app) are loaded once for the
// whole JVM, outside Robolectric's sandboxes, so a test sees the same server state as the app.
package stubhost;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.util.inject.Injector;

import stubserver.StubServer;

public class AppRunner extends RobolectricTestRunner {
    // Every run hosts the app's services as Android does (ServiceHost), on a phone with the Play
    // Store (PlayStore). Robolectric reads its global configuration from the injector's provider.
    private static final Injector INJECTOR = defaultInjector().bind(GlobalConfigProvider.class,
            () -> new Config.Builder().setShadows(ServiceHost.class, PlayStore.class).build()).build();

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass, INJECTOR);
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    // Each test's phone starts with none of the app's services running: Robolectric calls no
    // @Resetter of a shadow that the configuration names.
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.getRobolectricClassLoader().loadClass(ServiceHost.class.getName()).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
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
