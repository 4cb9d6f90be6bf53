package testutil;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.StubServer;

/**
 * The host's part, before the first test of the run (and the start command): the deployment keys,
 * which the app reads once, the VM name a device reports, by which Retrofit calls back on the
 * main thread as on Android, and Android's binding of services: bindService creates and binds the
 * app's service and then connects it (Robolectric's real bound services).
 */
public class Host extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // Done once per run, before any app class reads the keys.
        StubServer.ensureKeys();
        System.setProperty("java.vm.name", "Dalvik");
        // Only takes effect if set before Robolectric starts.
        System.setProperty("robolectric.bindRealServices", "true");
    }
}
