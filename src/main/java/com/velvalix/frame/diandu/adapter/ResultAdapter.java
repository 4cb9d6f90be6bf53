/*
 * Lists every evaluation sentence except the last one as a numbered line with its score. The score
 * color depends on whether it is above 60. Tapping a line calls ResultClickListener with its
 * position. Binding runs inside a try block, so a score that Integer.parseInt cannot read hides
 * the score view instead of crashing the bind.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateSentence;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter {

    private List<EvaluateSentence> sentences;

    private Context context;

    private String tag = "EvlaResultAdapter";

    /**
     * Called without a null check in the click handler, so setClickListener must run before any
     * item is tapped.
     */
    private ResultClickListener listener;



    public ResultAdapter(List<EvaluateSentence> sentences, Context context) {
        this.sentences = sentences;
        this.context = context;
    }

    public ResultViewHolder createResultHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluate_result, parent, false);
        return new ResultViewHolder(view);
    }

    public void setClickListener(ResultClickListener listener){
        this.listener = listener;
    }

    public void bindResult(ResultViewHolder holder, final int position) {

        try{
            final EvaluateSentence sentence = sentences.get(position);
            // Evaluated left to right, so position + 1 is added as numbers before the string is
            // joined, e.g. position 0 gives "1." followed by the text.
            holder.sentenceText.setText(position + 1 + "." + sentence.getText());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v,position);
                }
            });

            // Unfinished sentences show an empty score and skip parsing.
            if (!sentence.isHasFinish()) {
                holder.scoreText.setText("");
            } else {
                // The score must be a plain integer string. Text like "" or "85.5" throws, and the
                // catch hides the score view.
                int score = Integer.parseInt(sentence.getScore());
                // The threshold is strict: 61 uses the theme color and 60 uses the low-score
                // color. The text gets the 分 suffix, e.g. "61分".
                if(score > 60) {
                    holder.scoreText.setTextColor(context.getResources().getColor(R.color.ddsdk_theme_color));
                }else{
                    holder.scoreText.setTextColor(context.getResources().getColor(R.color.text_low_score));
                }
                holder.scoreText.setText(sentence.getScore() + "分");
            }

        }catch(Exception e){
            e.printStackTrace();
            // Only the score view is hidden; the sentence text set before the failure stays.
            holder.scoreText.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Swaps the reference only; the caller must notify the RecyclerView.
     */
    public void setSentences(List<EvaluateSentence> sentences) {
        this.sentences = sentences;
    }

    @Override
    public int getItemCount() {
        // One fewer than the list size, so the final sentence is left out; a null list gives zero
        // rows.
        return sentences == null ? 0 : sentences.size()-1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindResult((ResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultHolder(parent, viewType);
    }

    /**
     * Holds the two text views looked up once per inflated row.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {

        private TextView sentenceText;
        private TextView scoreText;

        public ResultViewHolder(View itemView) {
            super(itemView);

            scoreText = (TextView)itemView.findViewById(R.id.tv_score);
            sentenceText = (TextView)itemView.findViewById(R.id.tv_sentence);
        }

    }

    public interface ResultClickListener {
        void onItemClick(View view, int position);
    }

}
