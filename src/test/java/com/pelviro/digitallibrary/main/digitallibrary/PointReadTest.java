/*
 * Runs the point-read library, details page and bookshelf under Robolectric against a stub server,
 * with a logged-in, activated reader and a StatFs entry for the book directory. Fragments are
 * shown in one empty FragmentActivity host, and every activity opened through open is recorded in
 * screens and closed in stop before the server. The download and open tests follow the same order.
 * A tap first meets the school-authorisation refusal toast, then syncOrder on the fragment or
 * activity is called and the test waits for the download or the reader to start. The shelf tests
 * seed BaseDianDuBookInfoDao rows directly and drive the edit, tick and delete controls.
 */
package com.pelviro.digitallibrary.main.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.pelviro.digitallibrary.main.digitallibrary.BookShelf.BookShelfClickLearnFragment;
import com.pelviro.digitallibrary.main.digitallibrary.Library.DianduBookDetails;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryClickLearnFragment;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryMain;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;
import com.velvalix.frame.diandu.activity.PRViewActivity;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StubServer;
import testutil.Await;
import testutil.Library;

/** The point-read textbooks of the library tab, the details page and the shelf, behind the activation and the school's authorisation. */
@RunWith(RobolectricTestRunner.class)
public class PointReadTest {
    private StubServer server;
    /**
     * Holds every fragment passed to show; it is opened through open in start, so it is also
     * closed in stop.
     */
    private FragmentActivity host;
    /** The screens a test opens; closed after it, as the user leaves them. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = Library.start();
        Library.login(server, "reader", "reader123");
        Library.activatePointRead();
        // Registers 100000 total, free and available blocks for the book directory, so a
        // free-space query on it reports room.
        ShadowStatFs.registerStats(AppConfig.bookDir, 100000, 100000, 100000);
        host = open(FragmentActivity.class, null);
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        Library.stop(server);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so that stop can close the screen even when a test fails after opening it.
        screens.add(controller);
        return controller.get();
    }

    private <T extends Fragment> T show(T fragment) {
        // commitNow applies the replace synchronously, so the fragment's view exists when show
        // returns; each call replaces the previous fragment in the content frame.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The library tab, then its point-read page, until the textbook list is laid out. */
    private LibraryClickLearnFragment libraryPointRead() throws Exception {
        LibraryMain library = show(new LibraryMain());
        library.getView().findViewById(R.id.tv_clicklearnres).performClick();
        // The point-read page is added as a child fragment after the click, not at once.
        Await.until(() -> library.getChildFragmentManager().getFragments().size() > 0);
        for (Fragment page : library.getChildFragmentManager().getFragments()) {
            if (page instanceof LibraryClickLearnFragment) {
                RecyclerView list = page.getView().findViewById(R.id.recyclerview_parent);
                // The list loads from the server, so both an adapter and at least one laid-out row
                // are awaited.
                Await.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
                return (LibraryClickLearnFragment) page;
            }
        }
        // Reached when none of the child fragments is a LibraryClickLearnFragment.
        throw new AssertionError("no point-read page");
    }

    /** Waits until the refusal of the school's textbook authorisation is shown. */
    private static void awaitRefusal(String what) throws Exception {
        // Only the latest toast is compared, so a matching toast already replaced by a later one
        // does not count; for example, "下载当前文件请求" matches that text followed by the fixed suffix.
        Await.until(() -> (what + "学校还没有开通教材点读功能").equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean downloaded(String bookId) {
        Map<String, Object> row = new BaseDianDuBookInfoDao(RuntimeEnvironment.getApplication()).findDataByBookid(bookId);
        // A missing row gives false; String.valueOf lets a numeric or a text downloadrate both
        // compare as "100".
        return row != null && "100".equals(String.valueOf(row.get("downloadrate")));
    }

    /**
     * Taps the first textbook of the library's list: the school's authorisation refuses the download;
     * behind it, the order sync downloads the book. Returns the book's item.
     */
    private View downloadFromLibrary() throws Exception {
        LibraryClickLearnFragment page = libraryPointRead();
        RecyclerView list = page.getView().findViewById(R.id.recyclerview_parent);
        // Expands the first term row so its child list of textbooks is laid out.
        list.getChildAt(0).findViewById(R.id.iv_parentrecyviewexpand).performClick();
        RecyclerView books = list.getChildAt(0).findViewById(R.id.recyview_child);
        Await.until(() -> books.getChildCount() > 0);
        books.getChildAt(0).findViewById(R.id.iv_itemcontent).performClick();
        awaitRefusal("下载当前文件请求");

        page.syncOrder();
        // The book is stored with id 1001, the first textbook of the stub list.
        Await.until(() -> downloaded("1001"));
        // The child view is fetched again after the download, so the caller reads its current
        // state text.
        return books.getChildAt(0);
    }

    @Test
    public void theListCarriesThePowertimeOfARecordedPurchase() throws Exception {
        // The SDK's user: the md5 of product code, activity code and user id, as the order sync sends it.
        server.recordPurchase(GloabFunc.md5("P-TEST" + "A-TEST" + "1001").toLowerCase(), "1001", 1893456000000L);
        libraryPointRead();
        // termBeansListCache is static and filled by the library load; the "item" of entry 0 holds
        // the first term.
        BookList.TermBean term = (BookList.TermBean) LibraryClickLearnFragment.termBeansListCache.get(0).get("item");
        // The powertime field carries the recorded millisecond value as its decimal string.
        assertEquals("1893456000000", term.textbooks.get(0).powertime);
    }

    @Test
    public void detailsOpenFromTheBridgeAndDownloadBehindTheAuthorisation() throws Exception {
        libraryPointRead();
        // The bridge call returns true and starts the details screen from the host; that intent is
        // then opened as an activity of its own so that stop closes it.
        assertTrue(new JavaScriptUtil(host, new WebView(host)).openDianduBookDetails("1001"));
        Intent open = Shadows.shadowOf(host).getNextStartedActivity();
        DianduBookDetails details = open(DianduBookDetails.class, open);
        TextView button = details.findViewById(R.id.tv_diandufileclick);
        // The label starts as 下载 before the book is stored and must turn to 阅读 once the download
        // has finished.
        assertEquals("下载", button.getText().toString());
        details.findViewById(R.id.rly_diandufileclick).performClick();
        awaitRefusal("下载当前文件请求");

        details.syncOrder();
        Await.until(() -> downloaded("1001"));
        Await.until(() -> "阅读".equals(button.getText().toString()));
    }

    @Test
    public void shelfListsTheTextbookDownloadedFromTheLibraryAndOpensItBehindTheAuthorisation() throws Exception {
        TextView state = downloadFromLibrary().findViewById(R.id.tv_itemdownloadstate);
        Await.until(() -> "已下载".equals(state.getText().toString()));

        BookShelfClickLearnFragment shelf = show(new BookShelfClickLearnFragment());
        RecyclerView grid = host.findViewById(R.id.recyclerview_shelf);
        // Exactly one cell: the textbook downloaded from the library above.
        Await.until(() -> grid.getChildCount() == 1);
        assertEquals("已借阅 (1本)", ((TextView) host.findViewById(R.id.tv_dianshelfbookcount)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.iv_itemcontent).performClick();
        // Opening from the shelf meets its own refusal first, with a different request name than
        // the download.
        awaitRefusal("检查当前文件可用");

        shelf.syncOrder();
        // peek does not consume the intent, so getNextStartedActivity below still returns the
        // reader's start.
        Await.until(() -> Shadows.shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(PRViewActivity.class.getName(), Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shelfDeletesTheTickedTextbooksAndTicksEachRemainingOneAtItsFirstTap() throws Exception {
        BaseDianDuBookInfoDao rows = new BaseDianDuBookInfoDao(RuntimeEnvironment.getApplication());
        // Three rows with an empty icon URL and no download rate, as the shelf is expected to list
        // them.
        for (String id : new String[] {"1001", "1002", "2001"}) {
            ContentValues row = new ContentValues();
            row.put("bookid", id);
            row.put("bookname", id);
            row.put("iconurl", "");
            rows.add(row);
        }
        show(new BookShelfClickLearnFragment());
        RecyclerView grid = host.findViewById(R.id.recyclerview_shelf);
        TextView count = host.findViewById(R.id.tv_dianshelfbookcount);
        Await.until(() -> grid.getChildCount() == 3);
        // Edit mode shows a tick box on each cell, and tapping a cell's image then ticks it
        // instead of opening the book.
        host.findViewById(R.id.tv_dianshelfbookedit).performClick();
        Await.until(() -> grid.getChildAt(1).findViewById(R.id.iv_itemischeck).getVisibility() == View.VISIBLE);
        // Only the middle cell, book 1002, is ticked, so deleting leaves two: the count goes from
        // 3 to 2.
        grid.getChildAt(1).findViewById(R.id.iv_itemcontent).performClick();
        host.findViewById(R.id.tv_dianshelfbookdel).performClick();
        assertEquals("已借阅 (2本)", count.getText().toString());

        Await.until(() -> grid.getChildCount() == 2);
        // The two remaining cells were never tapped, so each first tap ticks it and deleting them
        // leaves 0.
        grid.getChildAt(0).findViewById(R.id.iv_itemcontent).performClick();
        grid.getChildAt(1).findViewById(R.id.iv_itemcontent).performClick();
        host.findViewById(R.id.tv_dianshelfbookdel).performClick();
        assertEquals("已借阅 (0本)", count.getText().toString());
    }

    @Test
    public void aTextbookTickedBeforeTheShelfScrollsIsUntickedByItsNextTap() throws Exception {
        BaseDianDuBookInfoDao rows = new BaseDianDuBookInfoDao(RuntimeEnvironment.getApplication());
        // Forty rows are more than the grid shows at once, so scrolling takes cell 0 off the
        // screen and its holder is recycled.
        for (int i = 0; i < 40; i++) {
            ContentValues row = new ContentValues();
            row.put("bookid", String.valueOf(3000 + i));
            row.put("bookname", String.valueOf(3000 + i));
            row.put("iconurl", "");
            rows.add(row);
        }
        show(new BookShelfClickLearnFragment());
        RecyclerView grid = host.findViewById(R.id.recyclerview_shelf);
        TextView count = host.findViewById(R.id.tv_dianshelfbookcount);
        Await.until(() -> grid.getChildCount() > 0);
        host.findViewById(R.id.tv_dianshelfbookedit).performClick();
        Await.until(() -> grid.getChildAt(0).findViewById(R.id.iv_itemischeck).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).findViewById(R.id.iv_itemcontent).performClick();

        // scrolled to the end and back: the first cell is drawn again, still ticked
        grid.scrollToPosition(39);
        // A null holder means position 0 has left the screen and its view may be reused for
        // another row.
        Await.until(() -> grid.findViewHolderForAdapterPosition(0) == null);
        grid.scrollToPosition(0);
        Await.until(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // The second tap on the same book unticks it, so nothing is ticked: delete refuses with a
        // toast and the count stays 40.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_itemcontent).performClick();
        host.findViewById(R.id.tv_dianshelfbookdel).performClick();
        assertEquals("当前未选中文件", ShadowToast.getTextOfLatestToast());
        assertEquals("已借阅 (40本)", count.getText().toString());
    }
}
