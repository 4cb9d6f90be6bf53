/*
 * Robolectric tests that drive PDFViewShowActivity end to end on a three-page, password-protected
 * PDF built with PDFBox for each test. The helpers launch the activity with the intent extras it
 * reads, wait until its reader view shows a page, find that view by walking the window's view
 * tree, read the page counter from a static field and replay swipes as touch events. The tests
 * cover swiping and catalog jumps, opening at a saved page, holding back the catalog until the
 * notes sync ends, tapping a drawn note to share it as a picture, and uploading two local notes.
 * The activity keeps static state between tests (its HTTP operator, note DAO, sync state and
 * counter view), so tests set or clear it before opening a book. Tests that use StubServer stop it
 * in a finally block.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalriria.BookReadHttpOperate;
import com.pelviro.PDFLib;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadSelfResService;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;
import com.pelviro.digitallibrary.utils.LibHttpOperate;
import com.zalratec.bookreadpdf.bookreadinfoview.PDFViewInfoActivity;
import com.zalratec.ycanbookreader.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import server.StubServer;
import testutil.Await;
import testutil.Library;

@RunWith(RobolectricTestRunner.class)
public class PDFViewShowActivityTest {

    /** A three-page PDF, user password = the book key, one outline entry per page. */
    static File makePdf(String key) throws Exception {
        // Each call makes a new temp file, so every test opens its own copy of the book.
        File f = File.createTempFile("book", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            // Outline entry i points at page i, so the catalog holds three entries and entry 3
            // leads to the last page.
            for (int i = 1; i <= 3; i++) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + i);
                item.setDestination(page);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // The user password is the book key that the activity receives in the "key" extra;
            // without it the file cannot be opened.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", key, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            doc.save(f);
        }
        return f;
    }

    /**
     * Uses book id "42" for tests that need no particular book.
     */
    static ActivityController<PDFViewShowActivity> open(File pdf, String key, String pageNum) throws Exception {
        return open(pdf, key, pageNum, "42");
    }

    static ActivityController<PDFViewShowActivity> open(File pdf, String key, String pageNum, String bookId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives every data source a default MediaInfo, so a MediaPlayer that the activity prepares
        // does not fail under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // The operator is static and set before launch, because the activity takes it from there
        // when the book opens.
        PDFViewShowActivity.SetLibHttpOperate(new LibHttpOperate(app), 0);
        Intent in = new Intent(app, PDFViewShowActivity.class);
        in.putExtra("username", "u");
        in.putExtra("path", pdf.getPath());
        in.putExtra("coverpath", "");
        in.putExtra("portraitpath", "");
        // The page is 1-based text: "2" opens index 1, and "0" opens the first page.
        in.putExtra("pageNum", pageNum);
        in.putExtra("bookId", bookId);
        in.putExtra("bookName", "Book");
        in.putExtra("author", "A");
        in.putExtra("key", key);
        ActivityController<PDFViewShowActivity> c = Robolectric.buildActivity(PDFViewShowActivity.class, in).setup();
        // Pages load asynchronously after setup, so the controller is returned only once a page is
        // in place.
        Await.until(() -> pageShown(c.get()));
        return c;
    }

    /** The reader shows its page: the page view is set to its page (setPage), which its menus act on. */
    static boolean pageShown(PDFViewShowActivity a) throws Exception {
        // Right after setup the reader may not be in the tree yet, or may have no displayed view.
        if (reader(a) == null || reader(a).getDisplayedView() == null) {
            return false;
        }
        // mSearchView is private, so it is read by reflection; a non-null value is taken to mean
        // the page view has been given its page.
        Field searchView = PageView.class.getDeclaredField("mSearchView");
        searchView.setAccessible(true);
        return searchView.get(reader(a).getDisplayedView()) != null;
    }

    static YcanPDFReaderView reader(PDFViewShowActivity a) {
        return find(a.getWindow().getDecorView());
    }

    /**
     * Searches depth-first in child order and returns the first match, or null when the tree holds
     * no reader view.
     */
    static YcanPDFReaderView find(View v) {
        if (v instanceof YcanPDFReaderView) {
            return (YcanPDFReaderView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                YcanPDFReaderView r = find(((ViewGroup) v).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static String counter() throws Exception {
        // ShowCurPageEt is static, so no instance is passed; its text reads "current/total", for
        // example "1/3".
        return ((TextView) Library.field(PDFViewShowActivity.class, null, "ShowCurPageEt")).getText().toString().trim();
    }

    /**
     * All events run at y = 200, with five moves at 10 ms intervals; from 280 to 60 they land at
     * 236, 192, 148, 104 and 60.
     */
    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 200, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
        // Runs the handlers that the gesture posted, so the page change is done before the caller
        // asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAtPageOneSwipesAndJumpsFromTheCatalog() throws Exception {
        ActivityController<PDFViewShowActivity> c = open(makePdf("k"), "k", "0");
        PDFViewShowActivity a = c.get();
        YcanPDFReaderView rv = reader(a);
        // The view index is 0-based while the counter is 1-based.
        assertEquals(0, rv.getDisplayedViewIndex());
        assertEquals("1/3", counter());

        // A right-to-left swipe moves on to the next page.
        swipe(rv, 280, 60);
        assertEquals(1, rv.getDisplayedViewIndex());
        assertEquals("2/3", counter());

        // The catalog opens once the outline is read and the notes sync (no server here) is done.
        View catalog = ((View) Library.field(PDFViewShowActivity.class, a, "layoutmenubottom")).findViewById(R.id.lly_bookreadmenucatalog);
        // Clicks are repeated because each one is ignored, with nothing started, until both the
        // outline and the notes sync are done.
        Await.until(() -> {
            catalog.performClick();
            return Shadows.shadowOf(a).peekNextStartedActivity() != null;
        });
        // Unlike the peek in the loop, this call takes the intent off the queue.
        Intent toCatalog = Shadows.shadowOf(a).getNextStartedActivity();
        PDFViewInfoActivity info = Robolectric.buildActivity(PDFViewInfoActivity.class, toCatalog).setup().get();
        // Its lists are built on a worker thread, then laid out on the main one.
        Await.until(() -> info.findViewById(R.id.vPDFViewInfoPager).findViewById(R.id.gv_BookInfoList) != null);
        GridView list = info.findViewById(R.id.vPDFViewInfoPager).findViewById(R.id.gv_BookInfoList);
        assertEquals(3, list.getAdapter().getCount());
        // Position 2 is "Chapter 3", so the result carries 1-based page 3, which shows as index 2.
        list.performItemClick(null, 2, 0);
        Intent result = Shadows.shadowOf(info).getResultIntent();
        assertEquals(3, result.getIntExtra("GoPageNum", -9));

        // Hands the catalog's result back with result code 1, the way a finished catalog would.
        Shadows.shadowOf(a).receiveResult(toCatalog, 1, result);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rv.getDisplayedViewIndex());
        // The handle is read before destroy, while the field still holds it.
        long handle = (long) Library.field(PDFViewShowActivity.class, a, "hPDF");
        c.pause().stop().destroy();
        // leaving the book closes it and frees its native handle
        assertThrows(IllegalStateException.class, () -> new PDFLib().getMaxPage(handle));
    }

    @Test
    public void aSavedPageOpensThereAndANoteEditResultKeepsIt() throws Exception {
        ActivityController<PDFViewShowActivity> c = open(makePdf("k"), "k", "2");
        YcanPDFReaderView rv = reader(c.get());
        // pageNum "2" opens at index 1.
        assertEquals(1, rv.getDisplayedViewIndex());
        assertEquals("2/3", counter());
        // GoPageNum -1 names no page, so the reader must stay at index 1.
        c.get().onActivityResult(1, 1, new Intent().putExtra("GoPageNum", -1)); // BookNoteEdit's result
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rv.getDisplayedViewIndex());
        c.pause().stop().destroy();
    }

    @Test
    public void theCatalogWaitsForTheNotesSyncOfTheBookNowOpen() throws Exception {
        File pdf = makePdf("k");
        // A first book whose notes sync ends (no server here: it ends in failure).
        ActivityController<PDFViewShowActivity> first = open(pdf, "k", "0");
        // lBookNoteState is static and becomes 1 once the first book's sync has ended, even though
        // it failed.
        Await.until(() -> (Long) Library.field(PDFViewShowActivity.class, null, "lBookNoteState") == 1);
        first.pause().stop().destroy();

        // The next book: the server has not answered its notes sync yet.
        PDFViewShowActivity.SetLibHttpOperate((BookReadHttpOperate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BookReadHttpOperate.class}, (proxy, method, args) -> null), 0);
        // Reopens the same file with the same key and book id "42" as the first book.
        ActivityController<PDFViewShowActivity> c = Robolectric.buildActivity(PDFViewShowActivity.class,
                first.getIntent()).setup();
        // Waiting for the outline and the page leaves the pending notes sync as the only thing
        // that can hold the catalog back.
        Await.until(() -> (Long) Library.field(PDFViewShowActivity.class, c.get(), "lOutLineState") == 1 && pageShown(c.get()));
        ((View) Library.field(PDFViewShowActivity.class, c.get(), "layoutmenubottom")).findViewById(R.id.lly_bookreadmenucatalog).performClick();
        // The click starts nothing and shows the loading toast instead.
        assertNull(Shadows.shadowOf(c.get()).getNextStartedActivity());
        assertEquals("文件数据正在加载，请稍后打开...", ShadowToast.getTextOfLatestToast());

        // Once the notes data is set, even to null, the next click opens the catalog.
        PDFViewShowActivity.setBookNotesData(null);
        ((View) Library.field(PDFViewShowActivity.class, c.get(), "layoutmenubottom")).findViewById(R.id.lly_bookreadmenucatalog).performClick();
        assertNotNull(Shadows.shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();
    }

    @Test
    public void aDrawingWithoutNoteTextIsTappedAndItsNoteIsSharedAsAPicture() throws Exception {
        StubServer server = Library.start();
        try {
            Library.login(server, "reader", "reader123");
            Application app = RuntimeEnvironment.getApplication();
            // handleIntent runs the download of book 4001 from the stub server synchronously
            // before the test goes on.
            Robolectric.buildIntentService(DownloadSelfResService.class, new Intent(app, DownloadSelfResService.class)
                    .putExtra("selfResId", "4001").putExtra("rootUrl", server.baseUrl() + "/v2/")).create().handleIntent();
            // A line drawn across page 1, with no note text.
            Map<String, Object> note = new HashMap<>();
            note.put("bookId", "4001");
            note.put("pageNum", "1");
            note.put("serverId", "-1");
            note.put("annotationIndex", "5");
            // A Type 1 comment through (10, 20) and (200, 20): a level line at page y = 20 from x
            // = 10 to 200, with empty SelText.
            note.put("context", "<Comments><Comment PageNum=\"1\" Type=\"1\" Color=\"130,145,44,238\" NoteID=\"5\" SelText=\"\">"
                    + "<![CDATA[<Point><X>10</X><Y>20</Y></Point><Point><X>200</X><Y>20</Y></Point>]]></Comment></Comments>");
            new BookNoteDao(app).add(note);
            Field notes = PDFViewShowActivity.class.getDeclaredField("mBookNoteDao");
            notes.setAccessible(true);
            // Clears the static DAO so the reader creates a new one on this test's database, which
            // holds the note just added.
            notes.set(null, null);

            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
            // Opened from its shelf page through the bridge, as the page does.
            Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
            // openSelfRes starts the reader through the application, and the next line builds it
            // from that started intent.
            new JavaScriptUtil(shelf, new WebView(shelf)).openSelfRes("4001");
            ActivityController<PDFViewShowActivity> c = Robolectric.buildActivity(PDFViewShowActivity.class,
                    Shadows.shadowOf(app).getNextStartedActivity()).setup();
            Await.until(() -> pageShown(c.get()));
            YcanPDFView page = (YcanPDFView) reader(c.get()).getDisplayedView();
            // Page point (100, 20) lies on the drawn line; it is scaled by the zoom before
            // PageToClient turns it into view coordinates.
            Vector<Float> onLine = page.PageToClient(100 * page.GetZoom(), 20 * page.GetZoom());
            long t = SystemClock.uptimeMillis();
            // The tap must be consumed, which happens when it hits the note.
            assertTrue(reader(c.get()).onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, onLine.get(0), onLine.get(1), 0)));

            PopupWindow noteBar = (PopupWindow) Library.field(PDFViewShowActivity.class, c.get(), "BookNotepop");
            assertTrue(noteBar.isShowing());
            noteBar.getContentView().findViewById(R.id.rly_popbooknoteshare).performClick();
            // A non-empty sharebmp.jpg in the settings file directory shows that the note was
            // drawn to a picture.
            File picture = new File(new SysSettingDao(app).getFileDir() + "sharebmp.jpg");
            assertTrue(picture.length() > 0);
            // The started activity is a chooser; the share intent it wraps is read from
            // EXTRA_INTENT.
            Intent share = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/*", share.getType());
            c.pause().stop().destroy();
        } finally {
            Library.stop(server);
        }
    }

    @Test
    public void twoNotesUploadedAtOnceEachGetTheirOwnServerId() throws Exception {
        StubServer server = Library.start();
        try {
            Library.login(server, "reader", "reader123");
            BookNoteDao dao = new BookNoteDao(RuntimeEnvironment.getApplication());
            // Each note uses its id as page and annotationIndex, and serverId "-1" marks it as not
            // yet uploaded.
            for (String id : new String[] {"1", "2"}) {
                Map<String, Object> note = new HashMap<>();
                note.put("bookId", "2001");
                note.put("pageNum", id);
                note.put("serverId", "-1");
                note.put("annotationIndex", id);
                note.put("context", "<Comments><Comment PageNum=\"" + id + "\" Type=\"9\" NoteID=\"" + id
                        + "\" Time=\"2024-01-01 10:00:00\"><![CDATA[<Notes>note " + id + "</Notes>]]></Comment></Comments>");
                dao.add(note);
            }
            // A fresh process: the reader's note DAO, kept in a static field, would still hold an
            // earlier test's database.
            Field notes = PDFViewShowActivity.class.getDeclaredField("mBookNoteDao");
            notes.setAccessible(true);
            notes.set(null, null);
            // The reader syncs the book's notes as it opens, then uploads both local ones.
            ActivityController<PDFViewShowActivity> c = open(makePdf("k"), "k", "0", "2001");
            // No rows are left without a server id once the list is null or empty.
            Await.until(() -> dao.findListNoServerid("2001") == null || dao.findListNoServerid("2001").isEmpty());
            // Waits until both rows remain and the second one carries a real server id.
            Await.until(() -> dao.findist("2001").size() == 2 && !"-1".equals(dao.findist("2001").get(1).get("serverId")));

            Map<String, String> uploaded = Library.serverNotes("2001", "1");
            assertEquals(2, uploaded.size());
            for (Map<String, Object> row : dao.findist("2001")) {
                // Matching each row by annotationIndex fails if both uploads were given the same
                // server id, or if the ids were swapped.
                assertEquals(row.get("serverId").toString(), uploaded.get(row.get("annotationIndex").toString()));
            }
            c.pause().stop().destroy();
        } finally {
            Library.stop(server);
        }
    }
}
