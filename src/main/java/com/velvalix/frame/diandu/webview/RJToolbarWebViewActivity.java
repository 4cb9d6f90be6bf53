/*
 * Abstract parent for the web-view activities that adds a themed status bar, a custom action-bar
 * menu built from Cmd.Menu objects, and exercise-time bookkeeping. onCreate reads the "time_type"
 * and "uploadUrl" extras, restores objectId, uploadUrl, width and height from saved state, and
 * sets up the status bar. onSaveInstanceState writes the same four keys. Menu items built by
 * setMenus send clicks through menuClickListener to the web fragment or to ActivityLauncher. When
 * timeType is 0 or 1, onStart and onPause together measure each visible stretch and add it to
 * English or Chinese exercise time.
 */
package com.velvalix.frame.diandu.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.ActivityLauncher;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.StatisticsUtils;
import com.velvalix.frame.diandu.webview.bean.Cmd;

import java.util.HashMap;

public abstract class RJToolbarWebViewActivity extends RJAbsWebViewActivity {

    /**
     * Subclasses must call this before any menu click, since menuClickListener dereferences
     * getWebFragment without a null check.
     */
    public void setWebFragment(AbsWebViewFragment fragment) {
        this.webFragment = fragment;
    }

    private Context context;
    /**
     * width and height are only saved and restored here across instance state.
     */
    int width;
    int height;

    /**
     * Set in onCreate: 1 for a "$engword" URL, 2 for "$chiword", otherwise 0.
     */
    private int wordType;
    private long startTime;

    /**
     * No-op default; RJBaseWebViewActivity overrides it to write the custom toolbar title.
     */
    public void setPageTitle(String str) {
    }

    /**
     * On API 21+ the layout extends under a status bar made transparent; on 19–20 the status bar
     * is made translucent instead. The content view is then padded down by the status bar height,
     * and the bar area is colored with the theme color.
     */
    private void setupStatusBar(Activity activity) {
        int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            if (version >= 21) {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }
        }
        ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        if (Build.VERSION.SDK_INT >= 21) {
            // This replaces the transparent color set above, so on 21+ the visible bar ends up in
            // the theme color.
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ddsdk_theme_color));
        } else {
            // Below API 21 there is no setStatusBarColor, so a view of status-bar height in the
            // theme color is added to the decor view instead.
            ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();
            View statusBarView = new View(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            statusBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.ddsdk_theme_color));
            decorViewGroup.addView(statusBarView, layoutParams);
        }
    }


    protected void hideActionBar() {
        // Null-safe, as getSupportActionBar returns null when the activity has no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void showActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }


    protected void onWebPageReady() {

    }

    /**
     * 新窗口打开的链接：另开一个网页界面（不计练习时间）
     */
    public void openUrl(String url) {
        ActivityLauncher.startWebActivity(this, url, "", -1, false);
    }

    /**
     * 网页 alert
     */
    public void showAlert(String message) {
        // Skips the dialog once the activity is finishing, since its window is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Only views carrying a Cmd.Menu tag, as set by setMenus, are handled; any other click
            // is ignored.
            Object tag = view.getTag();
            if (tag != null && (tag instanceof Cmd.Menu)) {
                Cmd.Menu menu = (Cmd.Menu) tag;
                switch (menu.id) {

                    case "10010":  //刷新 10010
                        RJToolbarWebViewActivity.this.getWebFragment().refresh(false);
                        break;
                    case "10011":// 10011  分享
                        RJToolbarWebViewActivity.this.getWebFragment().sendShareCommand();
                        break;

                    case "10012":
                    case "10013":
                        break;

                    // Calls the page's wordEdit() and then replaces all menu items with one item
                    // of id "10018" and an empty name. Clicking that item reaches the default
                    // branch and sends "10018" to the page.
                    case "10014": // 进入编辑模式   10014
                        getWebFragment().webView.loadUrl("javascript:wordEdit()");
                        Cmd.Menu menu1 = new Cmd.Menu();
                        menu1.action = "10018";
                        menu1.name = "";
                        menu1.id = "10018";
                        HashMap map = new HashMap<String, Cmd.Menu>();
                        map.put("10018", menu1);
                        setMenus(map);
                        break;

                    case "10016":  //教材选择   10016
                        String uploadUrl = UrlBuilder.getEditionSelectUrl();
                        // context is this activity, assigned in onCreate.
                        ActivityLauncher.getInstance().openPracticeByType(context, uploadUrl, "", true);
                        break;
                    case "10017":
                        ActivityLauncher.getInstance().openCharacterPractice(context, "");
                        break;
                    // Any id without a native handler, such as "10018", is passed back to the web
                    // page.
                    default:
                        RJToolbarWebViewActivity.this.getWebFragment().sendMenuClicked(menu.id);
                        break;
                }
            }
        }
    };


    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, leaving
        // the result at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int timeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing, which turns off the time tracking in onStart
        // and onPause.
        timeType = intent.getIntExtra("time_type", -1);
        String uploadUrl = intent.getStringExtra("uploadUrl");
        // Only the intent's URL is checked here, and startTime is recorded only for word URLs. The
        // uploadUrl field is filled solely from saved state below.
        if (uploadUrl != null && uploadUrl.contains("$engword")) {
            this.wordType = 1;
            startTime = System.currentTimeMillis();
        } else if (uploadUrl != null && uploadUrl.contains("$chiword")) {
            this.wordType = 2;
            startTime = System.currentTimeMillis();
        } else {
            this.wordType = 0;
        }
        // Keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("objectId");
            this.uploadUrl = savedInstanceState.getString("uploadUrl");
            width = savedInstanceState.getInt("width");
            height = savedInstanceState.getInt("height");
        }
        // Runs before a subclass calls setContentView and pads the android.R.id.content frame
        // itself, so the padding applies to whatever layout is set later.
        setupStatusBar(this);

    }


    /**
     * Holds the start timestamp between onStart and onPause, and then the elapsed duration.
     */
    private long elapsedTime;

    /**
     * Rebuilds the custom action-bar view from the map. An existing LinearLayout is cleared and
     * reused; otherwise one is created and aligned to the end and centered vertically. A null map
     * only clears the items, and nothing happens without an action bar.
     */
    public void setMenus(HashMap<String, Cmd.Menu> allCmdMenuMap) {
        if (getSupportActionBar() != null) {
            View actionBarView = getSupportActionBar().getCustomView();
            LinearLayout actionBarMenuLayout;
            if (actionBarView == null) {
                actionBarMenuLayout = new LinearLayout(this);
                ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                getSupportActionBar().setCustomView(actionBarMenuLayout, layoutParams);
            } else {
                actionBarMenuLayout = (LinearLayout) actionBarView;
                actionBarMenuLayout.removeAllViews();
            }
            if (allCmdMenuMap != null) {
                // HashMap iteration order is unspecified, so the items do not follow the order in
                // which they were put.
                for (Cmd.Menu menu : allCmdMenuMap.values()) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    TextView menuItemView = (TextView) inflater.inflate(
                            R.layout.layout_web_menu, actionBarMenuLayout, false);
                    menuItemView.setText(menu.name);
                    menuItemView.setTag(menu);
                    menuItemView.setOnClickListener(menuClickListener);
                    // Color.parseColor throws IllegalArgumentException for an unrecognized color
                    // string.
                    if (!TextUtils.isEmpty(menu.foregroundcolor)) {
                        menuItemView.setTextColor(Color.parseColor(menu.foregroundcolor));
                    }
                    if (!TextUtils.isEmpty(menu.backgroundcolor)) {
                        int backgroundColor = Color.parseColor(menu.backgroundcolor);
                        // strokeStyle picks the outline drawable and draws a 1.5 dp stroke in the
                        // color; otherwise the color fills the shape.
                        int resId = menu.strokeStyle ?
                                R.drawable.toolbar_menu_item_bg2 : R.drawable.toolbar_menu_item_bg;
                        GradientDrawable bg = (GradientDrawable) ContextCompat.getDrawable(this, resId);
                        if (menu.strokeStyle) {
                            bg.setStroke(NetworkUtils.dpToPx(this, 1.5f), backgroundColor);
                        } else {
                            bg.setColor(backgroundColor);
                        }
                        // setBackground exists only from API 16, so older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < 16) {
                            menuItemView.setBackgroundDrawable(bg);
                        } else {
                            menuItemView.setBackground(bg);
                        }
                    }
                    actionBarMenuLayout.addView(menuItemView);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int type = this.wordType;
    }

    public AbsWebViewFragment getWebFragment() {
        return webFragment;
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (timeType == 0 || timeType == 1) {
            // Example: onStart at 10000 ms and onPause at 25000 ms turn elapsedTime into 15000.
            // That is added to English time for timeType 0 and to Chinese time for 1.
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            if (timeType == 0) {
                StatisticsUtils.addEnExerciseTime(this, elapsedTime);
            } else {
                StatisticsUtils.addCnExerciseTime(this, elapsedTime);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four keys must match the reads in onCreate.
        outState.putString("objectId", objectId);
        outState.putString("uploadUrl", uploadUrl);
        outState.putInt("width", width);
        outState.putInt("height", height);
    }

    private AbsWebViewFragment webFragment;
    String objectId;
    String uploadUrl;


    @Override
    public void onDownloadProgress(int progress) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records the start time each time the activity becomes visible, so each onStart/onPause
        // pair adds one stretch.
        if (timeType == 0 || timeType == 1) {
            elapsedTime = System.currentTimeMillis();
        }
    }
}
