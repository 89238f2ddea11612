package apphost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.Arrays;

import apistub.ApiServer;

/**
 * Part of the host that runs the app under Robolectric (the device stand-in): starts the API
 * replacement before the app's Application boots, gives the package manager a device's signing
 * certificate, and shares the replacement's classes (and so its
 * state) between the Robolectric sandbox and this JVM.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        ApiServer.start();
    }

    /** The test's own {@code @Config} shadows, and the signed package manager. */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] config = super.getExtraShadows(method);
        Class<?>[] all = Arrays.copyOf(config, config.length + 1);
        all[config.length] = SignedPackageManager.class;
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("apistub")
                .build();
    }
}
