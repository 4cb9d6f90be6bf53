/*
 * Checks the Mine screen's device list against the stub platform for a logged-in reader with
 * point-read activated and one registered device. The second test replaces the system properties
 * so that the sign key read outside the stub server's threads differs from the server's, then
 * expects the error toast and no adapter. stop restores the properties captured when the test
 * instance was built before stopping the server, so the override does not outlive its test.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import com.pelviro.digitallibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Properties;

import server.StubServer;
import testutil.Await;
import testutil.Library;

/** The textbook platform through HttpUtil (plain JSON, signed requests), as the Mine screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceTest {
    private StubServer server;
    /**
     * The Properties object in place when the instance is created, put back in stop.
     */
    private final Properties properties = System.getProperties();

    @Before
    public void start() throws Exception {
        server = Library.start();
        Library.login(server, "reader", "reader123");
        Library.activatePointRead();
        // The single device the list must show.
        server.registerDevice("1001", "dev-1", "Li Lei's pad");
    }

    @After
    public void stop() {
        System.setProperties(properties);
        Library.stop(server);
    }

    @Test
    public void listsTheDevicesThePlatformKnows() throws Exception {
        MyDevice screen = Robolectric.buildActivity(MyDevice.class).setup().get();
        GridView grid = screen.findViewById(R.id.grid_mydevice);
        // The list arrives from the server asynchronously, so the adapter is polled for.
        Await.until(() -> grid.getAdapter() != null);

        assertEquals(1, grid.getAdapter().getCount());
        Map<?, ?> device = (Map<?, ?>) grid.getAdapter().getItem(0);
        assertEquals("dev-1", device.get("deviceid"));
        assertEquals("Li Lei's pad", device.get("devicename"));
        // The type is not given at registration and comes back as "0".
        assertEquals("0", device.get("devicetype"));
    }

    @Test
    public void clientSigningWithAnotherKeyIsRefused() throws Exception {
        // The client's deployment has another sign key than the platform (whose threads are "stub-server").
        System.setProperties(new Properties(properties) {
            @Override
            public String getProperty(String key) {
                // Threads named stub-server still read the real key, so only the client signs with
                // the other one and the server's check fails.
                if (key.equals("frame.key.YOUR_SIGN_KEY") && !Thread.currentThread().getName().equals("stub-server")) {
                    return "not-the-platform-key";
                }
                return super.getProperty(key);
            }
        });
        MyDevice screen = Robolectric.buildActivity(MyDevice.class).setup().get();
        Await.until(() -> "设备列表请求参数异常".equals(ShadowToast.getTextOfLatestToast()));
        // A refused list request leaves the grid without an adapter.
        assertNull(((GridView) screen.findViewById(R.id.grid_mydevice)).getAdapter());
    }
}
