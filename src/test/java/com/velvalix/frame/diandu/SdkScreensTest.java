/*
 * Opens point-read SDK screens through their own launchers against the local server and checks
 * what each shows first. start() initialises PRSDKManager and resets static AppConfig fields, and
 * stop() resets isPad and channel again, because those fields outlive a single test. Helpers build
 * evaluation groups in memory, download the u1001 textbook, and add a Screen annotation hotspot to
 * its PDF. The reader, evaluation, share, word-practice, web, video-list and voice-test screens
 * are all driven from these. Background work finishes on other threads, so most checks poll with
 * Await.until rather than asserting at once.
 */
package com.velvalix.frame.diandu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvalix.frame.diandu.activity.ChooseGroupActivity;
import com.velvalix.frame.diandu.activity.EvaluateActivity;
import com.velvalix.frame.diandu.activity.EvaluateGroupActivity;
import com.velvalix.frame.diandu.activity.GuideReadActivity;
import com.velvalix.frame.diandu.activity.MathVideoListActivity;
import com.velvalix.frame.diandu.activity.PRViewActivity;
import com.velvalix.frame.diandu.activity.PracticeWordActivity;
import com.velvalix.frame.diandu.activity.ReadVoiceTestActivity;
import com.velvalix.frame.diandu.activity.ShareActivity;
import com.velvalix.frame.diandu.bean.AnnotInfo;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.bean.Knowledges;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.evaluate.EvaluateActivityHD;
import com.velvalix.frame.diandu.event.CompletionEvent;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.playback.PlayThread;
import com.velvalix.frame.diandu.playback.VoiceTestThread;
import com.velvalix.frame.diandu.utils.EvaluateUtils;
import com.velvalix.frame.diandu.utils.PRContactUtil;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.diandu.webview.RJBaseWebViewActivity;
import com.velvalix.frame.pepbook.HttpClientHolder;
import com.velvalix.frame.pepbook.event.MyDragEvent;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StubServer;
import testutil.Await;
import testutil.Library;
import testutil.Textbooks;

/** Each point-read SDK screen opens through its real starter and shows its first state. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = Library.start();
        PRSDKManager.getInstance().init(RuntimeEnvironment.getApplication(), "ak1");
        // These values are static and shared by all tests in the process. Each test starts in
        // phone mode, with no channel, viewMode 1 and titlePages 0, and the page label in
        // guideStartOpensTheEvaluation depends on the last two.
        AppConfig.isPad = false;
        AppConfig.channel = null;
        AppConfig.viewMode = 1;
        AppConfig.titlePages = 0;
    }

    @After
    public void stop() {
        Library.stop(server);
        AppConfig.isPad = false;
        AppConfig.channel = null;
    }

    /**
     * A plain host activity whose shadow records the intent a launcher starts from it.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Removes the next started intent from the queue and fails with "nothing started" if there is
     * none.
     */
    private static Intent started(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Checks the target before building, so a launcher that picks a different screen fails on
        // the class name rather than later.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static int itemCount(Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds count groups with ids g1 to gN named "Unit n", each with the given number of
     * sentences. For example, groups(1, 2) gives group g1 with sentences g1s1 and g1s2, texts
     * "Hello 1." and "Hello 2.", audio paths ending _p1_1.mp3 and _p1_2.mp3, and start/end strings
     * "0.1"/"1.1" and "0.2"/"1.2". A sentence count of 0 gives an empty list.
     */
    private static ArrayList<EvaluateGroup> groups(int count, int sentences) {
        ArrayList<EvaluateGroup> groups = new ArrayList<>();
        for (int g = 1; g <= count; g++) {
            EvaluateGroup group = new EvaluateGroup();
            group.setG_id("g" + g);
            group.setName("Unit " + g);
            ArrayList<EvaluateSentence> list = new ArrayList<>();
            for (int s = 1; s <= sentences; s++) {
                EvaluateSentence sentence = new EvaluateSentence();
                sentence.setS_id("g" + g + "s" + s);
                sentence.setText("Hello " + s + ".");
                sentence.setFile_path("pub_cloud/52/1001/audio/1001_p1_" + s + ".mp3");
                sentence.setStr_date("0." + s);
                sentence.setEnd_date("1." + s);
                list.add(sentence);
            }
            group.setSentences(list);
            groups.add(group);
        }
        return groups;
    }

    private static Intent openEvaluate(List<EvaluateGroup> groups) {
        Activity host = host();
        // Passes the title, book page 3, unit id, unit name and groups. The screen that starts
        // depends on AppConfig.isPad and the group count, as the tests below show.
        ActivityLauncher.getInstance().openEvaluate(host, "小学英语 三年级上册", 3, "1001-u1", "Unit 1 Hello", groups);
        return started(host);
    }

    /** GuideReadActivity's start button, once its share permission check is answered, starts the evaluation. */
    private Intent evaluateFromGuide(List<EvaluateGroup> groups) throws Exception {
        final GuideReadActivity guide = open(GuideReadActivity.class, openEvaluate(groups));
        final Intent[] next = new Intent[1];
        // The click is repeated inside the poll because a click made before the permission answer
        // starts nothing. The result goes into a one-element array because the lambda cannot
        // assign a local variable.
        Await.until(() -> {
            guide.findViewById(R.id.start_read).performClick();
            next[0] = Shadows.shadowOf(guide).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    private BookList.TextbooksBean downloadedBook() throws Exception {
        // Registers space for the book directory so the download manager's space check passes.
        ShadowStatFs.registerStats(AppConfig.bookDir, 100000, 100000, 100000);
        final BookList.TextbooksBean book = Textbooks.first("u1001");
        PRDownloaderManager.getInstance().download(book);
        // The download runs in the background; isDownloaded is polled until it reports the book
        // complete.
        Await.until(() -> PRDownloaderManager.getInstance().isDownloaded(book));
        return book;
    }

    /** Puts one point-read hotspot (a Screen annotation) on the first page of the downloaded PDF. */
    private static void addHotspot(BookList.TextbooksBean book) throws Exception {
        File pdf = new File(ResourcePathUtils.getBookPdfPath(book));
        try (PDDocument doc = PDDocument.load(pdf)) {
            COSDictionary dict = new COSDictionary();
            // A Screen subtype, built from a raw dictionary, is the annotation type the reader
            // treats as a hotspot.
            dict.setName(COSName.SUBTYPE, "Screen");
            PDAnnotation hotspot = PDAnnotation.createAnnotation(dict);
            // PDRectangle takes x, y, width and height, so the hotspot spans 60 to 360 across and
            // 700 to 740 up, near the top of the first page.
            hotspot.setRectangle(new PDRectangle(60, 700, 300, 40));
            // The contents are JSON that the reader parses into AnnotInfo. resOnPath names the
            // audio file that the voice and audio tests rely on.
            hotspot.setContents("{\"resid\":\"1001_p1_1\",\"bookid\":\"1001\",\"page\":\"1\","
                    + "\"resOnPath\":\"pub_cloud/52/1001/audio/1001_p1_1.mp3\","
                    + "\"oriWord\":\"1||0.0,0.5||Hello! I am Lily.\"}");
            doc.getPage(0).getAnnotations().add(hotspot);
            doc.save(pdf);
        }
    }

    private PRViewActivity openBook(BookList.TextbooksBean book) throws Exception {
        Activity host = host();
        PRViewActivity.launch(host, book, false, 0);
        PRViewActivity reader = open(PRViewActivity.class, started(host));
        Await.until(() -> itemCount(reader, R.id.rclv_preview) > 0);
        return reader;
    }

    @Test
    public void readerOpensTheDownloadedBook() throws Exception {
        BookList.TextbooksBean book = downloadedBook();
        PRViewActivity reader = openBook(book);
        // The title is the book name, a space, then grade and term run together.
        assertEquals(book.getBook_name() + " " + book.getGrade() + book.getTerm(), text(reader, R.id.tv_catalog_title));
        assertEquals(2, itemCount(reader, R.id.rclv_preview));
    }

    @Test
    public void readerListsCatalogLeavesThatHaveNoChildrenKey() throws Exception {
        BookList.TextbooksBean book = downloadedBook();
        // the downloaded catalog with its leaves' empty "children" left out: Unit 1, Lesson 1, Unit 2
        File catalog = new File(ResourcePathUtils.getBookJsonPath(book.book_id));
        String json = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
        // Removes every ",\"children\":[]" occurrence, so leaf entries have no children key at
        // all.
        Files.write(catalog.toPath(), json.replace(",\"children\":[]", "").getBytes(StandardCharsets.UTF_8));
        PRViewActivity reader = openBook(book);
        Await.until(() -> itemCount(reader, R.id.rclv_catalog) > 0);
        // A count of 3 means the leaves without the key are still listed rather than dropped.
        assertEquals(3, itemCount(reader, R.id.rclv_catalog));
    }

    @Test
    public void readerFetchesAHotspotsMissingAudioWhole() throws Exception {
        BookList.TextbooksBean book = downloadedBook();
        addHotspot(book);
        String resOnPath;
        // Reads resOnPath back from the saved annotation, so the path checked is the one the
        // reader will parse.
        try (PDDocument doc = PDDocument.load(new File(ResourcePathUtils.getBookPdfPath(book)))) {
            resOnPath = new Gson().fromJson(doc.getPage(0).getAnnotations().get(0).getContents(), AnnotInfo.class).getResOnPath();
        }
        // the download thread's file is the book root joined with the hotspot's path; the zip's copy is whole
        File audio = new File(ResourcePathUtils.getRootDir() + resOnPath);
        // The length is taken before the delete, so it records the size of the copy the book's zip
        // supplied.
        long whole = new File(ResourcePathUtils.getRootDir(), resOnPath).length();
        audio.delete();
        openBook(book);
        // Opening the book must fetch the missing audio again, and the refetched file must match
        // the original length, not be a truncated part.
        Await.until(audio::exists);
        assertEquals(whole, audio.length());
    }

    @Test
    public void phoneWithOneGroupOpensTheGuide() {
        // One group on a phone opens the guide, with its start button visible and labelled.
        GuideReadActivity guide = open(GuideReadActivity.class, openEvaluate(groups(1, 2)));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.start_read).getVisibility());
        assertEquals("开始测评", text(guide, R.id.start_read));
    }

    @Test
    public void phoneWithSeveralGroupsOpensTheChooser() {
        // Several groups on a phone open the chooser with one row per group.
        ChooseGroupActivity chooser = open(ChooseGroupActivity.class, openEvaluate(groups(3, 1)));
        assertEquals(3, itemCount(chooser, R.id.recy_choose_group));
    }

    @Test
    public void padWithOneGroupOpensTheHdEvaluation() {
        AppConfig.isPad = true;
        EvaluateActivityHD evaluate = open(EvaluateActivityHD.class, openEvaluate(groups(1, 2)));
        // two sentences and the share card
        assertEquals(3, itemCount(evaluate, R.id.dcv_main_item));
        // The HD evaluation shows its title icon.
        assertEquals(View.VISIBLE, evaluate.findViewById(R.id.iv_title_icon).getVisibility());
    }

    @Test
    public void padWithSeveralGroupsOpensTheGroupList() {
        AppConfig.isPad = true;
        EvaluateGroupActivity list = open(EvaluateGroupActivity.class, openEvaluate(groups(3, 1)));
        // Several groups on a pad open the group list with one row per group.
        assertEquals(3, itemCount(list, R.id.rclv_groups));
    }

    @Test
    public void guideStartOpensTheEvaluation() throws Exception {
        EvaluateActivity evaluate = open(EvaluateActivity.class, evaluateFromGuide(groups(1, 2)));
        // The unit label comes from the group's name.
        assertEquals("Unit 1", text(evaluate, R.id.tv_unit));
        // book page 3 is shown as page viewMode + 3 - titlePages
        assertEquals("小学英语 三年级上册·第4页", text(evaluate, R.id.tv_grade));
        // two sentences and the summary card
        assertEquals(3, itemCount(evaluate, R.id.recy_content));
        // the share permission check refuses: no share icon
        assertEquals(View.GONE, evaluate.findViewById(R.id.iv_upload_share).getVisibility());
    }

    @Test
    public void evaluationShareUploadsTheRecordingsAndSavesTheRecord() throws Exception {
        Textbooks.first("u1001");
        // Microphone permission is granted so that holding the record button can write a file.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // what the guide passes on when the share permission check grants it
        EvaluateActivity evaluate = open(EvaluateActivity.class, evaluateFromGuide(groups(1, 2)).putExtra("isCanSharePermission", "1"));
        RecyclerView cards = evaluate.findViewById(R.id.recy_content);
        List<File> recordings = new ArrayList<>();
        // Cards 0 and 1 are the two sentences and card 2 is the summary. Each is scrolled to and
        // awaited until scrolling stops and it is the first fully visible item, so record_btn
        // below belongs to that card.
        for (int card = 0; card < 3; card++) {
            int at = card;
            cards.smoothScrollToPosition(card);
            Await.until(() -> cards.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && ((LinearLayoutManager) cards.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == at);
            if (card < 2) {
                // the sentence read into the record button, held until the evaluator gives up on the silence
                File recording = new File(evaluate.getExternalCacheDir(), PRContactUtil.getFileName("u1001g1s" + (card + 1)) + ".mp3");
                // The expected file name comes from PRContactUtil.getFileName of "u1001" plus the
                // sentence id, in the external cache directory. The press is held until that file
                // exists and only then released.
                View record = evaluate.findViewById(R.id.record_btn);
                record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                Await.until(recording::exists);
                record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                recordings.add(recording);
            }
        }
        // on the summary card of an evaluated group, the share icon opens the upload screen
        assertEquals(View.VISIBLE, evaluate.findViewById(R.id.iv_upload_share).getVisibility());
        // The share click is repeated until the screen starts something, as it may not respond on
        // the first tap.
        Await.until(() -> {
            evaluate.findViewById(R.id.iv_upload_share).performClick();
            return Shadows.shadowOf(evaluate).peekNextStartedActivity() != null;
        });
        ShareActivity share = open(ShareActivity.class, started(evaluate));
        // both recordings uploaded and the record saved, the screen closes
        Await.until(() -> share.isFinishing() && server.learnRecords().size() == 1);
        List<String> uploads = server.uploads();
        assertEquals(2, uploads.size());
        for (int i = 0; i < 2; i++) {
            // Each upload is recorded as user, remote path and byte length separated by colons,
            // for example "u1001:user/u1001/evaluation/<name>.mp3:<length>", in card order.
            assertEquals("u1001:user/u1001/evaluation/" + recordings.get(i).getName() + ":" + recordings.get(i).length(), uploads.get(i));
        }
        String record = server.learnRecords().get(0);
        // The saved record is prefixed with the user id and holds JSON that includes the second
        // sentence's id.
        assertTrue(record, record.startsWith("u1001:{") && record.contains("\"s_id\":\"g1s2\""));
    }

    @Test
    public void evaluationOfAGroupWithoutSentencesCloses() throws Exception {
        // a group that comes without its sentence list
        ArrayList<EvaluateGroup> groups = groups(1, 0);
        // The sentence list is null rather than empty.
        groups.get(0).setSentences(null);
        ActivityController<EvaluateActivity> controller = Robolectric.buildActivity(EvaluateActivity.class, evaluateFromGuide(groups)).setup();
        // The screen finishes itself during setup; the remaining lifecycle steps must then also
        // run without failing.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void shareUploadsTheRecordingsThatFollowSentencesWithoutOne() throws Exception {
        Textbooks.first("u1001");
        // Three sentences plus an empty summary sentence. Only the third sentence gets a
        // recording, 100 zero bytes written directly to the cache path.
        EvaluateGroup group = groups(1, 3).get(0);
        // the summary card the evaluation screen appends
        group.getSentences().add(new EvaluateSentence());
        // only the third sentence was recorded
        File recording = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), PRContactUtil.getFileName("u1001g1s3") + ".mp3");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[100]);
        // The extras are what ShareActivity reads: the group as JSON, play info derived by
        // EvaluateUtils from the group, book and unit, and a summary string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("sentence", new Gson().toJson(group))
                .putExtra("playInfo", new Gson().toJson(EvaluateUtils.toPlayTrackInfo(group, "1001", "1001-u1")))
                .putExtra("str", "小学英语 三年级上册Unit 1 得分0分");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Await.until(share::isFinishing);
        // Exactly one upload, for sentence 3 with length 100: the two sentences without a file are
        // skipped and do not stop the later one.
        assertEquals(Collections.singletonList("u1001:user/u1001/evaluation/" + recording.getName() + ":100"), server.uploads());
    }

    @Test
    public void wordPracticeListsAnswersAndSaves() throws Exception {
        // Lets the media players started by the practice screens report as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Textbooks.first("u1001");
        Activity host = host();
        ActivityLauncher.getInstance().openWordPractice(host, UrlBuilder.getEditionSelectUrl());
        RJBaseWebViewActivity web = open(RJBaseWebViewActivity.class, started(host));
        // The page's WebView sits inside the fragment tagged "webview_fragment".
        WebView page = web.getSupportFragmentManager().findFragmentByTag("webview_fragment").getView().findViewById(R.id.custom_webview);
        // the page asks for the spelling practice of a unit
        Shadows.shadowOf(page).getWebChromeClient().onJsPrompt(page, page.getUrl(), "{\"command\":\"wordwrite\",\"wordsGather\":{"
                + "\"book_name\":\"小学英语 三年级上册\",\"units\":[{\"unit_id\":\"1001-u1\",\"unit_name\":\"Lesson 1\",\"words\":[]}]}}",
                "", new JsPromptResult(result -> { }));
        // The wordwrite prompt makes the web screen start PracticeWordActivity for a result; that
        // request is kept to return the result later.
        Intent request = Shadows.shadowOf(web).getNextStartedActivityForResult().intent;
        PracticeWordActivity practice = open(PracticeWordActivity.class, request);
        // the unit's two key words
        Await.until(() -> "拼写评测(1/2)".equals(text(practice, R.id.tv_title)));
        // The first saved English record must list word 101 in mark_datas with flag 1, which
        // follows this collect tap on the first word.
        practice.findViewById(R.id.iv_collect).performClick();
        type(practice, "hello");
        // Two confirm taps per word: after them the title advances from 1/2 to 2/2.
        practice.findViewById(R.id.confirm).performClick();
        practice.findViewById(R.id.confirm).performClick();
        assertEquals("拼写评测(2/2)", text(practice, R.id.tv_title));
        Completions completions = new Completions();
        // Registered before the second word is typed so that its completion is counted.
        EventBus.getDefault().register(completions);
        type(practice, "ma");
        practice.findViewById(R.id.confirm).performClick();
        practice.findViewById(R.id.confirm).performClick();
        Await.until(() -> server.englishRecords().size() == 2);
        // the filled cells complete the answer once, however many cells are bound
        Await.until(() -> completions.count > 0);
        assertEquals(1, completions.count);
        EventBus.getDefault().unregister(completions);
        assertTrue(server.englishRecords().get(0).contains("\"mark_datas\":[{\"flag\":1,\"word_id\":\"101\"}]"));
        String saved = server.englishRecords().get(1);
        // The second record holds both answers: "hello" with flag 1 for word 101 and "ma" with
        // flag 0 for word 102.
        assertTrue(saved, saved.contains("{\"flag\":1,\"word_id\":\"101\",\"word_user\":\"hello\"}")
                && saved.contains("{\"flag\":0,\"word_id\":\"102\",\"word_user\":\"ma\"}"));
        // the result dialog hands the answers back to the page
        DialogFragment dialog = (DialogFragment) practice.getFragmentManager().findFragmentByTag("practiceDialog");
        // Confirming the dialog sets the practice screen's result. Robolectric does not deliver it
        // by itself, so receiveResult passes it to the web screen, which then loads a javascript:
        // URL calling app_js_hanler with the answers.
        dialog.getDialog().findViewById(R.id.dialog_comfirm).performClick();
        Shadows.shadowOf(web).receiveResult(request, Shadows.shadowOf(practice).getResultCode(), Shadows.shadowOf(practice).getResultIntent());
        String js = Shadows.shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:app_js_hanler(") && js.contains("wordwrite") && js.contains("hello"));
    }

    /** Counts the practice's completion events. */
    public static class Completions {
        /**
         * Incremented on the EventBus posting thread and read by the poll in the test.
         */
        int count;

        @Subscribe
        public void onCompletion(CompletionEvent event) {
            count++;
        }
    }

    /** Taps the letters of word on the practice keyboard. */
    private static void type(PracticeWordActivity practice, String word) throws Exception {
        // For each letter, polls until a key cell whose text equals that letter is on screen, then
        // clicks it; the poll ends when performClick returns true.
        RecyclerView keys = practice.findViewById(R.id.recy_keyboard);
        for (char c : word.toCharArray()) {
            Await.until(() -> {
                for (int i = 0; i < keys.getChildCount(); i++) {
                    TextView key = keys.getChildAt(i).findViewById(R.id.character);
                    if (key.getText().toString().equals(String.valueOf(c))) {
                        return key.performClick();
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void webScreenLoadsTheUrl() {
        Activity host = host();
        String url = server.baseUrl() + "/practice.html";
        ActivityLauncher.startWebActivity(host, url, "单词练", 1, false);
        // the page loads as the screen starts; from onResume on the screen only calls the page's script
        RJBaseWebViewActivity web = Robolectric.buildActivity(RJBaseWebViewActivity.class, started(host)).create().start().get();
        // Start alone is enough for the URL to be loaded.
        assertEquals(url, Shadows.shadowOf((WebView) web.findViewById(R.id.custom_webview)).getLastLoadedUrl());
    }

    @Test
    public void loggedOutWebScreenShowsNoEmptyMenu() {
        // Signs the SDK out before the web screen is built.
        PRSDKManager.getInstance().setLogin(false);
        Activity host = host();
        ActivityLauncher.startWebActivity(host, server.baseUrl() + "/practice.html", "单词练", 1, false);
        ActivityController<RJBaseWebViewActivity> screen = Robolectric.buildActivity(RJBaseWebViewActivity.class, started(host)).setup();
        // signed out, the practice page has no menu of its own, so no blank item is shown
        assertEquals(0, ((ViewGroup) screen.get().getSupportActionBar().getCustomView()).getChildCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void closedWebScreenLeavesTheEventBus() {
        Activity host = host();
        ActivityLauncher.startWebActivity(host, server.baseUrl() + "/practice.html", "单词练", 1, false);
        ActivityController<RJBaseWebViewActivity> screen = Robolectric.buildActivity(RJBaseWebViewActivity.class, started(host)).setup();
        screen.pause().stop().destroy();
        // After destroy the screen must no longer be an EventBus subscriber, so later posts cannot
        // reach a dead activity.
        assertFalse(EventBus.getDefault().isRegistered(screen.get()));
    }

    @Test
    public void mathVideoListShowsTheKnowledgePoints() {
        Activity host = host();
        List<Knowledges> knowledges = new ArrayList<>();
        for (String name : new String[]{"Addition", "Subtraction"}) {
            // Each knowledge point is built from JSON with a name and a video resource path.
            knowledges.add(new Gson().fromJson("{\"name\":\"" + name + "\",\"resource\":\"v/" + name + ".mp4\"}", Knowledges.class));
        }
        MathVideoListActivity.start(host, knowledges, "知识讲解", 1);
        MathVideoListActivity list = open(MathVideoListActivity.class, started(host));
        assertEquals("知识讲解", text(list, R.id.tv_videos_title));
        // The list shows the passed title and one row per knowledge point.
        assertEquals(2, itemCount(list, R.id.rclv_math_videos));
    }

    @Test
    public void voiceTestOpensOnTheOpenBookAndAsksForTheMicrophone() throws Exception {
        BookList.TextbooksBean book = downloadedBook();
        addHotspot(book);
        Activity host = host();
        PRViewActivity.launch(host, book, false, 0);
        ActivityController<PRViewActivity> reader = Robolectric.buildActivity(PRViewActivity.class, started(host)).setup();
        Await.until(() -> itemCount(reader.get(), R.id.rclv_preview) > 0);
        // a tap on the hotspot starts the reader's player thread
        MyDragEvent tap = new MyDragEvent();
        // The tap carries the hotspot added above, taken from page 0's annotations as loaded by
        // the book manager.
        tap.setAnnot(HttpClientHolder.getInstance().getBookManager().getPageAnnots(0).get(0));
        EventBus.getDefault().post(tap);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadVoiceTestActivity.class);
        intent.putExtra("currentNum", 0);
        ActivityController<ReadVoiceTestActivity> controller = Robolectric.buildActivity(ReadVoiceTestActivity.class, intent).setup();
        ReadVoiceTestActivity test = controller.get();
        // The voice test starts with no rows and asks for RECORD_AUDIO.
        assertEquals(0, itemCount(test, R.id.rclv_voice_test));
        assertTrue(Arrays.asList(Shadows.shadowOf(test).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // Both screens are taken through pause, stop and destroy before the thread and layout
        // checks below.
        controller.pause().stop().destroy();
        reader.pause().stop().destroy();
        // closing the book leaves the reader's own views in its layout
        assertNotNull(reader.get().findViewById(R.id.tv_read_translate));
        // each screen's worker thread ends with it
        Await.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof VoiceTestThread || t instanceof PlayThread));
    }
}
