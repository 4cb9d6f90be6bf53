/*
 * Lists the evaluation groups handed in by the launching intent and starts an evaluation for the
 * tapped one through ActivityLauncher. onCreate reads the book, chapter and page extras, sizes
 * rl_item to the current screen with adjustItemSize, then wires the adapter. The group click and
 * the back layout are the only ways out of the screen.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvalix.frame.diandu.ActivityLauncher;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.EvaluateGroupAdapter;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.view.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class EvaluateGroupActivity extends BaseActivity {
    private int currentPage, page;
    private String chapterId;
    private String bookId;
    private String bookInfo;
    private ArrayList<EvaluateGroup> groups;
    private RecyclerView recyclerView;
    private EvaluateGroupAdapter adapter;
    private RelativeLayout itemLayout;
    private RelativeLayout backLayout;
    /**
     * Reused on every click: it is cleared and refilled, so the launcher always receives a
     * one-element list holding just the tapped group.
     */
    private List<EvaluateGroup> selectedGroups;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes rl_item from the screen dimensions and returns early if the layout has no such view.
     */
    private void adjustItemSize() {
        if (null == itemLayout) return;
        int w = ScreenUtils.getScreenWidth(this);
        int h = ScreenUtils.getScreenHeight(this);
        ViewGroup.LayoutParams layoutParams = itemLayout.getLayoutParams();
        // Landscape gives a square of 580/820 of the height, e.g. h = 820 gives 580 x 580.
        // Portrait takes 400/620 of the width and a height 5/4 of that, e.g. w = 620 gives 400 x
        // 500.
        if (w > h) {
            layoutParams.width = layoutParams.height = 580 * h / 820;
        } else {
            layoutParams.width = 400 * w / 620;
            layoutParams.height = layoutParams.width * 5 / 4;
        }
        itemLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOrientationByConfig();
        setContentView(R.layout.activity_evaluate_group);
        recyclerView = (RecyclerView) findViewById(R.id.rclv_groups);
        itemLayout = (RelativeLayout) findViewById(R.id.rl_item);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        selectedGroups = new ArrayList<>();
        Intent intent = getIntent();
        currentPage = intent.getIntExtra("currentPage", 0);
        page = intent.getIntExtra("page", 0);
        chapterId = intent.getStringExtra("chapter_id");
        bookId = intent.getStringExtra("book_ID");
        bookInfo = intent.getStringExtra("book_info");
        groups = (ArrayList<EvaluateGroup>) intent.getSerializableExtra("groups");

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // Must run after setContentView and the findViewById calls above, since it needs
        // itemLayout bound.
        adjustItemSize();
        adapter = new EvaluateGroupAdapter(groups, getApplicationContext());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new EvaluateGroupAdapter.GroupSelectListener() {
            @Override
            public void onItemClick(View view, int index) {
                // Clearing first keeps earlier taps from piling up in the list passed to the
                // launcher.
                selectedGroups.clear();
                selectedGroups.add(groups.get(index));
                ActivityLauncher.getInstance().openEvaluate(EvaluateGroupActivity.this,bookInfo,currentPage,chapterId,"",selectedGroups);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
