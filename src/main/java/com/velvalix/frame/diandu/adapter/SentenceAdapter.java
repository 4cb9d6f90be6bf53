/*
 * Binds sentence rows that show each sentence's full translation with two listen icons. Taps go to
 * the optional SentenceClickListener with the row's position at bind time. CardAdapter uses the
 * same interface: its online icon calls onItemClick and its own-recording icon calls
 * onListenClick, as here. Rows animate to full size when focused and to 80 percent when focus
 * leaves, over 300 ms.
 */
package com.velvalix.frame.diandu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateSentence;

import java.util.List;

public class SentenceAdapter extends RecyclerView.Adapter {
    private List<EvaluateSentence> sentences;

    public interface SentenceClickListener {
        void onItemClick(View v, int position);

        void onListenClick(View v, int position);
    }

    public class SentenceViewHolder extends RecyclerView.ViewHolder {
        private TextView contentText;
        private ImageView onlineListenIcon;
        private ImageView mineListenIcon;

        public SentenceViewHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            onlineListenIcon = (ImageView) itemView.findViewById(R.id.iv_listen_online);
            mineListenIcon = (ImageView) itemView.findViewById(R.id.iv_listen_mine);
        }
    }

    private SentenceClickListener listener;

    public void setListener(SentenceClickListener listener) {
        this.listener = listener;
    }

    public SentenceViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.evaluate_item, parent, false);
        SentenceViewHolder holder = new SentenceViewHolder(itemView);
        // Attached once per created view, so recycled rows keep it. A row starts at scale 1 and
        // shrinks only after it first loses focus.
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float scale = hasFocus ? 1 : 0.8f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(300).start();
            }
        });
        return holder;
    }

    public void bindHolder(final SentenceViewHolder holder, final int position) {
        // Shows getTranslateAll, not the getText that CardAdapter displays.
        holder.contentText.setText(this.sentences.get(position).getTranslateAll());
        holder.onlineListenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.onlineListenIcon, position);
                }
            }
        });
        holder.mineListenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onListenClick(holder.mineListenIcon, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The sentence list is never assigned in this class, so it counts as empty unless it is set
        // elsewhere.
        return sentences == null ? 0 : sentences.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds every holder.
        bindHolder((SentenceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
