/*
 * Shows how many words were right and wrong in a spelling practice, taken from the "submitData"
 * argument. On confirm it asks the host PracticeWordActivity to finish with its result.
 * onCreateView binds the views before loading data, because loadData writes into the bound text
 * views.
 */
package com.velvalix.frame.diandu.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.activity.PracticeWordActivity;
import com.velvalix.frame.diandu.bean.Spelldata;
import com.velvalix.frame.diandu.bean.WordPracticeSubmitData;

import java.util.List;

import okhttp3.MediaType;

public class PracticeResultDialog extends DialogFragment implements View.OnClickListener {

    private RelativeLayout confirmLayout;
    private TextView rightView;
    private TextView wrongView;

    private WordPracticeSubmitData submitData;

    private int rightCount;
    private int wrongCount;

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");


    private void loadData() {
        // The fragment arguments must hold a WordPracticeSubmitData under the key "submitData".
        submitData = (WordPracticeSubmitData) getArguments().getSerializable("submitData");
        List<Spelldata> datas = submitData.getSpell_datas();
        countResults(datas);
        // Each count gets the suffix "个", so 7 right words show as "7个".
        rightView.setText(rightCount + "个");
        wrongView.setText(wrongCount + "个");
    }

    private void bindViews(View view) {
        confirmLayout = (RelativeLayout) view.findViewById(R.id.dialog_comfirm);
        rightView = (TextView) view.findViewById(R.id.tv_right);
        wrongView = (TextView) view.findViewById(R.id.tv_wrong);
        confirmLayout.setOnClickListener(this);
        // Back presses do not close this dialog, so the confirm area is the way out.
        setCancelable(false);
    }


    /**
     * An entry with flag 1 counts as right, and every other flag value counts as wrong, so flags
     * [1, 0, 2] give 1 right and 2 wrong. The counts are added onto the existing field values.
     */
    private void countResults(List<Spelldata> datas) {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getFlag() == 1) {//训练正确
                rightCount++;
            } else {
                wrongCount++;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The host activity must be a PracticeWordActivity; it is told to finish before the dialog
        // dismisses itself.
        if (v.getId() == R.id.dialog_comfirm) {
            ((PracticeWordActivity) getActivity()).finishWithResult();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.dialog_practice, null);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        bindViews(rootView);
        loadData();
        return rootView;
    }
}
