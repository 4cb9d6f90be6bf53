/*
 * Shows a list of key labels and reports each tap as the label and its position through
 * ImageCallBack.onImageChosen. The caller supplies the keys list, and the final key is drawn with
 * the ico_back background. The listener field is read at click time, so setKeyClickListener takes
 * effect even for keys that are already bound.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.callback.ImageCallBack;

import java.util.ArrayList;

public class KeyboardAdapter extends RecyclerView.Adapter {

    private ArrayList<String> keys;

    private Context context;

    private ImageCallBack listener;

    public KeyboardAdapter(Context context, ArrayList<String> keys) {
        this.context = context;
        this.keys = keys;
    }

    public KeyViewHolder createKeyHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's layout attributes are dropped and the
        // layout manager's defaults apply.
        View view = View.inflate(context, R.layout.item_keyboard, null);
        KeyViewHolder cardItemViewHolder = new KeyViewHolder(view);


        return cardItemViewHolder;
    }

    public void bindKey(KeyViewHolder holder, final int position) {
        holder.keyText.setText(keys.get(position));
        // A new click handler replaces the old one on each bind, so a recycled holder reports its
        // current position. The label is read from keys at click time, not at bind time.
        holder.keyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onImageChosen(keys.get(position), position);
                }
            }
        });

        // Only the last position sets the ico_back background.
        if(position == keys.size()-1){
            holder.keyText.setBackgroundResource(R.drawable.ico_back);
        }
    }

    public void setKeyClickListener(ImageCallBack listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindKey((KeyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKeyHolder(parent, viewType);
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static class KeyViewHolder extends RecyclerView.ViewHolder {

        TextView keyText;

        public KeyViewHolder(View itemView) {
            super(itemView);
            keyText = (TextView) itemView.findViewById(R.id.character);
        }
    }
}
