/*
 * Concrete web-view activity that builds a themed toolbar, attaches one web fragment and opens the
 * URL passed in the intent. onCreate runs the parent setup first and registers with EventBus. It
 * then inflates the layout, finds or adds the fragment under the tag "webview_fragment" and calls
 * openView on it. A VersionEvent sets the isFromVersion preference, which the back button reads
 * and clears to decide whether to post a BackEvent, and onDestroy clears it again.
 */
package com.velvalix.frame.diandu.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.BackEvent;
import com.velvalix.frame.diandu.event.VersionEvent;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.webview.view.AndroidBug5497Workaround;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RJBaseWebViewActivity extends RJToolbarWebViewActivity {


    private String viewName;
    private boolean bookSelect;
    /**
     * Hides the action bar when the last '$'-separated part of the URL is "single". split drops
     * trailing empty parts, so "a$single$" also matches, while a URL without '$' matches only if
     * it is exactly "single".
     */
    private void hideActionBarIfSingle(String url) {
        String lastPart = null;
        for (String part : url.split("\\$")) {
            lastPart = part;
        }
        if ("single".equals(lastPart) && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
    /**
     * The flag is kept in preferences, so it lasts until the back button or onDestroy resets it.
     */
    @Subscribe
    public void back2tab(VersionEvent event) {
        PrefsUtils.putPrefBoolean(RJBaseWebViewActivity.this, "isFromVersion",true);
    }

    private TextView titleView;
    /**
     * Clears the built-in title so only the custom toolbar TextView shows text. A null or empty
     * str leaves the previous text, and the method relies on titleView being found in onCreate.
     */
    @Override
    public void setPageTitle(String str) {
        setTitle("");
        if (!TextUtils.isEmpty(str)) {
            titleView.setText(str);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // themeColor is the protected field from RJAbsWebViewActivity, and it is set here before
        // the toolbar below uses it.
        themeColor = NetworkUtils.getColorValue(this, R.color.ddsdk_theme_color);
        Intent intent = getIntent();
        String uploadUrl = intent.getStringExtra("uploadUrl");
         viewName = intent.getStringExtra("view_name");
        bookSelect = intent.getBooleanExtra("book_select", false);

        String parentViewName = intent.getStringExtra("parent_view_name");
        setContentView(R.layout.wv_base_webview);
        AndroidBug5497Workaround.assistActivity(this);

        titleView = findViewById(R.id.toolbar_title);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setBackgroundColor(themeColor);
        toolbar.setTitleTextAppearance(this, R.style.Theme_ToolBar_Base_Title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on the displayed title text, so whatever setPageTitle last wrote
                // decides which event is logged.
                String str = titleView.getText().toString();

                if (str.equals("单词练")) {
                    EventLogger.logEvent("dd010002", AppConfig.channel);

                    // A BackEvent is posted only for the 单词练 title when the page came from book
                    // selection or after a VersionEvent. The flag is then cleared so it fires
                    // once.
                    if(bookSelect || PrefsUtils.getPrefBoolean(RJBaseWebViewActivity.this, "isFromVersion", false)){
                        BackEvent event = new BackEvent();
                        event.mContext = RJBaseWebViewActivity.this;
                        EventBus.getDefault().post(event);
                        PrefsUtils.putPrefBoolean(RJBaseWebViewActivity.this, "isFromVersion", false);
                    }
                } else if (str.equals("生字练")) {
                    EventLogger.logEvent("dd010004", AppConfig.channel);
                }
                // Every branch finishes the activity, including titles that match neither case.
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        if (viewName == null) {
            viewName = "";
        }
        if (parentViewName == null) {
            parentViewName = "";
        }
        // After recreation the fragment manager restores the tagged fragment, so looking it up
        // first avoids stacking a second web fragment in webview_layout.
        Fragment fragByTag = getSupportFragmentManager().findFragmentByTag("webview_fragment");
        if (fragByTag == null) {
            fragByTag = new AbsWebViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.webview_layout, fragByTag, "webview_fragment")
                    .commit();
        }
        // The fragment must be handed to the parent here, because getWebFragment only returns the
        // stored field.
        setWebFragment((AbsWebViewFragment) fragByTag);
        getWebFragment().openView(uploadUrl, viewName, parentViewName);
        hideActionBarIfSingle(uploadUrl);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Resetting isFromVersion keeps a later instance from inheriting a stale flag.
        PrefsUtils.putPrefBoolean(RJBaseWebViewActivity.this, "isFromVersion", false);
    }
}
