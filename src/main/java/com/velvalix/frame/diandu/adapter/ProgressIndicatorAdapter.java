/*
 * Draws one progress dot per evaluation sentence using the same rules as IndicatorAdapter.
 * Unscored sentences, scores containing "-1" and the last position show "now" when selected and
 * "next" otherwise, and all others show "done". updateSentences swaps the list and the selection
 * together but does not notify the RecyclerView, so the caller must refresh. A null list gives
 * zero dots.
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

public class ProgressIndicatorAdapter extends RecyclerView.Adapter {
    private List<EvaluateSentence> sentences;
    private Context context;
    /**
     * Defaults to 0, so the first dot is current until updateSentences sets another index.
     */
    private int selectedIndex = 0;

    public ProgressIndicatorAdapter(Context context, List<EvaluateSentence> sentences) {
        this.context = context;
        this.sentences = sentences;
    }

    public ProgressIndicatorViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_indicator, parent, false);
        return new ProgressIndicatorViewHolder(view);
    }

    /**
     * The "now" icon is set first and then overwritten by the branch below. Example: scores "90",
     * "-1" and "" with selectedIndex 2 give done, next and now.
     */
    public void bindIndicator(ProgressIndicatorViewHolder holder, final int position) {
        if (position <= sentences.size()) {
            //设置默认图标
            holder.indicatorIcon.setImageResource(R.drawable.now);

            // The last position always takes this branch, so its score never shows as done.
            if (sentences.get(position).getScore() == null
                    || TextUtils.isEmpty(sentences.get(position).getScore())
                    || position == sentences.size() - 1) {
                if (selectedIndex != position) {
                    holder.indicatorIcon.setImageResource(R.drawable.next);
                }else {
                    holder.indicatorIcon.setImageResource(R.drawable.now);
                }
            }else {
                // A score containing "-1" is treated like an empty one and shows now or next
                // depending on selection.
                holder.indicatorIcon.setImageResource(
                        sentences.get(position).getScore().contains("-1") ? (selectedIndex != position ?
                                R.drawable.next
                                : R.drawable.now) : R.drawable.done);
            }
        }
    }

    /**
     * Sets the index and the list in one call so a later rebind sees a matching pair.
     */
    public void updateSentences(List<EvaluateSentence> sentences, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.sentences = sentences;
    }

    @Override
    public int getItemCount() {
        // A null list is allowed and shows no dots.
        return sentences == null ? 0 : sentences.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIndicator((ProgressIndicatorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class ProgressIndicatorViewHolder extends RecyclerView.ViewHolder {
        ImageView indicatorIcon;

        public ProgressIndicatorViewHolder(View itemView) {
            super(itemView);
            indicatorIcon = (ImageView) itemView.findViewById(R.id.circle_indicator);
        }
    }
}
