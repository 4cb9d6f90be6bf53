/*
 * Draws one dot per evaluation sentence to show which one is selected, which are done and which
 * are still ahead. A sentence with no score, with a score containing "-1", or in the last position
 * shows "now" when it is selected and "next" otherwise. Every other sentence shows "done".
 * setSelectedIndex only stores the index, so the caller must rebind to update the dots.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateSentence;

import java.util.List;

public class IndicatorAdapter extends RecyclerView.Adapter {

    private List<EvaluateSentence> sentences;

    private Context context;

    /**
     * Starts at 0, so the first dot shows as current until the index is changed.
     */
    private int selectedIndex = 0;



    public IndicatorAdapter(Context context, List<EvaluateSentence> sentences) {
        this.context = context;
        this.sentences = sentences;
    }

    public IndicatorViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indicator, parent, false);
        return new IndicatorViewHolder(view);
    }

    public void setSelectedIndex(int index){
        selectedIndex = index;
    }

    /**
     * Example: scores "80", "" and "95" with selectedIndex 1 give done, now and next. The third
     * dot shows next because the last position always takes the unscored branch, whatever its
     * score.
     */
    public void bindIndicator(IndicatorViewHolder holder, final int position) {

        if(position <= sentences.size()){
            holder.indicatorIcon.setImageResource(R.drawable.now);

            if(sentences.get(position).getScore() == null || TextUtils.isEmpty(sentences.get(position).getScore())
                    || position == sentences.size() - 1){
                if(selectedIndex != position){
                    holder.indicatorIcon.setImageResource(R.drawable.next);
                }else{
                    holder.indicatorIcon.setImageResource(R.drawable.now);
                }
            }else{
                // Any score text that contains "-1" counts as not finished and is drawn like an
                // unscored sentence.
                holder.indicatorIcon.setImageResource(
                        sentences.get(position).getScore().contains("-1") ? (selectedIndex != position ? R.drawable.next : R.drawable.now) : R.drawable.done);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null here; this count has no null guard.
        return sentences.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindIndicator((IndicatorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class IndicatorViewHolder extends RecyclerView.ViewHolder {

        ImageView indicatorIcon;

        public IndicatorViewHolder(View itemView) {
            super(itemView);
            indicatorIcon = (ImageView)itemView.findViewById(R.id.circle_indicator);
        }
    }

}
