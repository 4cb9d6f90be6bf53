/*
 * Renders evaluation sentences as fixed-size cards in a RecyclerView: each card is either a
 * sentence card with playback, recording and test controls or a total-score card.
 * onCreateViewHolder inflates the card once and sizes it from the screen, then onBindViewHolder
 * picks the layout, icons, progress and score from the sentence's flags. Taps on the three control
 * areas first pass ClickThrottle and then go to the CardClickListener with the bound position. The
 * sentence list is held by reference, and setSentences replaces it without notifying the
 * RecyclerView, so the caller must trigger a refresh.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.view.autofittextview.AutofitTextView;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.evaluate.EvaluateFileUtils;
import com.velvalix.frame.diandu.utils.ClickThrottle;
import com.velvalix.frame.diandu.view.ScreenUtils;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.util.List;

public class CardAdapterHD extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; positions index straight into it, so changes made by the
     * caller show up on the next bind.
     */
    private List<EvaluateSentence> sentences;

    private Context context;

    /**
     * Log tag used only by resizeCard.
     */
    private String tag = "EvlaCardAdapter";

    /**
     * Stays null until setClickListener is called; every click handler checks for null before
     * forwarding.
     */
    private CardClickListener listener;


    public CardAdapterHD(List<EvaluateSentence> sentences, Context context) {
        this.sentences = sentences;
        this.context = context;
    }

    /**
     * Rounds a millisecond duration to the nearest whole second and adds one, e.g. 1400 ms gives 1
     * + 1 = 2 and 1600 ms gives 2 + 1 = 3, so even 0 ms shows as 1.
     */
    private long toSeconds(long duration){
        return Math.round(duration/1000f)+1L;
    }

    /**
     * Sizes the card from the screen. In landscape it is a square whose side is derived from the
     * screen height. In portrait the width comes from the screen width and the height is 5/4 of
     * that width. Multiplying before dividing keeps integer precision: for a 1080x1920 portrait
     * screen, 1080*400/620 = 696 and 696*5/4 = 870, and for 1920x1080 landscape, 1080*580/820 =
     * 763 for both sides.
     */
    private void resizeCard(ViewGroup item){

        if(item == null) return;

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);

        ViewGroup.LayoutParams layoutParams = item.getLayoutParams();

        if(screenWidth > screenHeight){
            layoutParams.width = screenHeight*580/820;
            layoutParams.height = layoutParams.width;

        }else{
            layoutParams.width = screenWidth*400/620;
            layoutParams.height = layoutParams.width*5/4;
        }
        LogManager.info(tag, "width:"+layoutParams.width+ "____" + "height:" + layoutParams.height);

        // Reassigning the modified params makes the view request a new layout with the new size.
        item.setLayoutParams(layoutParams);
    }


    /**
     * Inflates against the parent so the root's layout attributes are resolved, but does not
     * attach it, because RecyclerView attaches item views itself. The resize runs once per holder
     * and not per bind, because the size depends only on the screen.
     */
    public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluate_card, parent, false);
        CardViewHolder cardItemViewHolder = new CardViewHolder(view);

        resizeCard(cardItemViewHolder.cardView);

        return cardItemViewHolder;
    }

    public void setClickListener(CardClickListener listener){
        this.listener = listener;
    }

    /**
     * Every branch sets visibility and background explicitly, because a recycled holder would
     * otherwise keep the previous sentence's state. A total card shows its score only when the
     * sentence is finished; otherwise it shows just the evaluate_card_2 background.
     */
    public void bindCard(CardViewHolder holder, final int position) {

        final EvaluateSentence sentence = sentences.get(position);

        if(sentence.isTotal()){
            holder.contentLayout.setVisibility(View.GONE);
            if(sentence.isHasFinish()){
                holder.totalLayout.setVisibility(View.VISIBLE);
                holder.cardView.setBackgroundResource(R.drawable.evaluate_card_1);
                holder.totalScoreText.setText(sentence.getTotalScore() + "");
            }else{
                holder.totalLayout.setVisibility(View.GONE);
                holder.cardView.setBackgroundResource(R.drawable.evaluate_card_2);
            }
        }else{
            holder.totalLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.cardView.setBackgroundResource(R.drawable.evaluate_card_0);

            holder.sentenceText.setText(sentence.getText());

            //测评状态UI
            if(sentence.isTesting()) {
                // 当前进度UI
                holder.progressText.setVisibility(View.VISIBLE);

                // The progress value is a code or a duration: -2 shows nothing, -1 shows the
                // in-progress label, and any other value is milliseconds passed through toSeconds,
                // e.g. 2300 shows "3s".
                if(-2 == sentence.getCurrentProgress()){
                    holder.progressText.setText("");
                }else if(-1 == sentence.getCurrentProgress()){
                    holder.progressText.setText("测评中…");
                }else{
                    holder.progressText.setText(toSeconds(sentence.getCurrentProgress()) + "s");
                }

                // 完成后分数UI
                holder.scoreText.setVisibility(View.GONE);

            }else{
                // 当前进度UI
                holder.progressText.setVisibility(View.GONE);

                // 完成后分数UI
                if(!StringUtils2.isEmpty(sentence.getScore())) {
                    // The score is shown only when it is a non-empty string; the score view stays
                    // hidden while a test is running.
                    holder.scoreText.setVisibility(View.VISIBLE);
                    holder.scoreText.setText(sentence.getScore());
                }else{
                    holder.scoreText.setVisibility(View.GONE);
                }
            }


            //测评播放图标UI
            holder.testIcon.setBackgroundResource(R.drawable.evaluate_ly);

            //原文播放图标UI
            if(sentence.isPlayingOriginal()){
                holder.originalIcon.setBackgroundResource(R.drawable.evaluate_ys_2);
            }else{
                holder.originalIcon.setBackgroundResource(R.drawable.evaluate_ys_1);
            }

            //我的录音图标UI
            final File file = new File(EvaluateFileUtils.getAudioFilePath(context, AppConfig.getChannel(), sentence.getS_id()));

            // Playing your own recording wins over everything else. Otherwise, whether a recording
            // file exists on disk at bind time chooses between the evaluate_my_1 and evaluate_my_0
            // icons.
            if(sentence.isPlayingMine()){
                holder.mineIcon.setBackgroundResource(R.drawable.evaluate_my_2);
            }else if(file.exists()){
                holder.mineIcon.setBackgroundResource(R.drawable.evaluate_my_1);
            }else{
                holder.mineIcon.setBackgroundResource(R.drawable.evaluate_my_0);
            }

            //我的录音图标
            holder.mineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The throttle runs before the listener check, so rapid repeat taps are
                    // dropped even when no listener is set.
                    if (!ClickThrottle.isClickAllowed())
                        return;
                    // The file is checked again at click time, so a recording deleted after
                    // binding is not reported; the position is the one captured at bind.
                    if (listener != null && file.exists()) {
                        listener.onMineClick(v, position);
                    }
                }
            });

            //原文图标点击事件
            holder.originalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickThrottle.isClickAllowed())
                        return;

                    if (listener != null) {
                        // Forwards the original-audio tap with the position captured when the card
                        // was bound.
                        listener.onOriginalClick(v, position);
                    }

                }
            });

            //测评图标点击事件
            holder.testLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickThrottle.isClickAllowed())
                        return;

                    if (listener != null) {
                        // Forwards the test tap under the same throttle and null rules as the
                        // other two controls.
                        listener.onTestClick(v, position);
                    }

                }
            });

        }

    }

    /**
     * Only swaps the reference; notifyDataSetChanged or a similar call is still needed.
     */
    public void setSentences(List<EvaluateSentence> sentences) {
        this.sentences = sentences;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cards.
        return sentences == null ? 0 : sentences.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because every holder comes from onCreateViewHolder below.
        bindCard((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    /**
     * Looks up every child view once, so each bind only sets state.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        //测评句子UI
        private LinearLayout contentLayout;
        private AutofitTextView sentenceText;
        //测评总分UI
        private RelativeLayout totalLayout;
        private TextView totalScoreText;

        //测评进度UI
        private TextView progressText;

        //原文图标UI
        private LinearLayout originalLayout;
        private ImageView originalIcon;

        //测评图标UI
        private LinearLayout testLayout;
        private ImageView testIcon;

        //分数UI
        private TextView scoreText;

        //“我的”UI
        private LinearLayout mineLayout;
        private ImageView mineIcon;


        public CardViewHolder(View itemView) {
            super(itemView);

            sentenceText = (AutofitTextView) itemView.findViewById(R.id.tv_content);
            contentLayout = (LinearLayout)itemView.findViewById(R.id.ll_content);

            originalLayout = (LinearLayout) itemView.findViewById(R.id.rl_voice_original);
            mineLayout = (LinearLayout)itemView.findViewById(R.id.rl_voice_mine);
            testLayout = (LinearLayout)itemView.findViewById(R.id.rl_voice_test);
            scoreText = (TextView) itemView.findViewById(R.id.tv_score);
            progressText = (TextView) itemView.findViewById(R.id.tv_progress);

            totalScoreText = (TextView) itemView.findViewById(R.id.tv_score_ver);
            totalLayout = (RelativeLayout) itemView.findViewById(R.id.rl_total);
            // resizeCard resizes this inner card view, not the item root.
            cardView  = (CardView)itemView.findViewById(R.id.cv_item_card);

            originalIcon = (ImageView)itemView.findViewById(R.id.iv_original);
            mineIcon = (ImageView)itemView.findViewById(R.id.iv_mine);
            testIcon = (ImageView)itemView.findViewById(R.id.iv_test);
        }

    }

    /**
     * Each callback receives the tapped view and the adapter position the card was bound at.
     */
    public interface CardClickListener {
        void onOriginalClick(View view, int position);

        void onMineClick(View view, int position);

        void onTestClick(View view, int position);
    }

}
