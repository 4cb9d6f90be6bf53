/*
 * Shows one answer cell per expected character for a fill-in exercise and signals when the answer
 * is complete. The constructor pads the caller's answers list in place so that non-letter
 * characters from the expected list sit at their own indices, and then registers on the default
 * EventBus. CompareCharacterEvent and CompareOffEvent toggle compareMode, which turns wrong cells
 * red and hides the underlines. Each bind also checks whether the answer is complete and posts
 * CompletionEvent once until the answer becomes incomplete again.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.event.CompareCharacterEvent;
import com.velvalix.frame.diandu.event.CompareOffEvent;
import com.velvalix.frame.diandu.event.CompletionEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InputAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller and changed in place by fillPlaceholders, so the caller sees the
     * inserted characters.
     */
    private ArrayList<String> answers;

    private ArrayList<String> expected;

    private Context context;

    /**
     * Read only while binding, so cells already on screen change color only after they are
     * rebound.
     */
    private boolean compareMode;

    /**
     * Stops CompletionEvent from being posted again on every bind while the answers stay complete;
     * cleared on any bind that finds them incomplete.
     */
    private boolean completionPending;


    public InputAdapter(ArrayList<String> answers, ArrayList<String> expected, Context context) {
        this.answers = answers;
        this.expected = expected;
        this.context = context;
        fillPlaceholders(answers, expected);
        EventBus.getDefault().register(this);
    }

    /**
     * Collects, in order, the indices of entries whose first character lies outside the 'A'..'z'
     * code range, e.g. ["a", ",", "b", "."] gives [1, 3]. Each entry must be non-empty, because
     * toCharArray()[0] on "" throws.
     */
    private ArrayList<Integer> findNonLetterIndices(ArrayList<String> strings){
        int index = 0;
        ArrayList<Integer> indices=new ArrayList<>();
        for(int i = 0; i < strings.size(); i++){
            if((strings.get(i).toCharArray()[0]<'A') || (strings.get(i).toCharArray()[0]>'z')){
                indices.add(index, i);
                index++;
            }
        }
        return indices;
    }

    public InputViewHolder createInputHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's layout attributes are not applied and the
        // layout manager's defaults are used.
        View view = View.inflate(context, R.layout.item_input, null);
        return new InputViewHolder(view);
    }

    public void bindInput(InputViewHolder holder, final int position) {

        char lastAnswer = ' ';

        if ((answers != null && answers.size() > 0 && answers.size() >= 2)) {
            String prevAnswer = answers.get(answers.size() - 2);
            // lastAnswer is the first character of the second-to-last answer, or a space when
            // there are fewer than two answers or that answer is empty.
            lastAnswer = !prevAnswer.isEmpty() ? prevAnswer.toCharArray()[0] : ' ';
        }

        // When the last expected slot has an answer, completion is posted if the last answer or
        // the one before it starts with a letter. It is posted once until the answers are no longer
        // complete, however many cells are bound.
        if (answers.size() == expected.size()
                && !TextUtils.isEmpty(answers.get(expected.size() - 1))) {

            // The last answer is non-empty here, because the size check makes expected.size()-1
            // its index. Example: answers ["c", "a", "t", "."] end in '.', which is not a letter,
            // but the previous answer 't' is, so completion is posted.
            char thisAnswer = answers.get(answers.size()-1).toCharArray()[0];

            if (!completionPending) {
                completionPending = true;

                if((thisAnswer>='a' && thisAnswer <= 'z') || (thisAnswer>='A' && thisAnswer<='Z')){
                    EventBus.getDefault().post(new CompletionEvent());

                }else if ((lastAnswer >= 'a' && lastAnswer <= 'z') || (lastAnswer >= 'A' && lastAnswer <= 'Z')) {
                    EventBus.getDefault().post(new CompletionEvent());
                }
            }

        } else {
            completionPending = false;
        }



        //依次找到不是字母的角标存入集合
        ArrayList<Integer> indices=findNonLetterIndices(expected);

        // Answers can be shorter than expected, so slots past their end show empty text.
        if (answers != null && answers.size() > 0 && position < answers.size()) {
            holder.inputText.setText(answers.get(position));
        }else{
            holder.inputText.setText("");
        }



        if(compareMode){
            // Red is set for a wrong answer and cleared otherwise, so a recycled holder shows its
            // own state.
            if(position<answers.size() && !answers.get(position).equals(expected.get(position))){
                holder.inputText.setTextColor(Color.parseColor("#ff0000"));
            }else{
                holder.inputText.setTextColor(Color.parseColor("#444444"));
            }

        }else{
            holder.inputText.setTextColor(Color.parseColor("#444444"));
        }
        // Compare mode drops the underline entirely and shows the hiddenMark view. Otherwise,
        // non-letter slots keep the underline's space but make it invisible.
        if(compareMode){
            holder.lineView.setVisibility(View.GONE);
            holder.hiddenMark.setVisibility(View.VISIBLE);
        }else{
        //判断输入框下的线是否显示
            for(int j = 0; j < indices.size(); j++){
                if(position==indices.get(j)){
                    holder.lineView.setVisibility(View.INVISIBLE);
                    // The early return skips hiding hiddenMark.
                    return ;
                }
            }
            holder.lineView.setVisibility(View.VISIBLE);
            holder.hiddenMark.setVisibility(View.GONE);
        }


    }

    //对源数据进行补位
    public void fillPlaceholders(ArrayList<String> answers, ArrayList<String>expected) {
        //遍历预期数据
        for(int i = 0; i < expected.size(); i++){
            //判断是不是字母
            char s = expected.get(i).toCharArray()[0];
            // A non-letter expected character is written into answers at the same index. If
            // answers already reach index i, it is inserted there and later answers shift right.
            // If they are shorter, empty strings pad the list up to i first, e.g. expected ["a",
            // ",", "b"] with empty answers gives ["", ","].
            if(s > 'z' || s < 'A'){
                if(answers.size()<i){ //答案长度不足时先补位
                    if(answers.size() <=0 ){
                        //前面判断代表第一个就必须插入符号，直接for循环补位
                        for(int j = 0; j <= i; j++ ){
                            if(j != i){
                                answers.add(j,"");
                            }else{
                                answers.add(j,""+s);
                            }
                        }
                    }
                    //也有可能长度小于预期数据但是其中还是有位置没填满
                    for(int h =answers.size(); h <= i; h++){
                        if(h != i){
                            answers.add(h,"");
                        }else{
                            answers.add(h,""+s);
                        }
                    }
                }else{
                    // add(i, ...) inserts rather than replaces, so an existing answer at i moves
                    // to i+1.
                    answers.add(i,""+s);
                }

            }
        }
    }

    @Subscribe
    public void compareOff(CompareOffEvent event) {
        // Only flips the flag; visible cells keep their colors until they are rebound.
        compareMode = false;
    }

    @Subscribe
    public void compareCharacter(CompareCharacterEvent event) {
        compareMode = true;
    }

    @Override
    public int getItemCount() {
        // The cell count follows expected, not answers, so trailing cells may have no answer yet.
        return expected.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindInput((InputViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInputHolder(parent, viewType);
    }

    public class InputViewHolder extends RecyclerView.ViewHolder {

        TextView inputText;
        TextView lineView;
        TextView hiddenMark;

        public InputViewHolder(View itemView) {
            super(itemView);

            inputText = (TextView) itemView.findViewById(R.id.tv_input);
            lineView = (TextView) itemView.findViewById(R.id.line);
            hiddenMark = (TextView) itemView.findViewById(R.id.yc);
        }

    }

}
