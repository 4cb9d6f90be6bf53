package com.galtevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelviro.digitallibrary.data.dao.BaseResourceDao;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadService;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;
import com.velvalix.frame.diandu.config.Settings;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class QrBorrowTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Library.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(new SysSettingDao(app).getFileDir(), 100000, 100000, 100000);
        // The scanner's beep (res/raw/beep): Robolectric's player needs to be told it is playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    /** The camera path: the decoder hands the scanned text to handleDecode. */
    private QrCodeCapture scan(String text) {
        QrCodeCapture capture = Robolectric.buildActivity(QrCodeCapture.class).setup().get();
        capture.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return capture;
    }

    private String qr(String bookId) {
        return server.baseUrl() + "/v2/resourceDownloadPage.action?type=1&id=" + bookId;
    }

    /** Scans the book's link and runs the download service it starts, as Android would. */
    private Map<String, Object> borrowAndDownload(String bookId) throws Exception {
        scan(qr(bookId));
        Await.until(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(bookId, service.getStringExtra("bookId"));
        assertEquals(server.baseUrl() + "/v2/", service.getStringExtra("rootUrl"));
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new BookInfoDao(app).findOne(bookId);
    }

    @Test
    public void scannedBookIsBorrowedAndDownloadedWithItsCoverAndLicence() throws Exception {
        Library.login(server, "reader", "reader123");
        Map<String, Object> book = borrowAndDownload("2002");

        File file = new File(book.get("path").toString());
        assertTrue(file.exists());
        assertEquals(Long.parseLong(book.get("fileSize").toString()), file.length());
        assertTrue(new File(book.get("coverPath").toString()).exists());
        assertTrue(book.get("expiredDate").toString().endsWith(" 23:59:59"));
        assertEquals(24, book.get("key").toString().length());
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(app).getBookState("2002"));
        Intent last = null;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("com.pelviro.digitallibrary.book.download".equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals("2002", last.getStringExtra("bookId"));
        assertEquals("100", last.getStringExtra("downloadRate"));

        // The bookshelf page opens it through the bridge, with its licence key.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, new JavaScriptUtil(shelf).openBook("2002"));
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookReadViewShow.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("path"));
        assertEquals(book.get("key"), open.getStringExtra("key"));
        assertFalse(Robolectric.buildActivity(BookReadViewShow.class, open).setup().get().isFinishing());
    }

    // ---- the rules the borrowing rests on ----

    @Test
    public void expiredLoanGetsNoFile() throws Exception {
        Library.login(server, "reader", "reader123");
        Map<String, Object> book = borrowAndDownload("2003");

        assertTrue(new BookInfoDao(app).isExpired(book.get("expiredDate").toString(), new Date(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")));
        assertFalse(new File(book.get("path").toString()).exists());
        assertEquals("借阅已到期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedCopyWhoseLicenceEndedCountsAsExpired() throws Exception {
        Library.login(server, "reader", "reader123");
        borrowAndDownload("2001");
        BookInfoDao dao = new BookInfoDao(app);
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, dao.getBookState("2001"));

        // A day later than the licence allows, stored as DownloadService stores it.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        ContentValues ended = new ContentValues();
        ended.put("expiredDate", AESEncryptUtil.encrypt(yesterday + " 23:59:59", Settings.key("YOUR_LICENSE_AES_KEY")));
        dao.update(ended, " bookId = ? ", "2001");
        assertEquals(BaseResourceDao.BOOK_STATE_EXPIRED, dao.getBookState("2001"));
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(BaseResourceDao.BOOK_STATE_EXPIRED, new JavaScriptUtil(shelf).openBook("2001"));
        assertNull(Shadows.shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void lastCopyLentOutIsRefusedToTheNextReader() throws Exception {
        Library.login(server, "reader", "reader123");
        borrowAndDownload("2004");
        Library.login(server, "guest", "guest123");

        scan(qr("2004"));
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("本书已经全部借出"));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void linkThatIsNoBorrowPageIsRejected() {
        QrCodeCapture capture = scan("http://example.org/somewhere");
        assertEquals("扫描文件不正确，请重新扫描或确认文件", ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }
}
