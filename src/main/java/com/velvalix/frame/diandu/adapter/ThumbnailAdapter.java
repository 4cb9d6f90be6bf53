/*
 * Shows page thumbnails in a list, highlighting the one at selectedIndex and reporting taps to an
 * OnThumbnailClickListener that decides whether the selection may move. Each image comes from the
 * first available of three sources: a local path, a signed URL cached on the bean by an earlier
 * bind, or a fresh signature request whose result is stored on the bean for next time. Selection
 * changes and new lists call notifyDataSetChanged, so every visible row is rebound and recolored.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.ThumbnailBean;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.UrlSignatureRequest;
import com.velvalix.frame.diandu.utils.GlideImageLoader;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String logTag = "ThumbnailAdapter";
    private Context context;

    private List<ThumbnailBean> thumbnails;
    /**
     * Position drawn with the theme background and white text; starts at the first thumbnail.
     */
    private int selectedIndex = 0;
    private OnThumbnailClickListener listener;

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Rebinds all rows so both the old and the new selection repaint; the index is not checked
     * against the list size.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        this.listener = listener;
    }

    public void setThumbnails(List<ThumbnailBean> thumbnails) {
        // A null or empty list is ignored, and the previous thumbnails stay shown.
        if (thumbnails == null || thumbnails.size() == 0) return;

        this.thumbnails = thumbnails;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return thumbnails == null ? 0 : thumbnails.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
            ThumbnailBean thumbnailBean = thumbnails.get(position);

            thumbnailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // The listener's answer decides the outcome: true logs the event with
                        // bookId and position joined by a comma and moves the highlight, false
                        // leaves the selection as it was.
                        boolean isUsePage = listener.onThumbnailClick(position);
                        if (isUsePage) {
                            EventLogger.logEvent("dd100011", AppConfig.bookId + "," + position);
                            setSelectedIndex(position);
                        }
                    }
                }
            });

            // Both branches set background and text color, because a recycled holder may still
            // carry the other state.
            if (selectedIndex == position) {
                thumbnailViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.ddsdk_theme_color));
                thumbnailViewHolder.numText.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                thumbnailViewHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                thumbnailViewHolder.numText.setTextColor(context.getResources().getColor(R.color.text_thum_num));
            }
            // A non-empty native path wins over any network source.
            boolean isLocal = !StringUtils2.isEmpty(thumbnailBean.getNativeUrl());
            if(isLocal){
                LogManager.info(logTag, "本地加载");
                GlideImageLoader.loadCenterCropImage(context, thumbnailViewHolder.numIcon, thumbnailBean.getNativeUrl(), R.drawable.book_default_bg, R.drawable.book_default_bg);
            }else if(!StringUtils2.isEmpty(thumbnailBean.getLoadUrl())){
                LogManager.info(logTag, "网络缓存加载");
                GlideImageLoader.loadCenterCropImage(context, thumbnailViewHolder.numIcon, thumbnailBean.getLoadUrl(), R.drawable.book_default_bg, R.drawable.book_default_bg);
            }else {
                // Neither address is known yet, so a signed URL is requested for the network
                // address.
                UrlSignatureRequest.getInstance(context).requestUrlSignature(context, AppConfig.getChannel(), thumbnailBean.getNetUrl(), new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        LogManager.info(logTag, "首次网络加载");
                        // The result is cached on the list's bean before the position check, so
                        // even if this holder has moved on, the next bind of this position takes
                        // the loadUrl branch without a new request.
                        thumbnails.get(position).setLoadUrl(result);
                        // The holder may have been recycled for another row while the request ran;
                        // loading now would put this image on that row.
                        if (thumbnailViewHolder.getAdapterPosition() != position) return;
                        GlideImageLoader.loadCenterCropImage(context, thumbnailViewHolder.numIcon, result, R.drawable.book_default_bg, R.drawable.book_default_bg);
                    }

                    @Override
                    public void onReqFailed(int errorCode, String errorMsg) {
                        if (thumbnailViewHolder.getAdapterPosition() != position) return;
                        GlideImageLoader.loadCenterCropImage(context, thumbnailViewHolder.numIcon, "", R.drawable.book_default_bg, R.drawable.book_default_bg);
                    }
                });
            }
            thumbnailViewHolder.numText.setText(thumbnailBean.getName());
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.info(logTag, "缩略图显示错误");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_thumbnail, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    /**
     * Returns true if the tapped page may become the selection.
     */
    public interface OnThumbnailClickListener {
        boolean onThumbnailClick(int pos);
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rootLayout;
        private ImageView numIcon;
        private TextView numText;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.ll_thumb_root);
            numIcon = (ImageView) itemView.findViewById(R.id.iv_thumb_num);
            numText = (TextView) itemView.findViewById(R.id.tv_thumb_num);
        }
    }

}
