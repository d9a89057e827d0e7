// The host's runner: Robolectric, hosting the app's services (ServiceHost), with the stand-in
// server started before the application is created. The server's classes (and Gson, which it
// shares with the app) are loaded once for the whole JVM, outside Robolectric's sandboxes, so a
// test sees the same server state as the app. Each test class runs in a sandbox of its own, as a
// process of its own: the app's static state does not carry over from another class's tests.
// Each test starts the app as a phone does after the process is gone, too: the singletons, late
// messages and hosted services an earlier test of the class left are dropped before the
// application is created.
package stubhost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowPausedLooper;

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

    // Every run hosts the app's services (ServiceHost) and the back key (BackKey) as Android does.
    // (A global config is not read: Robolectric's default one is set before any runner could
    // build its own.)
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{ServiceHost.class, ServiceHost.PlayStore.class, BackKey.class};
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Replies the earlier test's app still had in flight land within moments; its process
        // would be gone, so they are dropped with its other messages.
        Thread.sleep(500);
        sandbox.bootstrappedClass(ShadowPausedLooper.class).getMethod("resetLoopers").invoke(null);
        for (String name : appClasses()) {
            Class<?> cls = Class.forName(name, false, sandbox.getRobolectricClassLoader());
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls && Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Robolectric resets only its own shadows between tests.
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

    /**
     * The names of the classes the app ships: its own (with the stand-ins), from the build's output,
     * and the support library's (LocalBroadcastManager keeps the receivers of an earlier test).
     */
    private static List<String> appClasses() throws Exception {
        Path supportJar = Paths.get(LocalBroadcastManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileSystem support = FileSystems.newFileSystem(supportJar)) {
            List<String> names = classNames(Paths.get("target/classes"));
            names.addAll(classNames(support.getPath("/")));
            return names;
        }
    }

    private static List<String> classNames(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(root::relativize).map(Path::toString).filter(file -> file.endsWith(".class"))
                    .map(file -> file.substring(0, file.length() - 6).replace('/', '.')).collect(Collectors.toList());
        }
    }
}
