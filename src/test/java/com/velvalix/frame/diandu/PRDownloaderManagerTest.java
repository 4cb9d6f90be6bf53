/*
 * Checks the book download manager against a stub server that is started for each test, and
 * records every download state posted on the default EventBus. The test object registers itself as
 * a subscriber before each test and unregisters before the server stops, so `states` holds only
 * the states from that test's downloads. One test takes a paused book through resume, completion,
 * unzipping and deletion; the other asks for a book id the server lacks and waits for state 5.
 */
package com.velvalix.frame.diandu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.PRDownloadInfo;
import com.velvalix.frame.diandu.config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StubServer;
import testutil.Await;
import testutil.Library;
import testutil.Textbooks;

@RunWith(RobolectricTestRunner.class)
public class PRDownloaderManagerTest {
    private StubServer server;
    /**
     * A synchronized list, because EventBus delivers each event on the thread that posts it, while
     * the test thread reads the list inside Await.until.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());

    @Subscribe
    public void onDownload(PRDownloadInfo info) {
        states.add(info.state);
    }

    @Before
    public void start() throws Exception {
        server = Library.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        Library.stop(server);
    }

    @Test
    public void pausedBookResumesDownloadsUnzipsAndIsDeleted() throws Exception {
        PRSDKManager sdk = PRSDKManager.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), "ak1");
        // Gives Robolectric's StatFs shadow block counts for the book directory, so any free-space
        // query there sees nonzero sizes.
        ShadowStatFs.registerStats(AppConfig.bookDir, 100000, 100000, 100000);
        BookList.TextbooksBean book = Textbooks.first("u1001");

        PRDownloaderManager downloader = PRDownloaderManager.getInstance();
        downloader.pauseDownloadOfBookID(book.book_id);
        assertEquals(1, downloader.getDownloadBookState(book.book_id));

        downloader.continueDownloadOfBookID(book.book_id);
        // The download and unzip run asynchronously, so the test waits for state 4 before checking
        // anything. The order of the earlier states is not asserted, only that 1, 6, 2 and 3 each
        // appeared.
        Await.until(() -> states.contains(4));
        assertTrue(states.toString(), states.containsAll(Arrays.asList(1, 6, 2, 3)));
        assertTrue(downloader.isDownloaded(book));
        assertEquals(Collections.singletonList(book.book_id), downloader.getDownloadedBookIds());
        // The unzipped book is expected under pub_cloud/52/<book id> inside the configured book
        // directory, with an audio folder in it.
        File bookDir = new File(AppConfig.bookDir, "pub_cloud/52/" + book.book_id);
        assertTrue(new File(bookDir, "audio").isDirectory());

        // Deleting must remove the directory, clear isDownloaded and empty the downloaded id list.
        downloader.deleteBook(book.book_id);
        assertFalse(bookDir.exists());
        assertFalse(downloader.isDownloaded(book));
        assertTrue(downloader.getDownloadedBookIds().isEmpty());
    }

    @Test
    public void aBookTheServerDoesNotHaveReportsAFailedDownload() throws Exception {
        PRSDKManager sdk = PRSDKManager.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), "ak1");

        PRDownloaderManager.getInstance().download("9999");
        // The wait is the only check in this test; no assertion follows it.
        Await.until(() -> states.contains(5));
    }
}
