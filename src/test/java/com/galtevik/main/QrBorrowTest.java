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
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadService;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;
import com.velvalix.frame.diandu.config.Settings;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;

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

    /** Scans the book's link and returns the download service it starts. */
    private Intent borrow(String bookId) throws Exception {
        scan(qr(bookId));
        Await.until(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(bookId, service.getStringExtra("bookId"));
        assertEquals(server.baseUrl() + "/v2/", service.getStringExtra("rootUrl"));
        return service;
    }

    /** Runs the download service as Android would. */
    private Map<String, Object> download(Intent service) {
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new BookInfoDao(app).findOne(service.getStringExtra("bookId"));
    }

    /**
     * What DownloadService stores from a granted licence (the library server's licence always refuses
     * here): the expiry, to the last second of its day, and the book key, both encrypted.
     */
    private void storeLicence(String bookId, long expiry, String key) throws Exception {
        ContentValues licence = new ContentValues();
        licence.put("expiredDate", AESEncryptUtil.encrypt(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry))
                + " 23:59:59", Settings.key("YOUR_LICENSE_AES_KEY")));
        licence.put("key", AESEncryptUtil.encrypt(key, Settings.key("YOUR_LICENSE_AES_KEY")));
        new BookInfoDao(app).update(licence, " bookId = ? ", bookId);
    }

    /** The licence answers refuse: no book licence, no point-read activation. */
    @Test
    public void scannedBookGetsNoLicenceAndThePointReadStaysOff() throws Exception {
        Library.login(server, "reader", "reader123");
        Map<String, Object> config = new SysConfigDao(app).findOne();
        assertEquals("0", config.get("diandustate"));
        assertEquals("1002", config.get("dianduerrorcode"));
        Map<String, Object> book = download(borrow("2002"));

        assertNull(book.get("key"));
        assertNull(book.get("expiredDate"));
        assertFalse(new File(book.get("path").toString()).exists());
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(BaseResourceDao.BOOK_STATE_NOTEXIST, new JavaScriptUtil(shelf).openBook("2002"));
        assertFalse(new JavaScriptUtil(shelf).openDianduBookDetails("1001"));
        assertNull(Shadows.shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void licensedBookDownloadsAndOpensFromTheShelfUntilItsLicenceEnds() throws Exception {
        Library.login(server, "reader", "reader123");
        Intent service = borrow("2001");
        download(service);
        storeLicence("2001", System.currentTimeMillis() + 86400000L, "test-book-key");
        Map<String, Object> book = download(service);

        File file = new File(book.get("path").toString());
        assertEquals(Long.parseLong(book.get("fileSize").toString()), file.length());
        assertTrue(new File(book.get("coverPath").toString()).exists());
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(app).getBookState("2001"));
        Intent last = null;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("com.pelviro.digitallibrary.book.download".equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals("2001", last.getStringExtra("bookId"));
        assertEquals("100", last.getStringExtra("downloadRate"));

        // The bookshelf page opens it through the bridge, with its licence key.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, new JavaScriptUtil(shelf).openBook("2001"));
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(PDFViewShowActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("path"));
        assertEquals("test-book-key", open.getStringExtra("key"));
        assertEquals("reader", open.getStringExtra("username"));
        assertFalse(Robolectric.buildActivity(PDFViewShowActivity.class, open).setup().get().isFinishing());

        // A day later than the licence allows, it stays closed.
        storeLicence("2001", System.currentTimeMillis() - 86400000L, "test-book-key");
        assertEquals(BaseResourceDao.BOOK_STATE_EXPIRED, new JavaScriptUtil(shelf).openBook("2001"));
        assertNull(Shadows.shadowOf(shelf).getNextStartedActivity());
    }

    // ---- the rules the borrowing rests on ----

    @Test
    public void expiredLoanGetsNoFile() throws Exception {
        Library.login(server, "reader", "reader123");
        Intent service = borrow("2003");
        download(service);
        storeLicence("2003", System.currentTimeMillis() + 86400000L, "test-book-key");
        Map<String, Object> book = download(service);

        assertFalse(new File(book.get("path").toString()).exists());
        assertEquals("借阅已到期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastCopyLentOutIsRefusedToTheNextReader() throws Exception {
        Library.login(server, "reader", "reader123");
        borrow("2004");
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
