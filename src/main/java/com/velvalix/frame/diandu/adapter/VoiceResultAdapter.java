/*
 * Lists voice test results, one row per result showing its word and score, reusing the catalog
 * item layout. setResults replaces the list and rebinds everything, and a null list shows no rows.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.VoiceTestResult;

import java.util.List;

public class VoiceResultAdapter extends RecyclerView.Adapter {

    private List<VoiceTestResult> results;
    private Context context;

    public void setResults(List<VoiceTestResult> results) {
        this.results = results;
        notifyDataSetChanged();
    }

    public VoiceResultAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return null == results ? 0 : results.size();
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses a holder made for one
     * position at another and creates a holder per row.
     */
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // results is non-null here because getItemCount reports 0 rows for a null list, so no bind
        // happens.
        VoiceTestResult result = results.get(position);
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        viewHolder.nameView.setText(result.getWord());
        viewHolder.pageView.setText(result.getScore());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_click_read_catalog, parent, false);
        return new ResultViewHolder(itemView);
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView pageView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.audio_name);
            pageView = (TextView) itemView.findViewById(R.id.audio_page);
        }
    }
}
