/*
 * Shows one evaluation group's sentences as horizontally swiped cards, with an indicator strip and
 * a popup list, while playback and recording are delegated to an EvaluateContract.Presenter that
 * pushes changed sentences back through updateSentences. onCreate takes the first group from the
 * intent, appends a share card to its sentence list, then wires the popup, indicator and card list
 * before calling presenter.start(). currentIndex is the shared cursor: card taps act only at that
 * index, and swiping moves it, refreshes the indicator and plays that sentence. Sharing opens
 * ShareActivity; leaving without sharing while a channel is set posts the group for upload.
 */
package com.velvalix.frame.diandu.evaluate;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.activity.BaseActivity;
import com.velvalix.frame.diandu.activity.ShareActivity;
import com.velvalix.frame.diandu.adapter.CardAdapterHD;
import com.velvalix.frame.diandu.adapter.ProgressIndicatorAdapter;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.SystemShareEvent;
import com.velvalix.frame.diandu.event.UploadEvaluateDataEvent;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.EvaluateUtils;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.QrCodeUtils;
import com.velvalix.frame.diandu.view.EvaluatePopup;
import com.velvalix.frame.diandu.view.SpacingItemDecoration;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.diandu.view.discretescrollview.DiscreteScrollView;
import com.velvalix.frame.diandu.view.discretescrollview.Orientation;
import com.velvalix.frame.diandu.view.discretescrollview.transform.TransformerFactory;
import com.velvalix.frame.log.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EvaluateActivityHD extends BaseActivity implements EvaluateContract.View {

    private String tag = "EvaluateActivityHD";
    /**
     * Position of the centred card; it starts at 0 to match the initial playSentence(sentences,
     * 0), and every card tap handler ignores any other index.
     */
    private int currentIndex = 0;//当前播放句号
    private int pageIndex;//页码

    private String chapterId;
    private String chapterName;

    private EvaluatePopup playController;//播放列表弹窗
    private DiscreteScrollView mainScroller; //结果卡片列表
    private CardAdapterHD mainAdapter; //结果卡片适配器
    private SpacingItemDecoration itemDecoration;//item间的间隔

    private RecyclerView pointerList;
    private ProgressIndicatorAdapter pointerAdapter;

    /**
     * All groups from the intent; only the first is used, as group, and its sentence list becomes
     * sentences.
     */
    private ArrayList<EvaluateGroup> groups;
    private EvaluateGroup group;
    /**
     * Taken from group.getSentences(); onCreate appends a share card to it, so index size() - 1 is
     * that card rather than a sentence, and openShare reads the total score from it.
     */
    private List<EvaluateSentence> sentences;

    private String bookInfo;//书相关信息内容（用于转发分享）
    private EvaluateContract.Presenter presenter;//测评逻辑处理

    /**
     * Set by the presenter through setShareEnabled; decides whether the share icon appears when
     * the last card is centred.
     */
    private boolean shareEnabled;
    /**
     * Mirrors the value last handed to mainScroller.setCanScroll; while it is false, picks in the
     * popup list are ignored.
     */
    private boolean canScroll = true;
    /**
     * Becomes true once openShare passes the score check, which stops onDestroy from posting the
     * upload event.
     */
    private boolean submitted;

    private ImageView titleIcon;
    private RelativeLayout backLayout;
    private ImageView shareIcon;
    private View divider;


    /**
     * Reached only through requestRecordPermission, after RECORD_AUDIO is already granted.
     */
    private void startRecordCurrent() {
        presenter.startRecording(sentences, currentIndex);
    }

    /**
     * Relies on sentences, presenter and pointerAdapter being set, which is why onCreate calls it
     * after setupPointerList; it ends by playing the first card.
     */
    private void setupMainList() {
        mainAdapter = new CardAdapterHD(sentences, this);
        mainScroller.setOrientation(Orientation.HORIZONTAL);

        mainScroller.setAdapter(mainAdapter);

        itemDecoration = new SpacingItemDecoration(NetworkUtils.getSpacing(this));
        mainScroller.addItemDecoration(itemDecoration);
        mainScroller.setSlideOnFling(false);
        mainScroller.setNestedScrollingEnabled(false);
        // Neighbouring cards are drawn at 90% scale around the centred one.
        mainScroller.setItemTransformer(new TransformerFactory.Builder().scale(0.9f).build());
        mainScroller.setSlideOnFlingThreshold(100);
        mainScroller.setItemTransitionTimeMillis(100);
        // With no change animation, notifyItemChanged from updateSentences redraws the card in
        // place without a cross-fade.
        mainScroller.getItemAnimator().setChangeDuration(0);

        mainAdapter.setClickListener(new CardAdapterHD.CardClickListener() {
            @Override
            public void onOriginalClick(View view, int index) {
                // A tap on any card other than the centred one is ignored; the user has to centre
                // it first.
                if(currentIndex!=index){
                    return;
                }

                // The last card is the appended share card, which has nothing to play.
                if ((sentences.size() - 1) == index) {
                    return;
                }
                presenter.playSentence(sentences, index);
            }

            @Override
            public void onMineClick(View view, int index) {
                if(currentIndex!=index){
                    return;
                }
                presenter.stopRecording(sentences, index);
            }

            @Override
            public void onTestClick(View view, int index) {
                if(currentIndex!=index){
                    return;
                }
                // Recording starts only after the permission check; without the permission the
                // system request appears instead.
                requestRecordPermission();
            }
        });

        mainScroller.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onItemChanged(RecyclerView.ViewHolder viewHolder, int i) {


                // The share icon is shown only on the last card and only if the presenter enabled
                // sharing; on any other card it is hidden.
                if(sentences!=null&&sentences.size()!=0){
                    if ((sentences.size() - 1) == i) {
                        //最后一项是分享卡片，显示分享按钮
                        LogManager.info(tag, "share");
                        shareIcon.setVisibility(shareEnabled ? View.VISIBLE : View.GONE);
                        shareIcon.setImageResource(R.drawable.share_black);
                    } else {
                        LogManager.info(tag, "share_black");
                        shareIcon.setVisibility(View.GONE);
                    }
                }
                // Only a real position change moves currentIndex, re-highlights the indicator and
                // plays the new card; e.g. swiping from card 2 to 3 sets currentIndex to 3 and
                // plays sentence 3, while a repeated report of the same position does nothing.
                // Reaching the share card also calls playSentence with its index.
                if (currentIndex != i ) {
                    currentIndex = i;
                    pointerAdapter.updateSentences(sentences,i);
                    pointerAdapter.notifyDataSetChanged();
                    presenter.playSentence(sentences, currentIndex);
                }


            }
        });
        // Plays the first card right away, matching currentIndex 0.
        presenter.playSentence(sentences, 0);
    }

    private void setupPointerList() {
        pointerAdapter = new ProgressIndicatorAdapter(this, sentences);
        pointerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pointerList.setAdapter(pointerAdapter);

    }

    /**
     * The title icon is disabled while the popup shows so it cannot be opened twice; a pick
     * scrolls the card list, and the resulting onItemChanged updates currentIndex and plays that
     * card.
     */
    private void setupPlayController() {
        playController.setListener(new EvaluatePopup.PopupListener() {
            @Override
            public void onShow() {
                titleIcon.setEnabled(false);
            }

            @Override
            public void onDismissed() {
                titleIcon.setEnabled(true);
            }

            @Override
            public void onItemClicked(int position) {
                if (canScroll) {
                    playController.dismissIfShowing();
                    mainScroller.smoothScrollToPosition(position);

                }
            }
        });
    }

    /**
     * Request code 10001 is the one onRequestPermissionsResult matches; if the permission is
     * already held, recording starts at once.
     */
    private void requestRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            LogManager.info(tag, "获取录音权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 10001);
        } else {
            startRecordCurrent();
        }
    }


    /**
     * Checks run in order: a non-empty AppConfig.channel (otherwise a toast), an available network
     * (otherwise a silent return), then complete scores; only when all pass is ShareActivity
     * opened.
     */
    private void openShare() {
        if (TextUtils.isEmpty(AppConfig.channel)) {
            ToastUtils.makeToast(this, "登入后才能分享", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        if (EvaluateUtils.hasAllScores(sentences)) {
            // Set before the intent is built, so from here on onDestroy skips its upload even if
            // the steps below throw.
            submitted=true;
            try {
                EventLogger.logEvent("dd010041", "", "",group.getG_id());
                group.setSentences(sentences);
                // The total comes from the last element, the share card appended in onCreate, and
                // goes into the caption built next from bookInfo and the group name.
                int full_score = sentences.get(sentences.size() - 1).getTotalScore();
                String str = bookInfo + "" + group.getName() + " 得分" + full_score + "分";
                // The group travels twice: as full Gson JSON under "sentence" and in
                // EvaluateUtils' format under "playInfo".
                String groupJson = new Gson().toJson(group);
                String playInfo = EvaluateUtils.toJsonString(group);
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("sentence", groupJson);
                intent.putExtra("playInfo", playInfo);
                intent.putExtra("str", str);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.makeToast(this, "请评测完再分享").show();
            EventLogger.logEvent("dd010040", "", "", "g_id:" + group.getG_id());
        }
    }

    /**
     * A null presenter is ignored, so the one created in onCreate stays in place.
     */
    @Override
    public void onValue(EvaluateContract.Presenter newPresenter) {
        if (newPresenter!=null)
        presenter = newPresenter;
    }

    /**
     * Called by the presenter after a sentence changes: the new list is handed to the card
     * adapter, indicator and popup, but only the card at index is redrawn, while the indicator
     * highlights currentIndex, which may differ from index.
     */
    @Override
    public void updateSentences(List<EvaluateSentence> sentences, int index) {
        this.sentences = sentences;
        mainAdapter.setSentences(this.sentences);
        mainAdapter.notifyItemChanged(index);
        pointerAdapter.updateSentences(this.sentences, currentIndex);
        pointerAdapter.notifyDataSetChanged();
        playController.updateData(this.sentences);
    }

    /**
     * Stores the flag for popup picks and forwards it to the card list, so both ways of moving
     * between cards follow it.
     */
    @Override
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
        mainScroller.setCanScroll(this.canScroll);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setShareEnabled(boolean enabled) {
        this.shareEnabled = enabled;
    }

    /**
     * Closes the popup and rebinds every card so they are laid out again for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playController.dismissIfShowing();
        mainAdapter.notifyDataSetChanged();

    }

    /**
     * Steps must stay in this order: validate the groups, bind views, append the share card, then
     * set up popup, indicator and card list before presenter.start(), because the share card must
     * be in sentences before the adapters are built and the card list's listener uses
     * pointerAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        this.setOrientationByConfig();
        setContentView(R.layout.activity_evaluate_hd);

        presenter = new EvaluatePresenter(this);

        pageIndex = getIntent().getIntExtra("page", 0);
        chapterId = getIntent().getStringExtra("chapter_id");
        chapterName = getIntent().getStringExtra("chapter_name");
        bookInfo = getIntent().getStringExtra("book_info");
        groups = (ArrayList<EvaluateGroup>) getIntent().getSerializableExtra("groups");

        // A missing or empty group list, or a first group without sentences, shows a toast and
        // finishes; onDestroy still runs afterwards, releasing the presenter and unregistering
        // from EventBus, and skips the upload because group is still null.
        if (groups == null || groups.size() == 0 || groups.get(0).getSentences() == null || groups.get(0).getSentences().size() == 0) {
            ToastUtils.makeToast(this, "测评信息异常！").show();
            finish();
            return;
        }
        group = groups.get(0);
        sentences = group.getSentences();
        playController = new EvaluatePopup(this, sentences);
        titleIcon = (ImageView) findViewById(R.id.iv_title_icon);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        pointerList = (RecyclerView) findViewById(R.id.rclv_pointer);
        mainScroller = (DiscreteScrollView) findViewById(R.id.dcv_main_item);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        divider = findViewById(R.id.v_line);
        titleIcon.setVisibility(View.VISIBLE);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playController.show(divider);
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShare();
            }
        });

        // Appends the share card that occupies the last position; every size() - 1 check in this
        // class refers to it.
        sentences.add(new EvaluateSentence(true));
        setupPlayController();
        setupPointerList();
        setupMainList();
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        presenter.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // If nothing was shared, a group exists and a channel is set, the group with its current
        // sentences is posted on EventBus as JSON for whichever subscriber handles
        // UploadEvaluateDataEvent.
        if (!submitted&&group!=null&&!TextUtils.isEmpty(AppConfig.channel)){
            group.setSentences(sentences);
            String json = EvaluateUtils.toJsonString(group);
            UploadEvaluateDataEvent event = new UploadEvaluateDataEvent();
            event.setEvaluateData(json);
            EventBus.getDefault().post(event);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        if (requestCode == 10001) {
            // An empty grantResults, which a cancelled request can return, is ignored. A
            // grant does not start recording; the user has to tap again.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogManager.info(tag, "获取录音权限成功");

            } else {
                LogManager.info(tag, "获取录音权限失败");
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, so a dialog points to the app's settings page; declining or
                // cancelling it finishes the activity. The toast below appears on every denial.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    new AlertDialog.Builder(this)
                            .setMessage("获取录音权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext()
                                            .getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .show();
                }
                ToastUtils.makeToast(getApplicationContext(), "请打开录音权限", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Other request codes go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    /**
     * Runs when a SystemShareEvent is posted: builds the evaluation URL for the group id, draws a
     * QR code for it onto the share_back image, saves the result to the media store and offers it
     * through the system share chooser.
     */
    @Subscribe
    public void share(SystemShareEvent event) {

        String shareUrl = UrlBuilder.getEvaluationUrl(group.getG_id());

        Bitmap qrBackg = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_back);
        //生成二维码
        Bitmap qrCode = QrCodeUtils.createQrCode(shareUrl, 666);
        //合成
        qrBackg = QrCodeUtils.composeWithLogo(qrBackg, qrCode);
        // insertImage returns null if saving fails, and then nothing is shared.
        String imagePath = MediaStore.Images.Media.insertImage(getContentResolver(), qrBackg, null, null);
        if (imagePath == null) {
            return;
        }
        Uri uri = Uri.parse(imagePath);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }
}
