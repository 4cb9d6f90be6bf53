/*
 * Shows evaluation sentences as cards in a RecyclerView, with the list's last element as a summary
 * card. Each sentence card highlights its low-scoring words through HTML, shows a whole-number
 * score or a not-evaluated label, and picks listen icons from playback flags and whether a stored
 * recording file exists; icon taps go to a SentenceClickListener with the bound position. Binding
 * posts ChangeTitleEvent on the EventBus: false for each sentence card and for an incomplete
 * summary, true only when every sentence is scored, and then the summary shows the rounded
 * average.
 */
package com.velvalix.frame.diandu.adapter;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.ise.result.entity.Word;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.cache.DatabaseManager;
import com.velvalix.frame.diandu.event.ChangeTitleEvent;
import com.velvalix.frame.diandu.view.CardLayoutHelper;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CardAdapter extends RecyclerView.Adapter {
    private List<EvaluateSentence> sentences;
    private SentenceAdapter.SentenceClickListener listener;
    private String tag = "CardAdapter";
    private CardLayoutHelper viewHelper = new CardLayoutHelper();
    private Activity activity;
    private ArrayList<Word> words;

    public CardAdapter(List<EvaluateSentence> sentences, ArrayList<Word> words, Activity activity) {
        this.sentences = sentences;
        this.activity = activity;
        this.words = words;
    }

    // The last item is the summary card, so it is left out of the average.
    private int calculateAverageScore() {
        // Each score is truncated toward zero before summing, and the mean is rounded half up:
        // "80.6", "91", "75.2" give 80+91+75=246, so 82. Every score must parse as a number. With
        // only the summary item this is 0.0/0, NaN, which casts to 0.
        int sum = 0;
        for (int i = 0; i < sentences.size() - 1; i++) {
            sum += (int) Double.parseDouble(sentences.get(i).getScore());
        }
        return (int) (sum * 1.0 / (sentences.size() - 1) + 0.5);
    }

    private String highlightKeyword(String content, String keyword) {
        // Plain substring replace of every occurrence, each wrapped in a font color tag that
        // Html.fromHtml renders later. Matches inside longer words are wrapped too.
        return content.replace(keyword, "<font color='#FF9B29'>" + keyword + "</font>");
    }

    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.view_card_item, parent, false);
        // CardLayoutHelper sets the item width from the parent before the holder is built.
        viewHelper.setItemWidth(parent, itemView);

        return new CardViewHolder(itemView);
    }

    public void bindHolder(final CardViewHolder holder, final int position) {
        ChangeTitleEvent event = new ChangeTitleEvent();
        // Spacing uses the position and the total count, and both include the summary card.
        viewHelper.bindItemSpacing(holder.itemView, position, getItemCount());
        if (position < this.sentences.size() - 1) {
            final EvaluateSentence sentence = this.sentences.get(position);

            // Each sentence-card bind reports not completed; only the summary card can post true.
            event.setCompleted(false);
            EventBus.getDefault().post(event);

            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.cardView.setBackgroundResource(R.drawable.card_1);

            if (this.sentences.get(position).getLowWord() != null && !TextUtils.isEmpty(this.sentences.get(position).getLowWord())) {
                LogManager.info(tag, "onBindViewHolder:data==" + this.sentences.get(position).getLowWord());
                // Low words arrive as one dash-joined string, e.g. "I-apple-tree". Each kept token
                // is highlighted in turn on the growing HTML string.
                String[] content = this.sentences.get(position).getLowWord().split("-");

                String replace = sentence.getText();
                String key = "";
                for (int j = 0; j < content.length; j++) {
                    // Empty tokens and the tokens a, A, i, I, on and f are never highlighted.
                    if (content[j] == null || TextUtils.isEmpty(content[j]) || "a".equals(content[j]) || "A".equals(content[j]) || "i".equals(content[j]) || "I".equals(content[j]) || "on".equals(content[j]) || "f".equals(content[j]))
                        continue;
                    key = highlightKeyword(replace, content[j]);
                    replace = key;
                }
                // If every token was skipped, key is still empty and the plain sentence text is
                // used.
                if (StringUtils2.isEmpty(key)) key = replace;
                LogManager.info(tag, "onBindViewHolder: replace==" + key);
                holder.content.setText(Html.fromHtml(key));
            } else
                holder.content.setText(sentence.getText());

            holder.scoreVerText.setVisibility(View.INVISIBLE);

            holder.onlineListenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.onlineListenButton, position);
                    }
                }
            });

            String scoreData = sentence.getScore();

            if (scoreData == null || TextUtils.isEmpty(scoreData)) {
                holder.scoreText.setVisibility(View.INVISIBLE);
            } else {
                holder.scoreText.setVisibility(View.VISIBLE);
                // contains matches "-1" anywhere, so "-1.0" also shows the not-evaluated label.
                // Otherwise the fraction is cut off, not rounded: "87.9" shows as 87.
                if (scoreData.contains("-1")) {
                    holder.scoreText.setText("未测评");
                } else {
                    if (scoreData.contains(".")) {
                        String[] split = scoreData.split("\\.");
                        holder.scoreText.setText(split[0] + "分");
                    } else {
                        holder.scoreText.setText(sentence.getScore() + "分");
                    }
                }
            }

            // The playing state wins. Otherwise the normal icon needs a stored audio path whose
            // file exists on disk; with no such file the black icon is shown.
            if (sentence.isOfflineListening()) {
                holder.mineListenButton.setImageResource(R.drawable.sound_2);
            } else {
                String path = DatabaseManager.getInstance().getAudioPath(sentence.getS_id());
                if (path != null && !TextUtils.isEmpty(path) && new File(path).exists()) {
                    holder.mineListenButton.setImageResource(R.drawable.sound_1);
                } else {
                    holder.mineListenButton.setImageResource(R.drawable.sound_black);
                }
            }

            if (sentence.isOnlineListening()) {
                holder.onlineListenButton.setImageResource(R.drawable.sound_2);
            } else {
                holder.onlineListenButton.setImageResource(R.drawable.sound_1);
            }

            holder.mineListenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this card was bound.
                    if (listener != null) {
                        listener.onListenClick(holder.mineListenButton, position);
                    }
                }
            });

            holder.onlineListenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.onlineListenButton, position);
                    }
                }
            });
        } else if (position == this.sentences.size() - 1) {
            holder.contentLayout.setVisibility(View.INVISIBLE);
            boolean completed = true;
            for (int i = 0; i < this.sentences.size() - 1; i++) {
                String score = this.sentences.get(i).getScore();
                if (score == null || TextUtils.isEmpty(score) || score.contains("-1")) {
                    completed = false;
                    holder.cardView.setBackgroundResource(R.drawable.card_3);
                    event.setCompleted(false);
                    EventBus.getDefault().post(event);
                    holder.scoreVerText.setVisibility(View.INVISIBLE);
                    break;
                }
            }
            // Only when every sentence is scored does the card show the average and post true.
            if (completed) {
                holder.scoreVerText.setVisibility(View.VISIBLE);
                holder.scoreVerText.setText("" + calculateAverageScore());
                event.setCompleted(true);
                EventBus.getDefault().post(event);
                holder.cardView.setBackgroundResource(R.drawable.card_2);
            }

        }


    }


    public void setListener(SentenceAdapter.SentenceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing summary item, so n sentences plus the summary give n+1
        // cards.
        return sentences.size();
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        private TextView content;
        private ImageView onlineListenButton;
        private ImageView mineListenButton;
        private TextView scoreText;
        private RelativeLayout contentLayout;
        private TextView scoreVerText;
        private CardView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            onlineListenButton = (ImageView) itemView.findViewById(R.id.iv_listen_online);
            mineListenButton = (ImageView) itemView.findViewById(R.id.iv_listen_mine);
            scoreText = (TextView) itemView.findViewById(R.id.tv_score);
            scoreVerText = (TextView) itemView.findViewById(R.id.score_ver);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.relative_content);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever makes CardViewHolder.
        bindHolder((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
