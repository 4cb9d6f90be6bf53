/*
 * Builds a settings popup that drops down below an anchor view, with a playback-speed seek bar,
 * translate and area switches, and help and feedback rows. The constructor inflates and wires
 * everything once. toggle then either dismisses the popup or shows it, resizing the panel for the
 * current orientation and re-syncing the seek bar from the speed field each time. Speed changes go
 * to AppConfig.playSpeed and preferences, and switch changes go to preferences and to static
 * flags. Help, feedback and dismissal are forwarded to the MoreSettingListener, which must be set
 * before those events occur.
 */
package com.velvalix.frame.diandu.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.activity.PRViewBaseActivity;
import com.velvalix.frame.diandu.annot.screen.ScreenAnnotHandler;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.listener.MoreSettingListener;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.view.indicatorseekbar.IndicatorSeekBar;
import com.velvalix.frame.diandu.view.indicatorseekbar.OnSeekChangeListener;
import com.velvalix.frame.diandu.view.indicatorseekbar.SeekParams;
import com.velvalix.frame.pepbook.HttpClientHolder;

public class MoreSettingPopup {

    private String TAG = "MoreSettingPopWindow";

    private PopupWindow popupWindow;
    private RelativeLayout feedbackLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout rootLayout;
    private LinearLayout dialogLayout;
    private RelativeLayout translateLayout;
    private RelativeLayout areaLayout;

    private RelativeLayout speedLayout;

    SwitchCompat translateSwitch;

    SwitchCompat areaSwitch;

    /**
     * Playback speed between 0.5 and 2.0 that the seek bar mirrors; it is loaded from
     * AppConfig.playSpeed and updated when the user releases the seek bar.
     */
    private float speed = 1f;

    private IndicatorSeekBar speedSeekBar;
    private Activity activity;
    /**
     * Mode string passed by the caller; "21" hides the speed, translate and area rows, and "12" is
     * the only mode that shows the translate row.
     */
    private String mode;

    private MoreSettingListener listener;
    private View contentView;


    public MoreSettingPopup(Activity activity, String mode) {
        this.activity = activity;
        this.mode = mode;
        initView();
    }


    private void initView() {
        // This guard ensures the view tree and listeners are built only once.
        if (popupWindow == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.pop_more_setting, null);
            speedSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.isb_speed);
            speedSeekBar.setScrollToNear(false);
            // The four tick labels span progress 0 to 100, so each 0.5x step covers about 33.3
            // progress units.
            speedSeekBar.setTickTexts(new String[]{"0.5x", "1x", "1.5x", "2x"});
            speedSeekBar.setMax(100f);
            speed = AppConfig.playSpeed;
            // Maps speed 0.5..2.0 linearly onto progress 0..100: speed 1.0 gives 0.5 × 100 / 1.5 =
            // 33.3, truncated to 33.
            int progress = (int)((speed - 0.5f) * 100 / 1.5f);
            LogManager.info(TAG, "initView__" + speed);
            LogManager.info(TAG, "设置progress" + progress);
            speedSeekBar.setProgress(progress);
            speedSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
                @Override
                public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                    // Only the final position on release is used; the onSeeking callback does
                    // nothing, so dragging alone does not change the speed.
                    int progress = seekBar.getProgress();
                    EventLogger.logEvent("dd010053", AppConfig.bookId);
                    // This reverses the mapping above, but the earlier truncation makes it
                    // inexact: progress 33 gives 0.5 + 0.495 = 0.995 rather than 1.0.
                    speed = (0.5f) + (progress * 1.5f / 100);
                    LogManager.info(TAG, "onStopTrackingTouch__" + progress);
                    AppConfig.playSpeed = speed;
                    LogManager.info(TAG, "保存speed" + speed);
                    // Stored as an int percentage, so 0.995 becomes 99 and progress 100 becomes
                    // 200.
                    PrefsUtils.putPrefInt(activity, "click_read_speed", (int) (speed * 100));
                }

                @Override
                public void onSeeking(SeekParams seekBar) {

                }
            });
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_setting_root);
            dialogLayout = (LinearLayout) contentView.findViewById(R.id.ll_dialog);
            translateSwitch = (SwitchCompat) contentView.findViewById(R.id.translate_switch);
            areaSwitch = (SwitchCompat) contentView.findViewById(R.id.area_switch);
            feedbackLayout = (RelativeLayout) contentView.findViewById(R.id.rl_setting_feedback);
            helpLayout = (RelativeLayout) contentView.findViewById(R.id.rl_setting_help);

            speedLayout = (RelativeLayout) contentView.findViewById(R.id.rl_speed);
            translateLayout = (RelativeLayout) contentView.findViewById(R.id.rl_translate);

            areaLayout = (RelativeLayout) contentView.findViewById(R.id.rl_area);
            if ("21".equals(mode)) {
                speedLayout.setVisibility(View.GONE);
                translateLayout.setVisibility(View.GONE);
                areaLayout.setVisibility(View.GONE);
            } else {
                speedLayout.setVisibility(View.VISIBLE);
                areaLayout.setVisibility(View.VISIBLE);
                if ("12".equals(mode)) {
                    translateLayout.setVisibility(View.VISIBLE);
                } else {
                    translateLayout.setVisibility(View.GONE);
                }
            }
            // Both switches default to on when no preference is stored. The checked states are set
            // before the listeners are attached, so this initial sync does not log events or write
            // preferences.
            boolean isTranslateChecked = PrefsUtils.getPrefBoolean(activity, "click_read_translate", true);
            boolean isAreaChecked = PrefsUtils.getPrefBoolean(activity, "click_read_area_show", true);
            translateSwitch.setChecked(isTranslateChecked);
            areaSwitch.setChecked(isAreaChecked);
            translateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton p1, boolean p2) {
                    EventLogger.logEvent("dd010054", AppConfig.bookId);
                    // The static flag is the in-memory value used during this run; the preference
                    // keeps the choice across launches.
                    PRViewBaseActivity.translateEnabled = p2;
                    PrefsUtils.putPrefBoolean(activity, "click_read_translate", p2);
                }
            });
            areaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton p1, boolean p2) {
                    EventLogger.logEvent("dd010055", AppConfig.bookId);
                    PrefsUtils.putPrefBoolean(activity, "click_read_area_show", p2);
                    ScreenAnnotHandler.drawEnabled = p2;
                    // Visible pages are redrawn at once, so the new ScreenAnnotHandler.drawEnabled
                    // value takes effect without a page change.
                    HttpClientHolder.getInstance().getController().refreshVisiblePages();
                }
            });
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    // Dismissing here also runs the dismiss listener below, so the
                    // MoreSettingListener is told.
                    dismiss();
                }
            });
            helpLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View p1) {

                    EventLogger.logEvent("dd010057", AppConfig.bookId);

                    listener.onHelpClick();

                }
            });

            // AppConfig.feedbackEnabled is read only once, while the popup is built.
            if (AppConfig.feedbackEnabled){
                feedbackLayout.setVisibility(View.VISIBLE);
            }else{
                feedbackLayout.setVisibility(View.GONE);
            }
            feedbackLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View p1) {
                    EventLogger.logEvent("dd010056", AppConfig.bookId);

                    listener.onFeedbackClick();
                }
            });
            // The last argument makes the popup focusable, so it receives touch and key events
            // while it is shown.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // PopupWindow needs a background drawable before outside touches can dismiss it on
            // older platform versions.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            //点击外部可取消
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs on every dismissal, whether it comes from toggle, dismiss, an outside
                    // touch or the root layout.
                    listener.onDismiss();
                }
            });

        }

    }

    public void toggle(View view, boolean hasTeacher) {


        // popupWindow is set in the constructor, so the branch taken here depends only on
        // isShowing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            ViewGroup.LayoutParams params = dialogLayout.getLayoutParams();
            // In portrait the panel and the popup span the full width. In landscape the panel is
            // three quarters of the screen width (1920 × 3 / 4 = 1440 px) and the popup wraps it.
            // Any other orientation keeps the previous width.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //竖屏
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
                params.width = ScreenUtils.getScreenWidth(activity) * 3 / 4;
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogLayout.setLayoutParams(params);
            // Setting the content view again applies the changed panel layout params before the
            // popup is shown.
            popupWindow.setContentView(contentView);
            popupWindow.setAnimationStyle(R.style.ClickReadPopMenuStyle);
            LogManager.info(TAG,"showPopupWindow__" + speed);

            // Uses the same mapping as initView to re-sync the seek bar from the speed field, so
            // it shows the last released position.
            int progress = (int)((speed - 0.5f) * 100 / 1.5f);
            LogManager.info(TAG, "设置progress" + progress);
            speedSeekBar.setProgress(progress);

            // The showAsDropDown overload that takes a gravity exists only from KitKat; with
            // Gravity.RIGHT it lines up the popup's right edge with the anchor. Older versions use
            // the default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popupWindow.showAsDropDown(view, 0, 0,
                        Gravity.RIGHT);
            } else {
                popupWindow.showAsDropDown(view, 0, 0);
            }
        }

    }

    public void setListener(MoreSettingListener listener) {
        this.listener = listener;
    }
    public boolean isShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Closes the popup only when it exists and is showing.
     */
    public void dismissIfShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

    }
}
