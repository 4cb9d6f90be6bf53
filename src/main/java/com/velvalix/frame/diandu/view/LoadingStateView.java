/*
 * Drives a loading and error overlay found by ID inside a given root view. It switches between
 * retry, message and message-with-retry states by toggling the text, button and progress bar. The
 * retry handler can be stored ahead of time with setRetryListener or passed straight to
 * showMessageWithRetry.
 */
package com.velvalix.frame.diandu.view;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;

public class LoadingStateView {
    private RelativeLayout container;
    private TextView messageView;
    private Button retryButton;
    private ProgressBar progressBar;
    private View.OnClickListener retryListener;

    /**
     * The root must contain all four IDs with these view types; otherwise the casts fail or later
     * calls hit null.
     */
    public LoadingStateView(View view) {
        container = (RelativeLayout) view.findViewById(R.id.read_load_res_rel);
        messageView = (TextView) view.findViewById(R.id.read_load_res_tv);
        retryButton = (Button) view.findViewById(R.id.read_load_res_but);
        progressBar = (ProgressBar) view.findViewById(R.id.read_load_res_pb);
    }

    public void showRetry() {
        container.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        // The stored listener is attached only here, so setRetryListener must come before
        // showRetry. Without one, the button keeps any listener set earlier.
        if (retryListener != null) {
            retryButton.setOnClickListener(retryListener);
        }
    }

    public void setRetryListener(View.OnClickListener listener) {
        this.retryListener = listener;
    }

    /**
     * The argument is ignored; the overlay is always hidden.
     */
    public void hide(Boolean isVisibleNon) {

        container.setVisibility(View.GONE);
    }

    /**
     * Only the container is shown; the message, button and progress bar keep whatever visibility
     * the last call gave them.
     */
    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar is left as it was.
     */
    public void showMessage(String message) {
        container.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        messageView.setText(message);
    }

    public void showMessageWithRetry(String message, View.OnClickListener listener) {
        container.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        messageView.setText(message);
        // Replaces any listener set earlier on the button, including the stored retry listener.
        retryButton.setOnClickListener(listener);
    }
}
