/*
 * Shows evaluation sentences in a list inside a PopupWindow placed below an anchor view, and
 * reports show, item taps and dismissal to a PopupListener. The window, adapter and sizes are
 * created once in the constructor. show toggles the window, and updateData swaps the adapter's
 * list. setListener must be called before show, before any item tap and before the window is
 * dismissed, because every callback uses the listener without a null check.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.ResultAdapter;
import com.velvalix.frame.diandu.bean.EvaluateSentence;

import java.util.List;


public class EvaluatePopup {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private RelativeLayout rootLayout;
    private LinearLayout dialogLayout;
    private List<EvaluateSentence> sentences;
    private RecyclerView recyclerView;
    private ResultAdapter adapter;
    /**
     * The shorter screen side, taken at construction.
     */
    private int popupWidth;
    private int screenHeight;
    private PopupListener listener;

    public EvaluatePopup(Context context, List<EvaluateSentence> sentences) {
        this.context = context;
        this.sentences = sentences;
        initViews();
    }

    private void initViews() {
        // Always null here, because this runs only from the constructor.
        if (popupWindow == null) {
            contentView = LayoutInflater.from(context)
                    .inflate(R.layout.pop_evaluate_result, null);
            rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_root);
            dialogLayout = (LinearLayout) contentView.findViewById(R.id.ll_dialog);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.rclv_evaluate);
            // Tapping the root layout closes the popup.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs for every dismissal, including the one show performs when the window is
                    // already open.
                    listener.onDismissed();
                }
            });
            adapter = new ResultAdapter(sentences, context);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager
                    (context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setClickListener(new ResultAdapter.ResultClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    listener.onItemClicked(position);
                }
            });
            this.popupWidth = ScreenUtils.getScreenWidth(context);
            this.screenHeight = ScreenUtils.getScreenHeight(context);
            this.popupWidth = screenHeight > popupWidth ? popupWidth  : screenHeight;
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void show(View v) {
        // Calling show while the window is open closes it instead, so the same trigger can open
        // and close the popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            listener.onShow();
            ViewGroup.LayoutParams layoutParams;
            layoutParams = dialogLayout.getLayoutParams();
            // Example: a 1080 x 1920 screen gives popupWidth 1080 and a dialog 810 px wide.
            layoutParams.width = popupWidth * 3 / 4;
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogLayout.setLayoutParams(layoutParams);
            popupWindow.setContentView(contentView);
            popupWindow.setAnimationStyle(R.style.CatalogPopMenuStyle);
            // From API 24 the window is placed explicitly at the anchor's bottom edge in screen
            // coordinates. On API 25 its height is also limited to the space below that edge, e.g.
            // 1920 - 400 = 1520 px for an anchor ending at y 400. Below API 24 it drops down from
            // the anchor.
            if (Build.VERSION.SDK_INT >= 24) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int y = location[1] + v.getHeight();
                if (Build.VERSION.SDK_INT == 25) {
                    int screenHeight = ScreenUtils.getScreenHeight(context);
                    int requiredHeight = screenHeight - y;
                    popupWindow.setHeight(requiredHeight);
                }
                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, y);
            } else {
                popupWindow.showAsDropDown(v);
            }
        }
    }

    public interface PopupListener {

        void onShow();

        void onItemClicked(int position);

        void onDismissed();
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the adapter's list, so the list passed to the constructor is no longer shown.
     */
    public void updateData(List<EvaluateSentence> sentences) {
        adapter.setSentences(sentences);
        adapter.notifyDataSetChanged();
    }


    /**
     * Calls dismiss only when the window is open.
     */
    public void dismissIfShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
