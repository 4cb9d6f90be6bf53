/*
 * Runs a click-read textbook viewer. It receives a book through launch, writes purchase and
 * page-layout settings into the shared AppConfig statics, and opens the book in the base class. It
 * then binds the menus, thumbnail strip and catalog around the reader's root view. Every menu tap
 * goes through one onClick, which first closes an open settings popup or catalog, then throttles,
 * then dispatches on view id. Catalog, evaluation, video and practice data load asynchronously,
 * and several loaders call back into the method that started them once data arrives. A delayed
 * task auto-hides the menu, and release posts a CloseInfo reading summary at most once, although
 * two lifecycle paths call it.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxit.sdk.pdf.annots.Annot;
import com.google.gson.Gson;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.ActivityLauncher;
import com.velvalix.frame.diandu.PRDownloaderManager;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.PRViewManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.CatalogAdapter;
import com.velvalix.frame.diandu.adapter.ThumbnailAdapter;
import com.velvalix.frame.diandu.annot.screen.ScreenAnnotHandler;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.CataLogBean;
import com.velvalix.frame.diandu.bean.Catalog;
import com.velvalix.frame.diandu.bean.CloseInfo;
import com.velvalix.frame.diandu.bean.EvaluateBean;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.Knowledges;
import com.velvalix.frame.diandu.bean.MathPractice;
import com.velvalix.frame.diandu.bean.MathVideoBean;
import com.velvalix.frame.diandu.bean.PlayMode;
import com.velvalix.frame.diandu.bean.PracticeInfo;
import com.velvalix.frame.diandu.bean.ThumbnailBean;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.Settings;
import com.velvalix.frame.diandu.event.AnnotEvent;
import com.velvalix.frame.diandu.event.FeedBackEvent;
import com.velvalix.frame.diandu.event.SdkEvent;
import com.velvalix.frame.diandu.event.UmengEvent;
import com.velvalix.frame.diandu.guide.HelpGuide;
import com.velvalix.frame.diandu.guide.HelpOptions;
import com.velvalix.frame.diandu.guide.HelpOverlay;
import com.velvalix.frame.diandu.guide.HelpStep;
import com.velvalix.frame.diandu.listener.CatalogListener;
import com.velvalix.frame.diandu.listener.MoreSettingListener;
import com.velvalix.frame.diandu.net.CatalogParser;
import com.velvalix.frame.diandu.net.MathPracticeRequest;
import com.velvalix.frame.diandu.net.MathVideosRequest;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.CatalogDataUtils;
import com.velvalix.frame.diandu.utils.ClickThrottle;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.StatusBarUtils;
import com.velvalix.frame.diandu.utils.AnimationUtil;
import com.velvalix.frame.diandu.view.MoreSettingPopup;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.pepbook.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class PRViewActivity extends PRViewBaseActivity implements View.OnClickListener{
    /**
     * Container that uploadTracks fills with the reader's root view.
     */
    protected RelativeLayout readView;
    /**
     * Intent extra keys written by launch and read back in onCreate, so both sides must use the
     * same constant. The book object itself travels under the literal key "book".
     */
    private static String EXTRA_IS_BUY = "boolean isBuy,";
    private static String EXTRA_START_PAGE = "start_page";
    private static String EXTRA_BOOK_INFO = "book_info";
    //菜单栏布局
    private LinearLayout titleMenuLayout;
    /**
     * Two alternative menu rows. uploadTracks shows exactly one of them, chosen by isMathBook, and
     * hides the other.
     */
    private LinearLayout menuLayout;
    private LinearLayout menuMathLayout;
    //菜单
    private RelativeLayout backMenu;
    private RelativeLayout backMathMenu;
    private RelativeLayout catalogMenu;
    private RelativeLayout catalogMathMenu;
    private RelativeLayout repeatMenu;
    private RelativeLayout playMenu;
    private RelativeLayout testMenu;
    private RelativeLayout settingMenu;
    private RelativeLayout settingMathMenu;
    /**
     * Prompts for the two phases before repeat playback. onRepeatSelect shows the first and
     * onReadStart the second, and hideMenu will not fade the title menu while either is visible.
     */
    private RelativeLayout repeatStartOne;
    private RelativeLayout repeatStartTwo;
    /**
     * Shown only while playback runs (onRepeatStart) and hidden again by every other phase
     * callback.
     */
    private LinearLayout readStateLayout;
    private LinearLayout repeatOutLayout;
    private LinearLayout repeatOutMathLayout;
    /**
     * Orientation-specific hint texts. updateOrientationLayout shows one pair and hides the other.
     */
    private TextView portraitOneText;
    private TextView landOneText;
    private TextView portraitTwoText;
    private TextView landTwoText;
    //菜单按钮
    private ImageView backIcon;
    private ImageView repeatIcon;
    private ImageView catalogIcon;
    private ImageView catalogMathIcon;
    private ImageView playIcon;
    private ImageView testIcon;
    private ImageView settingIcon;
    private ImageView settingMathIcon;
    //阅读底部目录
    protected RecyclerView previewList;
    private RelativeLayout bottomLayout;
    //阅读页辅助控件
    private ImageView practiceIcon;
    private TextView catalogTitle;
    private ImageView videoIcon;
    private ImageView playerStateIcon;
    private ImageView readEndIcon;
    /**
     * Settings popup, created lazily in showSettingDialog and then reused. onClick, hideMenu, the
     * back key and rotation all check it first and dismiss it before doing anything else.
     */
    private MoreSettingPopup guideView;
    //目录布局
    private LinearLayout catalogLayout;
    private TextView errorText;
    private RecyclerView catalogList;
    private CatalogAdapter catalogAdapter;
    //引导遮罩
    private View stepView;
    private HelpOverlay helpOverlay;
    private HelpGuide helpGuide;
    /**
     * True while the help guide is up. It keeps hideMenu from fading the title menu. Only a click
     * on the final step or stopAnnotation resets it.
     */
    private boolean helpShowing;
    /**
     * Page thumbnails built from the page counts. setNavigationVisible rebuilds them if they are
     * still empty when the menu opens.
     */
    private List<ThumbnailBean> thumbnails;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Set in onCreate from the book's practice flag and mode. uploadTracks clears it for subjects
     * other than "12" and "11", and the phase callbacks read it to decide whether the practice
     * icon shows.
     */
    private boolean practiceEnabled;
    protected RelativeLayout rootLayout;
    /**
     * Chooses the math menu row, the shorter help sequence, and whether practice paths and videos
     * are loaded for this book.
     */
    private boolean isMathBook;
    /**
     * Set as the last step of onCreate. release subtracts it from the current time to get the
     * reading time.
     */
    private long startTime;

    /**
     * Book name, grade and term joined without separators. Used as the CloseInfo title and passed
     * to the evaluation screen.
     */
    private String bookInfo;
    private CloseInfo closeInfo;
    /**
     * Filled on OkHttp's callback thread by loadEvaluateData and read on the UI thread by
     * showEvaluate. onCreate starts it as an empty list so the emptiness check works before any
     * response arrives.
     */
    private List<EvaluateGroup> evaluateGroups;
    /**
     * Anchor view for the settings popup.
     */
    private View menuLine;
    private RelativeLayout videoMenu;

    /**
     * Reports the book open to two analytics channels, then starts this activity. The extras carry
     * the purchase flag, the start page and the serializable book. onCreate may narrow the
     * caller's isBuy further when not in standalone mode.
     */
    public static void launch(Context context, BookList.TextbooksBean textbooksBean, boolean isBuy, int page) {
        //友盟
        LogManager.info("PRViewActivity", "打开书籍" + textbooksBean.getBook_id());
        String eventId = "ym_jiaocai";
        UmengEvent event = new UmengEvent(eventId);
        Map<String, String> map = new HashMap<>();
        // The event map is keyed by the event id itself, with the book id as its value.
        map.put(eventId, "" + textbooksBean.getBook_id());
        event.setMap(map);
        NetworkUtils.report(event);
        //运营统计
        EventLogger.logEvent("dd100001",textbooksBean.book_id);
        Intent intent = new Intent(context, PRViewActivity.class);
        intent.putExtra(EXTRA_IS_BUY, isBuy);
        intent.putExtra(EXTRA_START_PAGE, page);
        intent.putExtra("book", textbooksBean);
        context.startActivity(intent);
    }

    /**
     * Disabling a mode icon marks that mode (repeat or continuous play) as active. onClick tests
     * isEnabled to decide whether a tap starts or stops the mode.
     */
    private void disableView(View v) {
        v.setEnabled(false);
    }

    /**
     * 显示目录数据
     */
    private void showCatalog(List<Catalog> catalogs) {
        // A null or empty list shows errorText instead of the list. errorText is clickable, and
        // onClick answers a tap on it by calling loadCatalogData again.
        if (catalogs == null||catalogs.size()==0) {
            errorText.setVisibility(View.VISIBLE);
            catalogList.setVisibility(View.GONE);
            return;
        }
        errorText.setVisibility(View.GONE);
        catalogList.setVisibility(View.VISIBLE);
        // Kept in the field so sendReadEvent can later look up the leaf catalog for a page.
        this.catalogs = catalogs;
        // The adapter and its listener are created only on the first call; later calls just swap
        // in the new list.
        if (catalogAdapter == null) {
            catalogAdapter = new CatalogAdapter(this);
            catalogAdapter.setListener(new CatalogListener() {
                @Override
                public void onCatalogSelected(Catalog catalog) {
                    try {
                        LogManager.info("PRViewActivity", "跳转至" + catalog.getBeginPosition());
                        int page = catalog.getBeginPosition();
                        //运营统计
                        EventLogger.logEvent("dd100006",AppConfig.bookId+","+catalog.getBeginPosition());
                        // Trial gate for unpurchased books: pages up to columnCount are allowed.
                        // For example, with columnCount 10, page 10 jumps but page 11 shows the
                        // buy prompt and leaves the catalog open.
                        if (!AppConfig.isBuy && page > AppConfig.columnCount) {
                            showBuyPrompt("clickread");
                            return;
                        }
                        jumpToPage(page);
                        hideCatalog();
                    } catch (Exception e) {
                        // Any failure during the jump is only logged, and the catalog stays open.
                        LogManager.info("PRViewActivity", "，目录跳转失败");
                    }
                }
            });
            catalogList.setAdapter(catalogAdapter);
            catalogList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // currentCatalog is seeded from currentPage only when the adapter is first created.
            currentCatalog = CatalogDataUtils.findLeafCatalog(catalogs, currentPage);
        }
        catalogAdapter.setCatalogs(catalogs);
        catalogAdapter.notifyDataSetChanged();
    }

    /**
     * 新手引导
     */
    private void showHelpGuide(boolean isfromsettingDialogs) {
        // The guide shows automatically once per value from getVersionCode. A stored value of 0 on
        // a fresh install is below any positive code, so it shows, and the current code is then
        // saved. A call from the settings popup always shows it.
        int localVersion = PrefsUtils.getPrefInt(this, "click_read_version", 0);
        int serverVersion = NetworkUtils.getVersionCode(this);
        if (localVersion < serverVersion || isfromsettingDialogs) {
            helpShowing = true;
            // Shared rounded-hole options used by the guide. A click on the mask only dismisses
            // the current overlay; it does not reset helpShowing.
            HelpOptions shape = new HelpOptions()
                    .setMaskColor(context.getResources().getColor(R.color.transparent_60))
                    .setShape(HelpOptions.Shape.ROUNDED_RECTANGLE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            helpOverlay.dismiss();
                        }
                    })
                    .setCancelable(true);
            // Non-math books get five steps: catalog, repeat, test and setting icons, then a final
            // hole-less step on stepView. Each step carries its own fixed text offset.
            if (!isMathBook) {
                //阅读页遮罩提示语显示
                HelpOverlay overlay1 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_catalog)).setOffset(85))
                        .setTarget(catalogIcon);
                HelpOverlay overlay2 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_repeat)).setOffset(80))
                        .setTarget(repeatIcon);

                HelpOverlay overlay3 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_test)).setOffset(80))
                        .setTarget(testIcon);
                HelpOverlay overlay4 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_setting)).setOffset(83))
                        .setTarget(settingIcon);
                // The final step has its own options. Its click clears helpGuide and helpShowing,
                // so the menu can auto-hide again after the guide finishes.
                HelpOverlay overlay5 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_click)).setOffset(17))
                        .setOptions(new HelpOptions().setMaskColor(context.getResources().getColor(R.color.transparent_60))
                                .setShape(HelpOptions.Shape.NO_HOLE)
                                .setCancelable(true)
                                .setOffset(-10)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        helpOverlay.dismiss();
                                        helpGuide = null;
                                        helpShowing = false;
                                    }
                                })).setTarget(stepView);

                helpGuide = new HelpGuide.Builder()
                        .overlays(overlay1, overlay2, overlay3, overlay4, overlay5)
                        .options(shape)
                        .listener(null)
                        .type(HelpGuide.Type.OVERLAY_LISTENER)
                        .build();
            } else {
                // Math books get three steps, on the math catalog icon, the video icon and
                // stepView. Each step applies the shared options explicitly.
                HelpOverlay overlay1 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_catalog)).setOffset(85))
                        .setOptions(shape)
                        .setTarget(catalogMathIcon);
                HelpOverlay overlay2 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_math)).setOffset(80))
                        .setOptions(shape)
                        .setTarget(videoIcon);
                HelpOverlay overlay3 = HelpOverlay.with(this)
                        .setStep(new HelpStep()
                                .setColor(context.getResources().getColor(R.color.transparent))
                                .setText(getString(R.string.help_step_click)).setOffset(17))
                        .setOptions(new HelpOptions().setMaskColor(context.getResources().getColor(R.color.transparent_60))
                                .setShape(HelpOptions.Shape.NO_HOLE)
                                .setOnClickListener(new View.OnClickListener() {
                                    // As in the other branch, finishing the last step is what
                                    // resets helpShowing and drops the guide.
                                    @Override
                                    public void onClick(View v) {
                                        helpOverlay.dismiss();
                                        helpShowing = false;
                                        helpGuide = null;
                                    }
                                }).setCancelable(true).setOffset(-10))
                        .setTarget(stepView);

                helpGuide = new HelpGuide.Builder()
                        .overlays(overlay1, overlay2, overlay3)
                        .options(shape)
                        .listener(null)
                        .type(HelpGuide.Type.OVERLAY_LISTENER)
                        .build();
            }
            // The overlay that stopAnnotation later hides is built here around the chosen guide.
            helpOverlay = HelpOverlay.with(this).setGuide(helpGuide);
            // The current version code is saved on every branch that showed the guide, including
            // the forced one from settings.
            PrefsUtils.putPrefInt(this, "click_read_version", NetworkUtils.getVersionCode(this));
        }
    }

    /**
     * Posts a practice event for the current page over EventBus. A math book with no practice list
     * yet triggers loadPracticeData(true) and returns. A non-empty result then calls this method
     * again with isrepeat true, which skips that fetch check.
     */
    private void sendReadEvent(boolean isrepeat) {
        SdkEvent sdkEvent = new SdkEvent(SdkEvent.EVENT_PRACTIVE);
        sdkEvent.bookId = AppConfig.bookId;
        sdkEvent.page = "" + currentPage;
        if (isMathBook) {
            if (!isrepeat&&(AppConfig.practiceList == null || AppConfig.practiceList.size() == 0)) {
                loadPracticeData(true);
                return;
            }
            // Practice lookup is offset by viewMode (the book's ex_pages). For example,
            // currentPage 5 with viewMode 2 looks up page 7. A practice path is attached only if
            // the lookup finds a non-empty one.
            PracticeInfo pageInfo = CatalogDataUtils.getPracticeInfoByPage(currentPage + AppConfig.viewMode);
            if (pageInfo != null && !StringUtils2.isEmpty(pageInfo.getPractice())) {
                sdkEvent.practicePath = pageInfo.getPractice();
            }
        }
        // With no chapter chosen yet, the leaf catalog of the offset page supplies it. If no
        // catalog matches, the method returns and no event is posted.
        if (StringUtils2.isEmpty(currentNodeId)) {
            currentCatalog = CatalogDataUtils.findLeafCatalog(catalogs, currentPage + AppConfig.viewMode);
            if (currentCatalog == null) return;
            currentNodeId = currentCatalog.getNodeID();
            currentNodeName = currentCatalog.getNodeName();
        }
        sdkEvent.chapterId = currentNodeId;
        // The activity is passed along with the event so that subscribers get a context to work
        // with.
        sdkEvent.activity = this;
        EventBus.getDefault().post(sdkEvent);

    }

    /**
     * Results of MathVideosRequest arrive in onSuccess and replace the shared AppConfig.videoList;
     * errors are ignored. With isShowToast set, a non-empty result calls shouldStopPlay again,
     * which now finds the list filled and opens the video screen.
     */
    private void loadVideoData(final boolean isShowToast) {
        new MathVideosRequest(this, AppConfig.getChannel(), AppConfig.bookId) {
            @Override
            public void onError(int code, String msg) {

            }

            @Override
            public void onSuccess(List<MathVideoBean> mathVideoBeans) {
                LogManager.info("PRViewActivity", "chengg");
                AppConfig.videoList = mathVideoBeans;
                if (isShowToast) {
                    if (mathVideoBeans != null && mathVideoBeans.size() != 0) {
                        shouldStopPlay();
                    }
                }
            }
        };
    }

    /**
     * Fetches practice data only in standalone mode; otherwise it does nothing and
     * AppConfig.practiceList keeps its value. With isrepeat set, a non-empty result calls
     * sendReadEvent(true), completing the practice tap that started the fetch.
     */
    private void loadPracticeData(final boolean isrepeat) {
        if (AppConfig.isStandalone) {
            new MathPracticeRequest(this, AppConfig.getChannel(), AppConfig.bookId) {
                @Override
                public void onError(int code, String msg) {

                }

                @Override
                public void onSuccess(List<MathPractice> mathPractices) {
                    LogManager.info("PRViewActivity", "chengg");
                    AppConfig.practiceList = mathPractices;
                    if (isrepeat && mathPractices != null && mathPractices.size() != 0) {
                        sendReadEvent(isrepeat);
                    }
                }
            };
        }
    }

    /**
     * Fetches the book's sentence-evaluation JSON through OkHttp. OkHttp runs the callbacks off
     * the UI thread, so every toast and showEvaluate call goes through runOnUiThread. isShowToast
     * false is the silent prefetch from onCreate; true is a user tap, where failures show a toast.
     */
    private void loadEvaluateData(final boolean isShowToast) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // The URL is built from the base URL, book id, app key from Settings and the channel.
        String url = UrlBuilder.getBaseUrl() + "static/textbook/chapter/" + AppConfig.bookId + "_sentence.json?appkey=" + Settings.key("YOUR_APP_KEY") + "&userID=" + AppConfig.channel;
        Request request = new Request.Builder().get().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.info("PRViewActivity", "onFailure: e");
                if (!isShowToast) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeToast(PRViewActivity.this, "获取失败，请稍后再试！").show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read as a string once, then parsed by Gson.
                    String result = response.body().string();
                    Gson gson = new Gson();
                    EvaluateBean evaluateBean = gson.fromJson(result, EvaluateBean.class);
                    // Groups are stored before the errcode is checked, so later taps can use them
                    // whatever the code was.
                    evaluateGroups = CatalogDataUtils.flattenEvaluateGroups(evaluateBean);
                    if (isShowToast) {
                        // Only errcode "110" goes on to showEvaluate; any other code shows the
                        // failure toast. A null errcode throws here and reaches the catch, which
                        // also toasts.
                        if (evaluateBean.getErrcode().equals("110")) {
                            //显示
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showEvaluate(false);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.makeToast(PRViewActivity.this, "获取失败，请稍后再试！").show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Covers I/O and parse failures; after logging, a toast shows only for
                    // user-initiated loads.
                    e.printStackTrace();
                    if (!isShowToast) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeToast(PRViewActivity.this, "获取失败，请稍后再试！").show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the evaluation screen for the groups that fall on the visible page or pages, pausing
     * playback first.
     */
    private void showEvaluate(boolean isFromToast) {
        // With no evaluation data yet, a tap fetches it with toasts on, and showEvaluate(false) runs
        // again on success with the errcode "110".
        if (evaluateGroups == null || evaluateGroups.size() == 0) {
            if (isFromToast) {
                loadEvaluateData(true);
            } else {
                ToastUtils.makeToast(this, "无测评内容").show();
            }
            return;
        }
        // In portrait the range is the single page currentPage - titlePages; in landscape it
        // runs to currentPage + 1 - titlePages to cover both visible pages, e.g. currentPage 10
        // and titlePages 4 give 6 to 7.
        int startPage = currentPage - titlePages;
        int endPage = orientation == landscape ? currentPage + 1 - titlePages : currentPage - titlePages;
        // Groups are kept when their pages fall within startPage..endPage; an empty result shows
        // the "no content" toast.
        ArrayList<EvaluateGroup> result = CatalogDataUtils.filterGroupsByPage(evaluateGroups, startPage, endPage);
        if (result != null && result.size() > 0) {
            // Playback is paused and the icon switched before leaving. In NORMAL play mode an
            // AnnotEvent carrying null is also posted.
            if (playController != null) {
                playController.pause();
                playerStateIcon.setBackgroundResource(R.drawable.read_go_on);
                if(playMode==PlayMode.NORMAL) {
                    EventBus.getDefault().post(new AnnotEvent(null));
                }
            }
            if (currentCatalog != null) {
                // Node id and name are filled from currentCatalog only when still empty, so values
                // already set elsewhere win.
                currentNodeId = TextUtils.isEmpty(currentNodeId) ? currentCatalog.getNodeID() : currentNodeId;
                currentNodeName = TextUtils.isEmpty(currentNodeName) ? currentCatalog.getNodeName() : currentNodeName;
            }
            ActivityLauncher.getInstance().openEvaluate(context, bookInfo, currentPage, currentNodeId, currentNodeName, result);
        } else {
            ToastUtils.makeToast(this, "无测评内容").show();
        }
    }

    /**
     * Called on rotation. It hides the help overlay and clears helpShowing so hideMenu can fade
     * the menu again. It returns early if no guide was ever built or it has no target.
     */
    private void stopAnnotation() {
        if (helpOverlay == null || helpOverlay.getTarget() == null) return;
        helpOverlay.hide();
        helpShowing = false;
    }

    /**
     * Posted 5000 ms after the menu is shown. It checks isFinishing so a pending post does not
     * animate views of a closing activity.
     */
    private Runnable hideMenuTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                hideMenu();
            }
        }
    };

    /**
     * Binds all views and routes their clicks to onClick. It also inserts the reader's root view,
     * applies stored preferences and the per-subject practice icon, builds the thumbnails and
     * resets the play state. It relies on openBook having run first.
     */
    private void uploadTracks() {
        stepView = findViewById(R.id.v_step);
        titleMenuLayout = findViewById(R.id.ll_title_menu);
        menuLine = findViewById(R.id.v_menu_line);
        readView = findViewById(R.id.rl_read_view);
        previewList = findViewById(R.id.rclv_preview);

        backIcon = findViewById(R.id.iv_menu_back);
        backMenu = findViewById(R.id.rl_menu_back);
        backMathMenu = findViewById(R.id.rl_menu_back_math);
        menuLayout = findViewById(R.id.ll_menu);
        menuMathLayout = findViewById(R.id.ll_menu_math);
        catalogMenu = findViewById(R.id.rl_menu_catalog);
        catalogMathMenu = findViewById(R.id.rl_menu_catalog_math);
        catalogIcon = findViewById(R.id.iv_menu_catalog);
        catalogMathIcon = findViewById(R.id.iv_menu_catalog_math);
        repeatMenu = findViewById(R.id.rl_menu_repeat);
        repeatIcon = findViewById(R.id.iv_menu_repeat);
        playMenu = findViewById(R.id.rl_menu_play);
        playIcon = findViewById(R.id.iv_menu_play);
        testMenu = findViewById(R.id.rl_menu_test);
        testIcon = findViewById(R.id.iv_menu_test);
        settingMenu = findViewById(R.id.rl_menu_setting);
        settingMathMenu = findViewById(R.id.rl_menu_setting_math);
        settingIcon = findViewById(R.id.iv_menu_setting);
        settingMathIcon = findViewById(R.id.iv_menu_setting_math);
        repeatStartOne = findViewById(R.id.rl_repeat_start_one);
        repeatStartTwo = findViewById(R.id.rl_repeat_start_two);
        repeatOutLayout = findViewById(R.id.ll_repeat_out);
        repeatOutMathLayout = findViewById(R.id.ll_repeat_out_);
        practiceIcon = findViewById(R.id.iv_read_practice);
        videoIcon = findViewById(R.id.iv_menu_video);
        readEndIcon = findViewById(R.id.iv_read_end);
        playerStateIcon = findViewById(R.id.iv_player_state);
        readStateLayout = findViewById(R.id.ll_read_state);
        bottomLayout = findViewById(R.id.rl_bottom);
        videoMenu = findViewById(R.id.rl_menu_video);
        catalogLayout = findViewById(R.id.catalog_layout);
        errorText = findViewById(R.id.tv_error);
        catalogList = findViewById(R.id.rclv_catalog);
        catalogTitle = findViewById(R.id.tv_catalog_title);

        portraitOneText = findViewById(R.id.tv_portrait_one);
        portraitTwoText = findViewById(R.id.tv_portrait_two);
        landOneText = findViewById(R.id.tv_land_one);
        landTwoText = findViewById(R.id.tv_land_two);

        // Every menu view shares this activity as its listener; onClick tells them apart by id.
        backMenu.setOnClickListener(this);
        backMathMenu.setOnClickListener(this);
        catalogMenu.setOnClickListener(this);
        catalogMathMenu.setOnClickListener(this);
        repeatMenu.setOnClickListener(this);
        playMenu.setOnClickListener(this);
        testMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
        settingMathMenu.setOnClickListener(this);
        repeatOutLayout.setOnClickListener(this);
        repeatOutMathLayout.setOnClickListener(this);
        practiceIcon.setOnClickListener(this);
        playerStateIcon.setOnClickListener(this);
        readEndIcon.setOnClickListener(this);
        videoMenu.setOnClickListener(this);
        errorText.setOnClickListener(this);

        readView.addView(HttpClientHolder.getInstance().getReader().getRootView());

        if (isMathBook) {
            menuMathLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
        } else {
            menuLayout.setVisibility(View.VISIBLE);
            menuMathLayout.setVisibility(View.GONE);
        }

        updateOrientationLayout();
        // 应用配置
        pageLocked = PrefsUtils.getPrefBoolean(this, "click_read_area_show", true);
        translateEnabled = PrefsUtils.getPrefBoolean(this, "click_read_translate", true);
        int speed = PrefsUtils.getPrefInt(this, "click_read_speed", 100);
        // Speed is stored as a percentage: 100 becomes 1.0f and 150 becomes 1.5f.
        AppConfig.playSpeed = speed / 100f;

        //是否显示划屏点读
        ScreenAnnotHandler.drawEnabled = pageLocked;

        // 是否显示当前页的练习按钮
        practiceIcon.setVisibility(practiceEnabled ? View.VISIBLE : View.GONE);
        // Subjects "12" and "11" get their own practice icons. Any other subject turns practice
        // off for the rest of the session, overriding the value computed in onCreate.
        String subjectId = textbook.subject_id;
        if ("12".equals(subjectId)) {
            practiceIcon.setBackgroundResource(R.drawable.read_practice_dc);
        } else if ("11".equals(subjectId)) {
            practiceIcon.setBackgroundResource(R.drawable.read_practice_sz);
        } else {
            practiceEnabled = false;
            // 是否显示当前页的练习按钮
            practiceIcon.setVisibility(View.GONE);
        }

        // A space separates the book name from grade and term here, unlike bookInfo.
        catalogTitle.setText(textbook.getBook_name() + " " + textbook.getGrade() + textbook.getTerm());
        initThumbnails();

        enableMenuButtons();
        resetPlayMode();
    }

    /**
     * Opens the knowledge videos for the current page, after a standalone-only analytics report.
     * When the shared video list is empty it fetches with isShowToast true instead, and a
     * non-empty answer calls back into this method.
     */
    private void shouldStopPlay() {
        if (AppConfig.isStandalone) {
            String eventId = "ym_sxjc_zsjj";
            UmengEvent event = new UmengEvent(eventId);
            Map<String, String> map = new HashMap<>();
            map.put(eventId, "" + AppConfig.bookId);
            event.setMap(map);
            NetworkUtils.report(event);
        }
        if (AppConfig.videoList == null || AppConfig.videoList.size() == 0) {
            loadVideoData(true);
        } else {
            // Uses the same viewMode offset as practice: currentPage 12 with viewMode 4 looks up
            // page 16. No entries shows a toast instead of opening the list.
            List<Knowledges> knowledgesList = CatalogDataUtils.getKnowledgesByPage(currentPage + AppConfig.viewMode);
            if (knowledgesList == null || knowledgesList.size() == 0) {
                ToastUtils.makeToast(this, "暂无知识讲解", Toast.LENGTH_SHORT).show();
                return;
            }
            MathVideoListActivity.start(this, knowledgesList, "知识讲解", 1);
        }
    }

    /**
     * The popup is built once with the book's subject id and then toggled under menuLine. onClick
     * disables both setting icons before this, and onDismiss re-enables them, so the icons track
     * whether the popup is open.
     */
    private void showSettingDialog() {
        if (guideView == null) {
            guideView = new MoreSettingPopup(this, textbook.subject_id);
            guideView.setListener(new MoreSettingListener() {
                @Override
                public void onFeedbackClick() {
                    // Playback stops before feedback is requested over EventBus.
                    onPlayStop();
                    EventBus.getDefault().post(new FeedBackEvent());
                }

                @Override
                public void onDismiss() {
                    settingIcon.setEnabled(true);
                    settingMathIcon.setEnabled(true);
                }

                @Override
                public void onHelpClick() {
                    // Playback stops and the popup closes before the guide is forced to show.
                    onPlayStop();
                    if (guideView.isShowing())
                        guideView.dismiss();
                    showHelpGuide(true);
                }
            });
        }
        guideView.toggle(menuLine, true);
    }

    /**
     * Both catalog icons are disabled while the catalog is open; hideCatalog restores them.
     */
    private void showCatalogMenu() {
        catalogIcon.setEnabled(false);
        catalogMathIcon.setEnabled(false);
        catalogLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only if it actually closed the catalog. onClick, the back key and
     * setNavigationVisible use that result to consume the event.
     */
    private boolean hideCatalog() {
        if (catalogLayout.getVisibility() == View.VISIBLE) {
            catalogIcon.setEnabled(true);
            catalogMathIcon.setEnabled(true);
            catalogLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Uses the catalog parsed from local files when the book is downloaded. If that gives nothing,
     * it asks PRSDKManager and feeds the result, or null on any failure, to showCatalog.
     */
    private void loadCatalogData() {
        boolean hasDownloaded = PRDownloaderManager.getInstance().isDownloaded(textbook);
        if (hasDownloaded) {
            CataLogBean cataLogBean = CatalogParser.parseCatalog(AppConfig.bookId);
            // A downloaded book whose parsed list is empty falls through to the SDK request below.
            catalogs = cataLogBean.getCatalogList();
        }
        if (catalogs == null || catalogs.size() == 0) {
            PRSDKManager.getInstance().getBookCatalogById(AppConfig.bookId, new ReqCallBack() {
                @Override
                public void onReqFailed(int errorCode, String errorString) {
                    showCatalog((List<Catalog>) null);
                }

                @Override
                public void onReqSuccess(Object result) {
                    try {
                        CataLogBean catalogBean = (CataLogBean) result;
                        catalogs = catalogBean.getCatalogList();
                        if (catalogs == null||catalogs.size()==0) {
                            showCatalog((List<Catalog>) null);
                        } else {
                            showCatalog(catalogs);
                        }
                    } catch (Exception e) {
                        showCatalog((List<Catalog>) null);
                    }
                }
            });
        } else {
            showCatalog(catalogs);
        }
    }

    /**
     * In title-menu mode the bottom strip stays hidden. The adapter, click handling and scroll
     * handling are created once, while the thumbnail list is rebuilt from the page counts on every
     * call.
     */
    private void initThumbnails() {
        if (AppConfig.useTitleMenu) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (thumbnailAdapter == null) {
            thumbnailAdapter = new ThumbnailAdapter(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            previewList.setLayoutManager(layoutManager);
            previewList.setAdapter(thumbnailAdapter);
            thumbnailAdapter.setOnThumbnailClickListener(new ThumbnailAdapter.OnThumbnailClickListener() {
                @Override
                public boolean onThumbnailClick(int page) {
                    EventLogger.logEvent("dd010052",AppConfig.bookId,"","page_index:"+page);
                    // Same trial gate as the catalog. The listener returns false when blocked and
                    // true after jumping.
                    if (!AppConfig.isBuy && page > AppConfig.columnCount) {
                        showBuyPrompt("clickread");
                        return false;
                    }
                    jumpToPage(page);
                    return true;
                }
            });
            // Any scroll of the strip calls setNavigationVisible(true), which restarts the
            // auto-hide timer so the strip does not vanish while in use.
            previewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    setNavigationVisible(true);
                }
            });
        }

        thumbnails = PRViewManager.getBookCatalog(totalPage, titlePages, titlePrefix, titleOffset);
        thumbnailAdapter.setThumbnails(thumbnails);
        thumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * 隐藏菜单栏
     */
    private void hideMenu() {
        // In title-menu mode, an open guide or settings popup keeps the menu and restarts the
        // timer through setNavigationVisible. Otherwise the popup is dismissed and the menu fades
        // over 300 ms. Bottom-strip mode only fades the strip if it is visible.
        if (AppConfig.useTitleMenu) {
            if (helpShowing) {
                setNavigationVisible(true);
                return;
            }
            if (guideView != null && guideView.isShowing()) {
                setNavigationVisible(true);
                return;
            }
            // While a repeat prompt is up the menu stays and no timer is restarted, so it remains
            // until shown again.
            if (repeatStartOne.getVisibility() == View.VISIBLE || repeatStartTwo.getVisibility() == View.VISIBLE)
                return;
            if (titleMenuLayout.getVisibility() != View.VISIBLE) return;
            if (guideView != null)
                guideView.dismissIfShowing();
            AnimationUtil.fadeOut(titleMenuLayout, 300);
        } else {
            if (bottomLayout.getVisibility() != View.VISIBLE) return;
            AnimationUtil.fadeOut(bottomLayout, 300);
        }
    }

    /**
     * An enabled icon means its mode is idle. onClick calls this before disabling one icon, so at
     * most one mode looks active.
     */
    private void enableMenuButtons() {
        repeatIcon.setEnabled(true);
        testIcon.setEnabled(true);
        playIcon.setEnabled(true);
    }

    /**
     * 按屏幕方向切换提示文字
     */
    private void updateOrientationLayout() {
        if (orientation == portrait) {
            portraitOneText.setVisibility(View.VISIBLE);
            portraitTwoText.setVisibility(View.VISIBLE);
            landOneText.setVisibility(View.GONE);
            landTwoText.setVisibility(View.GONE);
        } else {
            landOneText.setVisibility(View.VISIBLE);
            landTwoText.setVisibility(View.VISIBLE);
            portraitOneText.setVisibility(View.GONE);
            portraitTwoText.setVisibility(View.GONE);
        }
    }

    /**
     * After the base class moves the page, the strip scrolls to it and restarts its hide timer if
     * visible. The selection is set only when it differs, avoiding a redundant adapter update.
     */
    @Override
    protected void jumpToPage(int page) {
        super.jumpToPage(page);

        if (bottomLayout.getVisibility() == View.VISIBLE) {
            setNavigationVisible(true);
        }

        previewList.scrollToPosition(page);
        if (thumbnailAdapter.getSelectedIndex() != page) {
            thumbnailAdapter.setSelectedIndex(page);
        }
    }

    /**
     * @param type 跳转类型
     */
    @Override
    protected void showBuyPrompt(final String type) {
        if (AppConfig.externalPurchase) {
            SdkEvent sdkEvent=new SdkEvent(8);
            sdkEvent.bookId=AppConfig.bookId;
            sdkEvent.type=type;
            sdkEvent.activity=this;
            EventBus.getDefault().post(sdkEvent);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("当前为体验模式，购买后可以使用完整版哦~")
                    .setCancelable(false)
                    .setPositiveButton("前往购买", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SdkEvent sdkEvent=new SdkEvent(2);
                            sdkEvent.bookId=AppConfig.bookId;
                            sdkEvent.type=type;
                            sdkEvent.activity=PRViewActivity.this;
                            EventBus.getDefault().post(sdkEvent);
                            finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * The argument is the current playing state. true pauses and shows the start icon; false
     * resumes and shows the pause icon. onClick passes isPlaying to toggle, and onPlayStop passes
     * true to force a pause.
     */
    protected void setPlayState(boolean playing) {
        if (playController == null) return;
        if (playing) {
            playController.pause();
            playerStateIcon.setBackgroundResource(R.drawable.read_play_start);
        } else {
            playController.resumePlay();
            playerStateIcon.setBackgroundResource(R.drawable.read_play_pause);
        }
    }

    @Override
    protected void onRepeatSelect() {
        readStateLayout.setVisibility(View.GONE);
        practiceIcon.setVisibility(practiceEnabled ? View.VISIBLE : View.GONE);
        repeatStartOne.setVisibility(View.VISIBLE);
        repeatStartTwo.setVisibility(View.GONE);
    }

    @Override
    protected void setNavigationVisible(boolean requestShow) {
        if (hideCatalog()) return;
        if (thumbnails == null || thumbnails.size() == 0) {
            thumbnails = PRViewManager.getBookCatalog(totalPage, titlePages, titlePrefix, titleOffset);
            thumbnailAdapter.setThumbnails(thumbnails);
            thumbnailAdapter.notifyDataSetChanged();
        }
        if (AppConfig.useTitleMenu) {
            if (titleMenuLayout.getVisibility() == View.GONE) {
                titleMenuLayout.setVisibility(View.VISIBLE);
                AnimationUtil.fadeIn(titleMenuLayout, 300);
            } else if (!requestShow) {
                hideMenu();
                return;
            }
            // Removing the pending task before posting keeps a single hide timer running.
            titleMenuLayout.removeCallbacks(hideMenuTask);
            titleMenuLayout.postDelayed(hideMenuTask, 5000);
        } else {
            if (bottomLayout.getVisibility() == View.GONE) {
                bottomLayout.setVisibility(View.VISIBLE);
                AnimationUtil.fadeIn(bottomLayout, 300);
            } else if (!requestShow) {
                hideMenu();
                return;
            }
            bottomLayout.removeCallbacks(hideMenuTask);
            bottomLayout.postDelayed(hideMenuTask, 5000);
        }
    }

    @Override
    protected void onReadStart() {
        readStateLayout.setVisibility(View.GONE);
        practiceIcon.setVisibility(practiceEnabled ? View.VISIBLE : View.GONE);
        repeatStartOne.setVisibility(View.GONE);
        repeatStartTwo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updatePlayButton(boolean playing) {
        if (playing) {
            playerStateIcon.setBackgroundResource(R.drawable.read_play_pause);
        } else {
            playerStateIcon.setBackgroundResource(R.drawable.read_play_start);
        }
    }

    @Override
    protected void onRepeatStart() {
        repeatStartOne.setVisibility(View.GONE);
        repeatStartTwo.setVisibility(View.GONE);
        readStateLayout.setVisibility(View.VISIBLE);
        practiceIcon.setVisibility(View.GONE);
        playerStateIcon.setBackgroundResource(R.drawable.read_play_pause);
    }

    @Override
    protected void onPlayStop() {
        enableMenuButtons();
        resetPlayMode();
        setPlayState(true);
        repeatStartOne.setVisibility(View.GONE);
        repeatStartTwo.setVisibility(View.GONE);
        readStateLayout.setVisibility(View.GONE);
        practiceIcon.setVisibility(!practiceEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Guards release, which both onPause (when finishing) and onDestroy call.
     */
    private boolean closed = false;

    @Override
    protected void release() {
        LogManager.info("PRViewActivity", "destroy");
        if (closed) {
            LogManager.info("PRViewActivity", "___false");
            return;
        }
        super.release();
        closed = true;
        LogManager.info("PRViewActivity", "___回收资源");
        closeInfo = new CloseInfo();
        closeInfo.pageIndex = currentPage;
        closeInfo.title = bookInfo;
        closeInfo.unit = currentNodeName;
        // The int cast applies to the millisecond difference before dividing, so 90,500 ms gives
        // 90 seconds.
        closeInfo.readingTime = (int) (System.currentTimeMillis() - startTime) / 1000;
        EventBus.getDefault().post(closeInfo);
    }

    @Override
    public void onClick(View v) {
        if (guideView != null && guideView.isShowing()) {
            guideView.dismissIfShowing();
            return;
        }
        if (hideCatalog()) return;
        if (!ClickThrottle.isClickAllowed())
            return;
        int id = v.getId();
        if (id == R.id.rl_menu_back || id == R.id.rl_menu_back_math) {
            if (hideCatalog()) return;
            finish();
        } else if (id == R.id.rl_menu_catalog || id == R.id.rl_menu_catalog_math) {
            setNavigationVisible(true);
            EventLogger.logEvent("dd010030",AppConfig.bookId,"","page_index:"+currentPage);
            showCatalogMenu();
        } else if (id == R.id.rl_menu_repeat) {
            setNavigationVisible(true);
            EventLogger.logEvent("dd010033",AppConfig.bookId,"","page_index:"+currentPage);
            // Repeat toggles on the icon: enabled starts range selection and marks repeat active;
            // disabled means repeat is running, so the tap stops it.
            if (repeatIcon.isEnabled()) {
                enableMenuButtons();
                disableView(repeatIcon);
                startRepeatSelect();
            } else {
                onPlayStop();
                resetPlayMode();
            }
        } else if (id == R.id.rl_menu_play) {
            setNavigationVisible(true);
            EventLogger.logEvent("dd010032",AppConfig.bookId,"","page_index:"+currentPage);
            // Continuous play starts from the reader's current annotation. Without one, a toast
            // shows and nothing changes.
            if (playIcon.isEnabled()) {
                Annot annot = HttpClientHolder.getInstance().getReader().getCurrentAnnot();
                if (annot != null) {
                    enableMenuButtons();
                    disableView(playIcon);
                    playAnnot(annot);
                    onRepeatStart();
                } else {
                    ToastUtils.makeToast(this, "无连读内容", Toast.LENGTH_SHORT).show();
                }
            } else {
                onPlayStop();
                resetPlayMode();
            }
        } else if (id == R.id.rl_menu_test) {
            setNavigationVisible(true);
            EventLogger.logEvent("dd010034",AppConfig.bookId,"","page_index:"+currentPage);
            showEvaluate(true);
        } else if (id == R.id.rl_menu_setting || id == R.id.rl_menu_setting_math) {
            setNavigationVisible(true);
            EventLogger.logEvent("dd010031",AppConfig.bookId,"","page_index:"+currentPage);
            // Both setting icons are disabled while the popup is open; the popup's onDismiss
            // enables them again.
            if (settingIcon.isEnabled()) {
                settingIcon.setEnabled(false);
            }
            if (settingMathIcon.isEnabled()) {
                settingMathIcon.setEnabled(false);
            }
            showSettingDialog();
        } else if (id == R.id.ll_repeat_out || id == R.id.iv_read_end || id == R.id.ll_repeat_out_) {
            setNavigationVisible(true);
            resetPlayMode();
            onPlayStop();
        }else if (id == R.id.iv_read_practice) {
            EventLogger.logEvent("dd010051",AppConfig.bookId);
            // false lets a math book with no practice list fetch it first; see sendReadEvent.
            sendReadEvent(false);
        } else if (id == R.id.iv_player_state) {
            // A tap pauses when playing and resumes otherwise; see setPlayState.
            setPlayState(playController != null && playController.isPlaying());
        } else if (id == R.id.rl_menu_video) {
            setNavigationVisible(true);
            shouldStopPlay();
        } else if (id == R.id.tv_error) {
            // The error text doubles as the retry button for the catalog.
            loadCatalogData();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogManager.info("PRViewActivity", "onConfigurationChanged");
        int oldAnnotPage = annotPage;
        int oldPage = currentPage;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            HttpClientHolder.getInstance().getReader().setPageLayoutMode(1);
            this.orientation = portrait;
            // In portrait, when the annotation sits on the page after currentPage, the view jumps
            // there so that page becomes current.
            if (annotPage == currentPage + 1) {
                jumpToPage(annotPage);
            }
        } else {
            HttpClientHolder.getInstance().getReader().setPageLayoutMode(4);
            this.orientation = landscape;
        }
        updateOrientationLayout();
        // Any open catalog, help overlay and settings popup are closed on every rotation.
        hideCatalog();
        stopAnnotation();
        if (guideView == null) return;
        guideView.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.info("PRViewActivity", "onCreate");
        //透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setOrientationByConfig();
        setContentView(R.layout.activity_click_read_land);
        rootLayout = findViewById(R.id.rd_main_id);
        StatusBarUtils.applyStatusBarPadding(this, rootLayout);

        BookList.TextbooksBean textbooksBean = (BookList.TextbooksBean) getIntent().getSerializableExtra("book");
        // A missing book ends the activity here; onDestroy still runs release.
        if (textbooksBean == null) {
            ToastUtils.makeToast(this, "打开书籍失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        textbook = textbooksBean;
        AppConfig.bookId = textbooksBean.book_id;
        boolean isBuy = getIntent().getBooleanExtra(EXTRA_IS_BUY, false);
        // 需校验是否已购买
        if (!AppConfig.isStandalone) {
            isBuy = isBuy && PRSDKManager.getInstance().hasBuy(textbooksBean.book_id);
        }
        AppConfig.isBuy = isBuy;
        // ex_pages becomes the page offset used for practice and knowledge lookups.
        AppConfig.viewMode = textbooksBean.ex_pages;
        AppConfig.titlePages = textbooksBean.titlePages;
        AppConfig.modifyTime = textbooksBean.modify_time;
        AppConfig.subjectId = textbooksBean.subject_id;
        currentPage = getIntent().getIntExtra(EXTRA_START_PAGE, 0);

        bookInfo = textbooksBean.getBook_name() + textbooksBean.getGrade() + textbooksBean.getTerm();
        titlePages = textbooksBean.titlePages;
        titlePrefix = textbooksBean.titlePrefix;
        titleOffset = textbooksBean.titleOffset;
        // Practice needs the book's flag plus either standalone mode or the global practice
        // switch.
        practiceEnabled = textbooksBean.is_practise && (AppConfig.isStandalone || AppConfig.practiceOpen);

        isMathBook = CatalogDataUtils.isMathSubject(textbooksBean);

        evaluateGroups = new ArrayList<>();
        // The book is opened before views are bound, because uploadTracks adds the reader view
        // (the reader's root view).
        openBook(textbook.getModify_time());
        uploadTracks();
        loadCatalogData();
        loadEvaluateData(false);
        // The shared video list is cleared so a list left from another book is not reused;
        // shouldStopPlay refetches when empty.
        AppConfig.videoList.clear();
        if (isMathBook) {
            loadVideoData(false);
            loadPracticeData(false);
        }
        // The guide comes after uploadTracks because its overlays target icons bound there.
        showHelpGuide(false);
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        LogManager.info("PRViewActivity", "onDestroy()");
        release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hideCatalog()) return true;
            if (guideView != null && guideView.isShowing()) {
                guideView.dismiss();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogManager.info("PRViewActivity", "onPause");
        if (isFinishing()) {
            LogManager.info("PRViewActivity", "___onPause()___isFinishing()=true");
            release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogManager.info("PRViewActivity", "onResume");
    }
}
