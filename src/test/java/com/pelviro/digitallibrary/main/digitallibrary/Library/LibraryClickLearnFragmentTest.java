package com.pelviro.digitallibrary.main.digitallibrary.Library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.config.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class LibraryClickLearnFragmentTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Library.start();
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    @Test
    public void textbookListCarriesThePowertimeOfARecordedPurchase() throws Exception {
        Library.login(server, "reader", "reader123");
        Library.activatePointRead();
        // the SDK's user: md5 of product code, activity code and user id, as the order sync sends it
        String uid = GloabFunc.md5("P-TEST" + "A-TEST" + new SysConfigDao(app).getUserId()).toLowerCase();
        server.recordPurchase(uid, "1001", 1893456000000L);
        PRSDKManager.getInstance().init(app, Settings.key("YOUR_APP_ID"));
        LibraryClickLearnFragment.termBeansListCache = null;

        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        library.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new LibraryClickLearnFragment()).commitNow();
        Await.until(() -> LibraryClickLearnFragment.termBeansListCache != null);

        BookList.TermBean term = (BookList.TermBean) LibraryClickLearnFragment.termBeansListCache.get(0).get("item");
        assertEquals("1001", term.textbooks.get(0).book_id);
        assertEquals("1893456000000", term.textbooks.get(0).powertime);
    }
}
