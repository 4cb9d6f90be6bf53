/*
 * Shows a non-cancelable confirmation dialog with optional title, message and tip lines and
 * confirm and cancel buttons, and reports button clicks through OnConfirmListener. setContent may
 * be called before or after the view exists. The strings are kept in fields, bindViews writes them
 * into the views when the layout is inflated, and later setContent calls refresh the bound views
 * directly. onStart then sizes the window to 85% of the display width.
 */
package com.velvalix.frame.diandu.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.R;

public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private String commitText;

    private String cancelText;
    private String titleText;
    private String tipText;

    private String messageText;

    private TextView messageView;
    private TextView commitButton;
    private TextView cancelButton;
    private TextView titleView;

    private TextView tipView;


    private OnConfirmListener listener;


    /**
     * Hides the title, message and tip views whose strings are empty according to
     * StringUtils2.isEmpty, so the layout collapses around missing parts; the button labels are
     * always set. This needs bindViews to have run first, because it uses the view fields.
     */
    private void updateViews() {
        if (StringUtils2.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }

        if (StringUtils2.isEmpty(messageText)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(messageText);
        }

        if (StringUtils2.isEmpty(tipText)) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(tipText);
        }

        commitButton.setText(commitText);
        cancelButton.setText(cancelText);
    }


    private void bindViews(View rootView) {

        commitButton = (TextView) rootView.findViewById(R.id.tv_commit);
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancle);
        messageView = (TextView) rootView.findViewById(R.id.tv_message);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        tipView = (TextView) rootView.findViewById(R.id.tv_tip);
        commitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Applies any content that setContent stored before the view was created.
        updateViews();
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void setContent(String title, String message, String tip, String comfirmText,
            String cancelText) {
        this.titleText = title;
        this.messageText = message;
        this.tipText = tip;
        this.commitText = comfirmText;
        this.cancelText = cancelText;
        // commitButton stays null until onCreateView has bound the views, so before then the
        // values are only stored and bindViews applies them later.
        if (commitButton != null) {
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons only notify the listener; this method does not dismiss the dialog.
        if (v.getId() == R.id.tv_commit) {
            if (listener != null) {
                listener.onConfirm();
            }
        } else if (v.getId() == R.id.tv_cancle) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.dialog_word_practice, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        bindViews(rootView);
        // Back presses and outside touches do not close the dialog, so it must be dismissed from
        // code, for example from the listener.
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            Window window = dialog.getWindow();
            Double widthPercent = new Double(0.85);
            // The width is 85% of the display width in pixels, so 1080 px gives 918 px; the height
            // wraps the content.
            window.setLayout((int) (dm.widthPixels * widthPercent), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Receives the button clicks; while no listener is set, clicks do nothing.
     */
    public interface OnConfirmListener {

        void onCancel();

        void onConfirm();

    }
}
