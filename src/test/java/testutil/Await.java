package testutil;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: the app's network callbacks are posted to it. */
public class Await {

    public static void until(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before checking so callbacks posted since the last check have run.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Gives background threads time to post their callbacks.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
