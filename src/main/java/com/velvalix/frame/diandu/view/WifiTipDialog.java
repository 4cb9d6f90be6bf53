/*
 * Asks whether to play video on a non-Wi-Fi connection. It posts a WifiStateChangeEvent on the
 * default EventBus, 1 for continue and 2 for cancel, and then dismisses itself. Continuing with
 * the checkbox ticked also stores false under "pref_show_wifi_tip". bindViews sets all the text in
 * code and sizes the root to 80% of the screen width.
 */
package com.velvalix.frame.diandu.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.event.WifiStateChangeEvent;
import com.velvalix.frame.diandu.utils.PrefsUtils;

import org.greenrobot.eventbus.EventBus;

public class WifiTipDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView contentView;
    private TextView cancelView;
    private TextView confirmView;
    private CheckBox dontShowAgainBox;
    private LinearLayout rootLayout;
    private TextView titleView;



    private void bindViews(View rootView) {

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        contentView = (TextView) rootView.findViewById(R.id.tv_content);
        cancelView = (TextView) rootView.findViewById(R.id.cancel);
        confirmView = (TextView) rootView.findViewById(R.id.confirm);
        titleView = (TextView) rootView.findViewById(R.id.title);
        dontShowAgainBox = (CheckBox) rootView.findViewById(R.id.cb_issele);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        dontShowAgainBox.setOnCheckedChangeListener(this);
        // Outside taps do not dismiss the dialog, so it closes through its buttons.
        getDialog().setCanceledOnTouchOutside(false);
        titleView.setText("温馨提示");
        contentView.setText("非Wi-Fi环境下播放视频，将消耗您的手机流量，是否继续?");
        dontShowAgainBox.setText("下次不再提示，直接播放");
        confirmView.setText("继续");
        cancelView.setText("取消");
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics dm2 = getActivity().getResources().getDisplayMetrics();
        // 80% of the display width, so 1080 px gives 864 px; the height wraps the content.
        layoutParams.width =  (int)(dm2.widthPixels * 0.8);
        rootView.setLayoutParams(layoutParams);

    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.cancel) {
            EventBus.getDefault().post(new WifiStateChangeEvent(2));

        } else if (i == R.id.confirm) {
            // The checkbox is read only when continue is pressed; its change callback does
            // nothing, and cancel ignores it.
            if (dontShowAgainBox.isChecked()) {
                PrefsUtils.putPrefBoolean(getActivity(), "pref_show_wifi_tip", false);
            }
            EventBus.getDefault().post(new WifiStateChangeEvent(1));

        } else {
            // Clicks from any other view return before dismiss, so the dialog stays open.
            return;
        }
        dismiss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.dialog_wifi_tip, null);
        // Requested before the view is returned, so the dialog shows no title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
