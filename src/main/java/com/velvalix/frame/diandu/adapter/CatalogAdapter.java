/*
 * Shows a table of contents where each Catalog's type picks the row layout: type 1 is a section
 * header and any other type an indented entry. Leaf headers and all entries show a page label and
 * report a tap to the CatalogListener. Headers with children hide the page and ignore taps. The
 * list is null until setCatalogs swaps it in and redraws every row.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.Catalog;
import com.velvalix.frame.diandu.listener.CatalogListener;

import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Catalog> catalogs;
    /**
     * It is called with no null check, so it must be set before a tappable row is tapped.
     */
    private CatalogListener listener;

    public CatalogAdapter(Context context) {
        this.context = context;
    }

    public void setListener(CatalogListener listener) {
        this.listener = listener;
    }

    public void setCatalogs(List<Catalog> catalogs) {
        this.catalogs = catalogs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero until setCatalogs supplies a list.
        return catalogs == null ? 0 : catalogs.size();
    }

    @Override
    public int getItemViewType(int position) {
        Catalog header = catalogs.get(position);
        // The same value is the view type and, for entry rows, the indent depth.
        return header.getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Catalog catalog = catalogs.get(position);
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder headerHolder = (SectionViewHolder) holder;
            headerHolder.name.setText(catalog.getNodeName());
            if (!catalog.isHasChild()) {
                headerHolder.page.setVisibility(View.VISIBLE);
                headerHolder.page.setText("第" + catalog.getBeginName() + "页");
            } else {
                headerHolder.page.setVisibility(View.GONE);
            }
            headerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the list at tap time by the bound index. After setCatalogs swaps the
                    // list, the tap reports the new list's item at that index.
                    if (!catalogs.get(position).isHasChild())
                        listener.onCatalogSelected(catalogs.get(position));
                }
            });
        } else if (holder instanceof AudioViewHolder) {
            AudioViewHolder audioHolder = (AudioViewHolder) holder;
            // Indent the name by one space per level
            String name = "";
            // For example, type 3 puts three spaces before the node name.
            for (int i = 0; i < catalogs.get(position).getType(); i++) {
                name += " ";
            }
            audioHolder.name.setText(name + catalogs.get(position).getNodeName());

            audioHolder.page.setText("第" + catalog.getBeginName() + "页");
            audioHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entry rows report the Catalog captured when the row was bound.
                    listener.onCatalogSelected(catalog);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 1 gets the header layout; 0, 2 and any other value get the entry layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).
                    inflate(R.layout.item_click_read_catalog_header, parent, false);
            return new SectionViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).
                    inflate(R.layout.item_click_read_catalog, parent, false);
            return new AudioViewHolder(itemView);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView page;

        public SectionViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.section_name);
            // Both holder types find the page label under the same id in their own layouts.
            page = (TextView) view.findViewById(R.id.audio_page);
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView page;

        public AudioViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.audio_name);
            page = (TextView) view.findViewById(R.id.audio_page);
        }
    }
}
