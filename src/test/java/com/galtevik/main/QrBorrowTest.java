/*
 * Drives QR borrowing end to end under Robolectric. Each test signs in against the local server
 * that start() launches, then scans a borrow link into QrCodeCapture.handleDecode. It checks that
 * a DownloadService intent is started with the book id and root URL, runs that service in-process,
 * and reads the stored row back through BookInfoDao. Later checks cover what the stored licence
 * allows: the file on disk, the download broadcast, and whether JavaScriptUtil.openBook starts the
 * PDF reader. start() mounts external storage and registers disk space before any download, and
 * stop() shuts the server down after each test.
 */
package com.galtevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelviro.digitallibrary.data.dao.BaseResourceDao;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadService;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class QrBorrowTest {
    private StubServer server;
    /**
     * The Robolectric application, whose shadow records every started service and broadcast that
     * the helpers and tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = Library.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the directory that SysSettingDao reports as its file directory a nonzero block
        // count, so a free-space check before a download sees room.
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
        // setup() runs create, start and resume, so the capture screen is fully built before a
        // decode result reaches it; the screen is returned so callers can check isFinishing.
        QrCodeCapture capture = Robolectric.buildActivity(QrCodeCapture.class).setup().get();
        // Only the text and the QR format are supplied; raw bytes and result points are null.
        capture.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return capture;
    }

    private String qr(String bookId) {
        return server.baseUrl() + "/v2/resourceDownloadPage.action?type=1&id=" + bookId;
    }

    /** Scans the book's link and returns the download service it starts. */
    private Intent borrow(String bookId) throws Exception {
        scan(qr(bookId));
        // The service is started after a server round trip, so this polls. peek leaves the intent
        // queued, and the get below removes it, so a later assertNull on the service queue sees
        // only new starts.
        Await.until(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(bookId, service.getStringExtra("bookId"));
        // The root URL is the link up to and including "/v2/", without the page name and query.
        assertEquals(server.baseUrl() + "/v2/", service.getStringExtra("rootUrl"));
        return service;
    }

    /** Runs the download service as Android would. */
    private Map<String, Object> download(Intent service) {
        // handleIntent runs the service's work synchronously on the test thread; idling the main
        // looper then delivers anything it posted, such as toasts and broadcasts, before the row
        // is read.
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new BookInfoDao(app).findOne(service.getStringExtra("bookId"));
    }

    /** The licence answers refuse: no book licence, no point-read activation. */
    @Test
    public void scannedBookGetsNoLicenceAndThePointReadStaysOff() throws Exception {
        // Signing in also asks for point-read activation. The stored config shows the refusal:
        // state "0" and the error code the server answered.
        Library.login(server, "reader", "reader123");
        Map<String, Object> config = new SysConfigDao(app).findOne();
        assertEquals("0", config.get("diandustate"));
        assertEquals("1002", config.get("dianduerrorcode"));
        Map<String, Object> book = download(borrow("2002"));

        // A refused licence leaves no key and no expiry in the row, and the download writes no
        // file at its recorded path.
        assertNull(book.get("key"));
        assertNull(book.get("expiredDate"));
        assertFalse(new File(book.get("path").toString()).exists());
        // A plain Activity and WebView host the JavaScript bridge the way the bookshelf page
        // would.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        JavaScriptUtil ycan = new JavaScriptUtil(shelf, new WebView(shelf));
        assertEquals(BaseResourceDao.BOOK_STATE_NOTEXIST, ycan.openBook("2002"));
        // The point-read detail request is refused too, and neither call starts any screen.
        assertFalse(ycan.openDianduBookDetails("1001"));
        assertNull(Shadows.shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void licensedBookDownloadsAndOpensFromTheShelfUntilItsLicenceEnds() throws Exception {
        // The library's book: a PDF encrypted with the key its licence carries.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a two-page PDF whose user password is "own-book-key", the key the licence will
        // carry; "owner-key" is only the owner password.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.protect(new StandardProtectionPolicy("owner-key", "own-book-key", new AccessPermission()));
            doc.save(pdf);
        }
        // Registers book 2005 with one copy and a 30-day licence, served with the encrypted PDF
        // bytes.
        server.addLibraryBook("{bookId: '2005', bookName: 'Own Key (PDF)', author: 'Library', fileType: 'pdf', cover: '#808080',"
                + " copies: 1, licenseDays: 30}", pdf.toByteArray());
        Library.login(server, "reader", "reader123");
        Intent service = borrow("2005");
        download(service);
        // The first run stores the book's row. This update writes a licence expiring 86400000 ms,
        // one day, from now with the PDF's key. The second run of the same intent is the one whose
        // result is checked.
        new BookInfoDao(app).update(Library.licence(System.currentTimeMillis() + 86400000L, "own-book-key"), " bookId = ? ", "2005");
        Map<String, Object> book = download(service);

        File file = new File(book.get("path").toString());
        // The file on disk must be exactly the size recorded in the row, so a partial download
        // fails here.
        assertEquals(Long.parseLong(book.get("fileSize").toString()), file.length());
        assertTrue(new File(book.get("coverPath").toString()).exists());
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(app).getBookState("2005"));
        // Keeps the last broadcast with the download action, which is the final progress report;
        // if none was sent, last stays null and the next assertion throws.
        Intent last = null;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("com.pelviro.digitallibrary.book.download".equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals("2005", last.getStringExtra("bookId"));
        assertEquals("100", last.getStringExtra("downloadRate"));

        // The bookshelf page opens it through the bridge, with its licence key.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // With the sticky battery broadcast at 80 of 100 already in place, a fresh bookshelf host
        // and bridge open the downloaded book.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        JavaScriptUtil ycan = new JavaScriptUtil(shelf, new WebView(shelf));
        assertEquals(BaseResourceDao.BOOK_STATE_DOWNLOADED, ycan.openBook("2005"));
        Intent open = Shadows.shadowOf(shelf).getNextStartedActivity();
        assertEquals(PDFViewShowActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getPath(), open.getStringExtra("path"));
        assertEquals("own-book-key", open.getStringExtra("key"));
        // The reader gets the file path, the licence key from the row and the signed-in account
        // name.
        assertEquals("reader", open.getStringExtra("username"));
        // The reader opens the file with the key: it records both pages on leaving.
        Robolectric.buildActivity(PDFViewShowActivity.class, open).setup().pause();
        // The reader only gets through pause after opening the file with the key; the total page
        // count it saves matches the two pages built above.
        assertEquals("2", new BookInfoDao(app).findOne("2005").get("totalPage"));

        // A day later than the licence allows, it stays closed.
        new BookInfoDao(app).update(Library.licence(System.currentTimeMillis() - 86400000L, "own-book-key"), " bookId = ? ", "2005");
        // With the expiry moved one day into the past, openBook reports the expired state and
        // starts no reader.
        assertEquals(BaseResourceDao.BOOK_STATE_EXPIRED, ycan.openBook("2005"));
        assertNull(Shadows.shadowOf(shelf).getNextStartedActivity());
    }

    // ---- the rules the borrowing rests on ----

    @Test
    public void expiredLoanGetsNoFile() throws Exception {
        Library.login(server, "reader", "reader123");
        Intent service = borrow("2003");
        download(service);
        // The local licence here is still valid for a day, yet the second run writes no file and
        // shows the loan-expired toast, so this refusal does not depend on the stored expiry.
        new BookInfoDao(app).update(Library.licence(System.currentTimeMillis() + 86400000L, "own-book-key"), " bookId = ? ", "2003");
        Map<String, Object> book = download(service);

        assertFalse(new File(book.get("path").toString()).exists());
        assertEquals("借阅已到期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastCopyLentOutIsRefusedToTheNextReader() throws Exception {
        Library.login(server, "reader", "reader123");
        // The first reader's borrow of 2004 succeeds and its service intent is consumed before the
        // second account signs in.
        borrow("2004");
        Library.login(server, "guest", "guest123");

        scan(qr("2004"));
        // Waits for the toast whose text starts with the all-copies-lent message.
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("本书已经全部借出"));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void linkThatIsNoBorrowPageOfTheServerSignedInToIsRejected() throws Exception {
        Library.login(server, "reader", "reader123");
        // the same borrow page under another host name: the user's token goes to no other server
        for (String link : new String[] {"http://example.org/somewhere", qr("2002").replace("127.0.0.1", "localhost")}) {
            // Clears the last toast so each pass checks only its own message.
            ShadowToast.reset();
            QrCodeCapture capture = scan(link);
            assertEquals("扫描文件不正确，请重新扫描或确认文件", ShadowToast.getTextOfLatestToast());
            // The capture screen closes itself after a rejected link, and no download service
            // starts.
            assertTrue(capture.isFinishing());
            assertNull(Shadows.shadowOf(app).getNextStartedService());
        }
    }
}
