/*
 * Shows a titled vertical list of knowledge videos passed in through the intent and plays the
 * tapped one in PRPlayerActivity. The static start helper writes the knowledgesList, title and
 * mode extras that onCreate reads back. mode goes both to the adapter and to the player.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.MathVideoAdapter;
import com.velvalix.frame.diandu.bean.Knowledges;

import java.io.Serializable;
import java.util.List;

public class MathVideoListActivity extends BaseActivity {
    private List<Knowledges> knowledgesList;
    private RecyclerView recyclerView;
    private ImageView backButton;
    private TextView titleView;
    private String title;
    private int mode;

    /**
     * The list is cast to Serializable, so the List implementation passed in must be serializable
     * or the cast throws ClassCastException.
     */
    public static void start(Context context, List<Knowledges> knowList, String title,int mode) {
        Intent starter = new Intent(context, MathVideoListActivity.class);
        starter.putExtra("knowledgesList", (Serializable) knowList);
        starter.putExtra("mode",mode);
        starter.putExtra("title", title);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast of the list written by start; it is shared with the adapter and the click
        // handler.
        knowledgesList = (List<Knowledges>) getIntent().getSerializableExtra("knowledgesList");
        title = getIntent().getStringExtra("title");
        mode = getIntent().getIntExtra("mode",0);
        setContentView(R.layout.activity_math_videos);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_videos_title);
        recyclerView = (RecyclerView) findViewById(R.id.rclv_math_videos);
        // An empty or missing title leaves the text the layout defines.
        if (!StringUtils2.isEmpty(title)) {
            titleView.setText(title);
        }

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        MathVideoAdapter adapter = new MathVideoAdapter(this,mode);
        adapter.setKnowledges(knowledgesList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MathVideoAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // Looks the item up in the same list the adapter shows and passes its name and
                // resource along with the mode.
                PRPlayerActivity.start(MathVideoListActivity.this, knowledgesList.get(position).getName(), knowledgesList.get(position).getResource(),mode);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
