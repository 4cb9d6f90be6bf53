package testutil;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.StubServer;

/** Sets the deployment keys, which the app reads once, before the first test of the run. */
public class Keys extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        StubServer.ensureKeys();
    }
}
