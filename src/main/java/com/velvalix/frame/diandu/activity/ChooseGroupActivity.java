/*
 * Shows the evaluation groups passed in through the launching intent as a vertical list and, when
 * one is tapped, opens GuideReadActivity for that group. The book, chapter and page values read in
 * onCreate are kept in fields only so the item click can forward them unchanged. The back icon
 * just closes the screen.
 */
package com.velvalix.frame.diandu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.ChooseGroupAdapter;
import com.velvalix.frame.diandu.bean.EvaluateGroup;

import java.util.ArrayList;

public class ChooseGroupActivity extends Activity implements View.OnClickListener {
    /**
     * Both are read from the intent with 0 as the default and passed on untouched to the next
     * screen.
     */
    private int currentPage, page;
    private String chapterId;
    private String bookId;
    private String bookInfo;
    private ArrayList<EvaluateGroup> groups;
    private RecyclerView recyclerView;

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.iv_back){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_group);
        Intent intent = getIntent();
        currentPage = intent.getIntExtra("currentPage", 0);
        page = intent.getIntExtra("page", 0);
        chapterId = intent.getStringExtra("chapter_id");
        bookId = intent.getStringExtra("book_ID");
        bookInfo = intent.getStringExtra("book_info");
        // Unchecked cast: the extra must hold an ArrayList of EvaluateGroup. The same list backs
        // both the adapter and the click lookup by index.
        groups = (ArrayList<EvaluateGroup>) intent.getSerializableExtra("groups");

        recyclerView = (RecyclerView) findViewById(R.id.recy_choose_group);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        ChooseGroupAdapter adapter = new ChooseGroupAdapter(groups, getApplicationContext());
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ChooseGroupAdapter.GroupClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                Intent intent = new Intent(ChooseGroupActivity.this, GuideReadActivity.class);
                intent.putExtra("currentPage", currentPage);
                intent.putExtra("chapter_id", chapterId);
                intent.putExtra("book_ID", bookId);
                // The adapter's index picks the group from the same list it displays, so the two
                // stay aligned as long as groups is not replaced.
                intent.putExtra("groupsBean", groups.get(index));
                intent.putExtra("book_info", bookInfo);
                // The next screen always starts at index 0 here, whichever group was chosen.
                intent.putExtra("index", 0);
                intent.putExtra("page", page);
                startActivity(intent);
            }
        });
        ((ImageView)findViewById(R.id.iv_back)).setOnClickListener(this);
    }
}
