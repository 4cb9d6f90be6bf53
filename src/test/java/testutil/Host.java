package testutil;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.StubServer;

/**
 * The host's part, before the first test of the run (and the start command): the deployment keys,
 * which the app reads once, and the VM name a device reports, by which Retrofit calls back on the
 * main thread as on Android.
 */
public class Host extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StubServer.ensureKeys();
        System.setProperty("java.vm.name", "Dalvik");
    }
}
