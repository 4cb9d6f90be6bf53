/*
 * Runs the SDK manager's account calls against a stub server: order sync, purchase checks, the
 * device list, the book list and device unbinding. Each call gets a Result callback that keeps
 * either the data or the failure state. The await helper polls until one of the two arrives and
 * then asserts that no failure came. Purchases are added to the server between two syncs, so only
 * the second sync can see them.
 */
package com.velvalix.frame.diandu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.DeviceInfo;
import com.velvalix.frame.diandu.callback.ReqCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class PRSDKManagerTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Library.start();
    }

    @After
    public void stopServer() {
        Library.stop(server);
    }

    /** Records what one request reports. */
    static class Result<T> implements ReqCallBack<T> {
        T data;
        Integer failure;

        public void onReqSuccess(T data) {
            this.data = data;
        }

        public void onReqFailed(int state, String msg) {
            failure = state;
        }

        boolean done() {
            // Done as soon as either field is set, so a success that delivers null data is never
            // counted as done.
            return data != null || failure != null;
        }
    }

    /**
     * Asserting that failure is null before returning makes a failed request fail the test, with
     * the failure state shown as the unexpected value.
     */
    private static <T> T await(Result<T> result) throws Exception {
        Await.until(result::done);
        assertEquals(null, result.failure);
        return result.data;
    }

    @Test
    public void syncOrderBindsThisDeviceAndOnlyPurchasedBooksAreBought() throws Exception {
        PRSDKManager sdk = PRSDKManager.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), "ak1");

        Result<String> sync = new Result<>();
        sdk.syncOrder("u1001", sync);
        await(sync);
        assertFalse(sdk.hasBuy("1001"));
        List<String> devices = new ArrayList<>();
        for (DeviceInfo device : sdk.getDevices()) {
            devices.add(device.getDev_id());
        }
        // After the first sync the stub is expected to list two devices for u1001, and pad-00a1
        // must be one of them.
        assertEquals(2, devices.size());
        assertTrue(devices.contains("pad-00a1"));

        server.recordPurchase("u1001", "1001");
        // The second purchase is recorded with a time one second in the past. After the resync,
        // hasBuy must be true for 1001, which was recorded at the current time, and false for
        // 1002.
        server.recordPurchase("u1001", "1002", System.currentTimeMillis() - 1000);
        Result<String> resync = new Result<>();
        sdk.syncOrder("u1001", resync);
        await(resync);
        assertTrue(sdk.hasBuy("1001"));
        assertFalse(sdk.hasBuy("1002"));

        Result<BookList> books = new Result<>();
        sdk.getAllBookList("u1001", books);
        BookList list = await(books);
        assertEquals("1001", list.booklist.get(0).grade.get(0).textbooks.get(0).book_id);

        Result<Object> unbind = new Result<>();
        sdk.removeDevices("u1001", Collections.singletonList("pad-00a1"), unbind);
        await(unbind);
        // Unbinding is checked on the server's own device list, which must drop from two devices
        // to one.
        assertFalse(server.deviceIds("u1001").contains("pad-00a1"));
        assertEquals(1, server.deviceIds("u1001").size());
    }
}
