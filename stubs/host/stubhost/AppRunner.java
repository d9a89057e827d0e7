// The host's runner: Robolectric, hosting the app's services (ServiceHost), with the stand-in
// server started before the application is created. The server's classes (and Gson, which it
// shares with the app) are loaded once for the whole JVM, outside Robolectric's sandboxes, so a
// test sees the same server state as the app. Each test class runs in a sandbox of its own, as a
// process of its own: the app's static state does not carry over from another class's tests
// (the tests of one class share it, like launches of an app whose process lives on).
package stubhost;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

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

    // Every run hosts the app's services (ServiceHost), the back key (BackKey), the speech
    // engine (Phone.SpeechEngine) and the XML parser (XmlParser) as Android does.
    // (A global config is not read: Robolectric's default one is set before any runner could
    // build its own.)
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{ServiceHost.class, ServiceHost.PlayStore.class, BackKey.class, Phone.SpeechEngine.class, XmlParser.class};
    }

    // Robolectric resets only its own shadows between tests: the host's services start afresh for
    // each test's application, before it is created.
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(ServiceHost.class).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Naming classes keeps these sandboxes apart from plain Robolectric ones and from each
        // other test class's, whose configurations compare equal otherwise (packages are left out
        // of the comparison); the test class's own name stands for no class to leave out.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(StubServer.class)
                .doNotAcquireClass("stubhost.process." + getTestClass().getName())
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
