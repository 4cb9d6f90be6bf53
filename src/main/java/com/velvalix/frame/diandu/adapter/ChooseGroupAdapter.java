/*
 * Lists evaluation groups by name. A tap anywhere on a row passes the row's position to the
 * optional GroupClickListener, with the row's more icon as the anchor view, not the tapped layout.
 * The list is fixed at construction, and a null list shows no rows.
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

public class ChooseGroupAdapter extends RecyclerView.Adapter {

    private ArrayList<EvaluateGroup> groups;
    private GroupClickListener listener;
    private Context context;

    public ChooseGroupAdapter(ArrayList<EvaluateGroup> groups, Context context) {
        this.groups = groups;
        this.context = context;
    }

    public interface GroupClickListener {
        /**
         * The anchor is the row's more icon, and position is the index when the row was bound.
         */
        void onItemClick(View anchor, int position);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView description;
        ImageView moreIcon;
        RelativeLayout itemLayout;

        public GroupViewHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.tv_des);
            moreIcon = (ImageView) itemView.findViewById(R.id.iv_more);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
        }
    }

    public void setListener(GroupClickListener listener) {
        this.listener = listener;
    }

    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent view, unlike CardAdapter, which inflates against the parent with
        // attachToRoot false.
        View view  = View.inflate(context, R.layout.item_choose_group,null);
        return new GroupViewHolder(view);
    }

    public void bindHolder(final GroupViewHolder holder, final int position) {
        holder.description.setText(groups.get(position).getName());
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (listener != null)
                    listener.onItemClick(holder.moreIcon, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups==null ? 0 : groups.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds every holder.
        bindHolder((GroupViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
