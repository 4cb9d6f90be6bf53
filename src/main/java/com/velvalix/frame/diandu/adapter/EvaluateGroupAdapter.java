/*
 * Lists evaluation groups as single-choice tabs: the selected row's name uses the theme color and
 * the others a plain text color. A tap gives the optional GroupSelectListener the row's more icon
 * and position, then moves the selection and rebinds every row so only one stays highlighted.
 * Selection starts on the first row.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.EvaluateGroup;

import java.util.ArrayList;

public class EvaluateGroupAdapter extends RecyclerView.Adapter {

    private ArrayList<EvaluateGroup> groups;
    private GroupSelectListener listener;
    private Context context;
    /**
     * Index of the highlighted row. It starts at 0, so the first group is highlighted before any
     * tap.
     */
    private int selectedPosition = 0;

    public EvaluateGroupAdapter(ArrayList<EvaluateGroup> groups,Context context) {
        this.groups = groups;
        this.context = context;
    }

    public interface GroupSelectListener {
        void onItemClick(View anchor, int position);
    }

    public class GroupSelectViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        ImageView moreIcon;
        RelativeLayout itemLayout;

        public GroupSelectViewHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.tv_des);
            moreIcon = (ImageView) itemView.findViewById(R.id.iv_more);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
        }
    }

    public void setListener(GroupSelectListener listener) {
        this.listener = listener;
    }

    public GroupSelectViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent view, as in ChooseGroupAdapter.
        View view  = View.inflate(context, R.layout.item_evaluate_group,null);
        return new GroupSelectViewHolder(view);
    }

    public void bindHolder(final GroupSelectViewHolder holder, final int position) {
        // Any exception while binding is printed, and the row keeps whatever was bound before it.
        try {
            if (selectedPosition == position)
                holder.description.setTextColor(context.getResources().getColor(R.color.ddsdk_theme_color));
            else
                holder.description.setTextColor(context.getResources().getColor(R.color.text_word_space));
            holder.description.setText(groups.get(position).getName());
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears the tap before the selection moves.
                    if (listener != null)
                        listener.onItemClick(holder.moreIcon, position);
                    selectedPosition = position;
                    // A full refresh recolors both the old and the new row, e.g. tapping row 2
                    // while row 0 is selected.
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // groups must not be null here, unlike in ChooseGroupAdapter.
        return groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GroupSelectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
