/*
 * Opens the text reader on a temporary file and checks chapter parsing, page turns by tapping,
 * decryption with a key and the menu from a middle tap. open() writes the bytes and starts the
 * reader with the intent extras it reads. It then lays the page view out at 1080 by 1920, takes
 * the text cache from the adapter by reflection and waits until the chapter data is ready. tap()
 * sends a down and an up at height 900, then idles the main looper on either side of a 300 ms
 * sleep so that the turn completes.
 */
package com.zalratec.bookreadtxt.bookslidview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.LibHttpOperate;
import com.zalratec.ycanbookreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;

import testutil.Await;

@RunWith(RobolectricTestRunner.class)
public class BookReadViewShowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BookReadViewShow reader;
    private View page;

    @Before
    public void setUp() {
        // Registers a default MediaInfo for every source, because Robolectric's media player
        // shadow rejects a source with no info registered.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // A sticky battery broadcast at level 80 of 100, so a receiver that registers for battery
        // changes gets a value at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        BookReadViewShow.SetLibHttpOperate(new LibHttpOperate(app));
    }

    static String book() {
        StringBuilder sb = new StringBuilder();
        // Three chapters, each one a heading line starting with §§ followed by 60 text lines; the
        // tests expect one chapter entry per heading.
        for (int c = 1; c <= 3; c++) {
            sb.append("§§第").append(c).append("章\n");
            for (int i = 0; i < 60; i++) {
                sb.append("这是第").append(c).append("章的第").append(i).append("行文字，用来测试翻页。\n");
            }
        }
        return sb.toString();
    }

    private TextReadCache open(byte[] content, String key) throws Exception {
        File f = File.createTempFile("book", ".txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        Intent in = new Intent(app, BookReadViewShow.class);
        in.putExtra("username", "u");
        in.putExtra("author", "a");
        in.putExtra("path", f.getPath());
        in.putExtra("coverpath", "");
        in.putExtra("portraitpath", "");
        in.putExtra("pageNum", "0");
        in.putExtra("bookId", "b1");
        in.putExtra("bookName", "测试");
        in.putExtra("key", key);
        reader = Robolectric.buildActivity(BookReadViewShow.class, in).setup().get();
        page = reader.findViewById(R.id.scanview);
        // The layout gives the view its size, so tap x positions fall in thirds: 50 is in the left
        // third, 540 in the middle, and 1000 in the right third (720 to 1080).
        page.layout(0, 0, 1080, 1920);
        Field f1 = BookReadViewShow.class.getDeclaredField("adapter");
        f1.setAccessible(true);
        TextReadCache cache = ((ScanViewAdapter) f1.get(reader)).mTextReadCache;
        // Chapter data is filled in asynchronously, so this polls the cache's flag.
        Await.until(() -> cache.bChapterData);
        return cache;
    }

    private void tap(float x) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 900, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 900, 0));
        // The first idle runs the posted touch handling, the sleep lets 300 ms pass on
        // SystemClock, and the second idle runs whatever was posted during that time.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsOnTheRightAndLeftThirdTurnThePage() throws Exception {
        // The text is GBK encoded, and an empty key opens it as plain text.
        TextReadCache cache = open(book().getBytes("GBK"), "");
        assertEquals(3, cache.mTextChapterDatalist.size());
        assertEquals(0, cache.GetCurPageFirstWordPos());
        tap(1000);
        int second = cache.GetCurPageFirstWordPos();
        // A tap in the right third moves forward; the tap in the left third must return to exactly
        // position 0.
        assertTrue(second > 0);
        tap(50);
        assertEquals(0, cache.GetCurPageFirstWordPos());
    }

    @Test
    public void aBookWithAKeyIsDecrypted() throws Exception {
        // A Random seeded with 7 gives the same 16-byte key on every run, and the key is passed
        // Base64 encoded.
        byte[] raw = new byte[16];
        new java.util.Random(7).nextBytes(raw);
        String key = Base64.getEncoder().encodeToString(raw);
        String cipher = AESEncryptUtil.encrypt(book(), key);
        TextReadCache cache = open(cipher.getBytes("GBK"), key);
        // The decrypted buffer length must equal the plain text's character count, and the second
        // chapter's outline title is its heading line.
        assertEquals(book().length(), cache.GetBufLen());
        assertEquals("§§第2章", cache.mTextChapterDatalist.get(1).get("outlinetitle"));
    }

    @Test
    public void aPlainBookWithoutAFinalLineBreakOpensAndPagesToItsEnd() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            sb.append("这是没有章节的书的第").append(i).append("行文字，用来测试翻页。\n");
        }
        sb.append("最后一段没有换行");
        TextReadCache cache = open(sb.toString().getBytes("GBK"), "");
        // The text has no §§ heading, so no chapters are found.
        assertEquals(0, cache.mTextChapterDatalist.size());
        int last = -1;
        // Taps forward until the first position stops changing, that is, until the last page. The
        // last position must then equal the text length, which shows the final paragraph without a
        // line break is included.
        while (cache.GetCurPageFirstWordPos() != last) {
            last = cache.GetCurPageFirstWordPos();
            tap(1000);
        }
        assertEquals(sb.length(), cache.GetCurPageLastWordPos());
    }

    @Test
    public void backOnTheFirstPageStaysAndATapInTheMiddleOpensTheMenu() throws Exception {
        TextReadCache cache = open(book().getBytes("GBK"), "");
        // A left tap on the first page keeps position 0. The middle tap at 540 also keeps the page
        // and must show the bottom menu popup, which is read by reflection.
        tap(50);
        assertEquals(0, cache.GetCurPageFirstWordPos());
        tap(540);
        assertEquals(0, cache.GetCurPageFirstWordPos());
        Field menu = BookReadViewShow.class.getDeclaredField("popWindowBookReadBottomMenu");
        menu.setAccessible(true);
        assertTrue(((android.widget.PopupWindow) menu.get(reader)).isShowing());
    }
}
