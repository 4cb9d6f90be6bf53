/*
 * Robolectric tests of the logged-in main screen's web tabs against a stub server. Each test
 * begins in start() with mounted external storage that has free space, a playable beep, a login
 * and a built MainFragmentActivity. page finds a tab fragment's WebView, and ycan reaches the Java
 * bridge that the page's script calls. runPage executes a page's own scripts in Rhino against that
 * bridge and a minimal fake document, so tests can read the list HTML the scripts produce and
 * drive scrolling; js evaluates further expressions in that scope.
 */
package com.pelviro.digitallibrary.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtevik.main.QrCodeCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.data.service.DownloadMediaService;
import com.pelviro.digitallibrary.main.digitallibrary.BookShelf.BookShelfMediaFragment;
import com.pelviro.digitallibrary.main.digitallibrary.Dynamic.DynamicMain;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryBookFragment;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;
import testutil.Await;
import testutil.Library;

/** The main screen's pages, logged in: the media shelf, the catalogue's book detail page and the news. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagesTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainFragmentActivity main;
    /**
     * Null unless a test opens a sub-page; JUnit makes a new instance for each test, so it never
     * carries over.
     */
    private ActivityController<SubpageActivity> detail;

    @Before
    public void start() throws Exception {
        server = Library.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks for the app's file directory, so
        // free-space checks on it see room for downloads.
        ShadowStatFs.registerStats(new SysSettingDao(app).getFileDir(), 100000, 100000, 100000);
        // The scanner's beep (res/raw/beep): Robolectric's player needs to be told it is playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Library.login(server, "reader", "reader123");
        main = Robolectric.buildActivity(MainFragmentActivity.class, new Intent(app, MainFragmentActivity.class)).setup().get();
        // The bookshelf pager is built after setup returns, so the test waits until it exists.
        Await.until(() -> main.findViewById(R.id.v_bookshelfmainpager) != null);
    }

    @After
    public void stop() {
        // A sub-page listens to the player's events (EventBus) until it is destroyed.
        if (detail != null) {
            // The sub-page is torn down while the server it talked to is still running.
            detail.pause().stop().destroy();
        }
        Library.stop(server);
    }

    /** The web view of the tab page that a fragment of this type shows, once it is made. */
    private WebView page(Class<? extends Fragment> type) throws Exception {
        // Fragments are added and their views made later, so both the fragment and its view are
        // awaited; find is repeated because each call searches afresh.
        Await.until(() -> find(main.getSupportFragmentManager(), type) != null
                && find(main.getSupportFragmentManager(), type).getView() != null);
        return find(main.getSupportFragmentManager(), type).getView().findViewById(R.id.list_webview);
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        // Searches depth-first in the manager's order. A fragment of the type is returned;
        // otherwise its child fragments are searched, but only for an added fragment. The first
        // match wins, and null means none was found.
        for (Fragment f : manager.getFragments()) {
            Fragment found = type.isInstance(f) ? f : f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The bridge that the page's script calls as "ycan". */
    private static JavaScriptUtil ycan(WebView view) {
        // Looks up the object that the app added to the view under that name, as Robolectric's
        // shadow records it.
        return (JavaScriptUtil) Shadows.shadowOf(view).getJavascriptInterface("ycan");
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock; this is how
        // posted broadcasts and page loads are delivered here.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the page at url (file:///android_asset/...) as view would: its scripts against view's "ycan"
     * bridge, then its onload. Its document is the least they use: each row is 100 px high in a 600 px window.
     */
    private Scriptable runPage(WebView view, String url) throws Exception {
        String asset = url.replace("file:///android_asset/", "");
        // Rhino binds a Context to the current thread, and the finally block's exit pairs with
        // this enter even when a script throws.
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret scripts instead of compiling them to Java classes.
            cx.setOptimizationLevel(-1);
            // With primitive wrapping off, Java strings and numbers returned by the bridge arrive
            // as plain JavaScript values, so the page's string methods and comparisons work on
            // them.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable page = cx.initStandardObjects();
            page.put("ycan", page, Context.javaToJS(ycan(view), page));
            // In the fake document, getElementById creates a row object on first use and keeps it
            // in rows, and insertAdjacentHTML appends whatever the position. scrollHeight counts
            // every <li in all rows at 100 px each, so 10 items give 1000 px; with innerHeight
            // 600, a pageYOffset of 400 puts the window's bottom exactly at that end.
            cx.evaluateString(page, "var window = this, innerHeight = 600, pageYOffset = 0, location = {search: ''}, rows = {};"
                    + "function addEventListener() {}"
                    + "var document = {body: {}, getElementById: function (id) { return rows[id] || (rows[id] ="
                    + " {innerHTML: '', insertAdjacentHTML: function (where, html) { this.innerHTML += html; }}); }};"
                    + "Object.defineProperty(document.body, 'scrollHeight', {get: function () {"
                    + " var n = 0; for (var id in rows) n += rows[id].innerHTML.split('<li').length - 1; return n * 100; }});", "document", 1, null);
            // Matches each script tag in order, either <script src="..."> in group 1 or an inline
            // body in group 2. DOTALL lets a body span lines, and the lazy .*? stops at the first
            // closing tag.
            Matcher script = Pattern.compile("<script(?: src=\"([^\"]+)\")?>(.*?)</script>", Pattern.DOTALL).matcher(asset(asset));
            while (script.find()) {
                // A src is resolved against the page's own path, so app.js on
                // pages/bookcity/x.html loads pages/bookcity/app.js; every script runs in the
                // shared scope in document order.
                cx.evaluateString(page, script.group(1) == null ? script.group(2)
                        : asset(URI.create(asset).resolve(script.group(1)).toString()), asset, 1, null);
            }
            // Called once, after all scripts have run, as a browser fires load; a page without
            // window.onload makes this throw.
            cx.evaluateString(page, "window.onload()", asset, 1, null);
            return page;
        } finally {
            Context.exit();
        }
    }

    private static Object js(Scriptable page, String script) {
        try {
            // Each call enters and exits its own Context around one evaluation. The result is the
            // last expression's value, and numbers come back as Double, hence 10.0 in the
            // catalogue test.
            return Context.enter().evaluateString(page, script, "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    private String asset(String path) throws Exception {
        // Reads the whole asset and decodes it as UTF-8; the stream is closed even if reading
        // fails.
        try (InputStream in = app.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mediaBorrowedByQrAppearsOnTheMediaShelf() throws Exception {
        // Captured now because the reload replaces the view's last loaded URL with a javascript:
        // one.
        WebView shelf = page(BookShelfMediaFragment.class);
        String shelfPage = Shadows.shadowOf(shelf).getLastLoadedUrl();
        // What the shelf shows when it reloads on the download's refresh
        String[] reloaded = new String[1];
        // Re-runs the shelf page when the refresh broadcast arrives, so the captured HTML shows
        // the data as it stood at that moment. The checked exception is rethrown as an
        // AssertionError because onReceive cannot throw it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                try {
                    reloaded[0] = (String) js(runPage(shelf, shelfPage), "rows.list.innerHTML");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("com.pelviro.digitallibrary.bookshelf.refresh"));
        // Hands the scanner a decoded QR code for the stub server's download page of resource
        // 3001, as a real scan would.
        Robolectric.buildActivity(QrCodeCapture.class).setup().get().handleDecode(new Result(
                server.baseUrl() + "/v2/resourceDownloadPage.action?type=2&id=3001", null, null, BarcodeFormat.QR_CODE));
        // The scan starts the download service without waiting for it. The test waits for the
        // service's intent, then runs it on this thread with handleIntent.
        Await.until(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildIntentService(DownloadMediaService.class, Shadows.shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Delivers the refresh broadcast to both the test's receiver and the shelf.
        idle();

        assertEquals("javascript:window.location.reload();", Shadows.shadowOf(shelf).getLastLoadedUrl());
        // The reloaded list shows the media's title with its downloaded count, 1 of its 2 files.
        assertTrue(reloaded[0], reloaded[0].contains("英语听力 第一单元<span class=\"s\">已下载 1/2"));
    }

    @Test
    public void catalogueBookOpensItsDetailPageWithItsProgressAndShare() throws Exception {
        main.findViewById(R.id.lly_library).performClick();
        WebView catalogue = page(LibraryBookFragment.class);
        // The bridge's data call returns the server's JSON as a string, which must include book
        // 2001.
        assertTrue(ycan(catalogue).getData("getRecommendBookList.action", "{\"pageNo\":1}").contains("\"bookId\":\"2001\""));
        ycan(catalogue).openSubpage("/bookcity/bookDetail.html?bookId=2001");
        // openSubpage asks main to start SubpageActivity. The test builds it from that recorded
        // intent and keeps the controller for stop().
        detail = Robolectric.buildActivity(SubpageActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        WebView view = detail.get().findViewById(R.id.list_webview);
        assertEquals("file:///android_asset/pages/bookcity/bookDetail.html?bookId=2001", Shadows.shadowOf(view).getLastLoadedUrl());
        // Opening and closing the asset fails the test if the page file is not packaged.
        app.getAssets().open("pages/bookcity/bookDetail.html").close();
        Map<?, ?> book = (Map<?, ?>) new ObjectMapper().readValue(
                ycan(view).getData("getBookDetails.action", "{\"bookId\":\"2001\"}"), Map.class).get("book");
        assertEquals("Little Prince (PDF)", book.get("bookName"));

        // The download service's progress, as it sends it, reaches the page.
        app.sendBroadcast(new Intent("com.pelviro.digitallibrary.book.download").putExtra("bookId", "2001").putExtra("downloadRate", "40"));
        idle();
        // The progress reaches the page as a call to its refreshBookRate function, with the book
        // id and the percentage.
        assertEquals("javascript:refreshBookRate('2001','40')", Shadows.shadowOf(view).getLastLoadedUrl());

        // The cover link is the server base joined with the book's relative cover path.
        ycan(view).shareBook((String) book.get("bookName"), (String) book.get("summary"),
                server.baseUrl() + "/" + book.get("bookCover"), (String) book.get("qrUrl"));
        idle();
        // Sharing starts a chooser, and the actual send intent is wrapped in its EXTRA_INTENT.
        Intent share = Shadows.shadowOf(detail.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Little Prince (PDF)", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith((String) book.get("qrUrl")));
    }

    @Test
    public void catalogueAsksForTheNextPageAtTheEndOfItsList() throws Exception {
        for (int i = 1; i <= 8; i++) {
            // Eight more books with empty files, ids 2901 to 2908, so the catalogue has more than
            // one page.
            server.addLibraryBook("{bookId: '290" + i + "', bookName: 'Added " + i + "', fileType: 'pdf', cover: '#808080'}", new byte[0]);
        }
        main.findViewById(R.id.lly_library).performClick();
        WebView view = page(LibraryBookFragment.class);
        Scriptable catalogue = runPage(view, Shadows.shadowOf(view).getLastLoadedUrl());
        // The first page shows 10 rows, so scrollHeight is 1000 px.
        assertEquals(10.0, js(catalogue, "rows.list.innerHTML.split('<li').length - 1"));

        // 400 + 600 = 1000 reaches the end of the list, and onscroll then loads the next page.
        js(catalogue, "pageYOffset = 400; window.onscroll()");
        String list = (String) js(catalogue, "rows.list.innerHTML");
        // Two more rows arrive, 12 in all, and the last one is the last book added.
        assertEquals(12, list.split("<li").length - 1);
        assertTrue(list.endsWith("Added 8<span class=\"s\"></span></li>"));
    }

    @Test
    public void newsIsSharedAsAPictureOfTheScreen() throws Exception {
        main.findViewById(R.id.lly_dynamic).performClick();
        // The news tab's bridge shares the current view, and idle lets the posted capture and
        // chooser start run.
        ycan(page(DynamicMain.class)).shareView();
        idle();

        Intent share = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent carries the picture as an image stream.
        assertEquals("image/*", share.getType());
        assertNotNull((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
