/*
 * Binds knowledge videos to cards showing a thumbnail and title, each card sized from the screen
 * minus a 20 dp margin with a 1280:720 aspect. In mode 0 the thumbnail URL is loaded directly; in
 * any other mode it first goes through SignedUrlLoader, whose asynchronous callbacks check the
 * holder's position before loading. Taps on the thumbnail reach the OnVideoClickListener with the
 * bound position, and the list comes from setKnowledges.
 */
package com.velvalix.frame.diandu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.Knowledges;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.SignedUrlLoader;
import com.velvalix.frame.diandu.utils.GlideImageLoader;
import com.velvalix.frame.diandu.view.ScreenUtils;

import java.util.List;

public class MathVideoAdapter extends RecyclerView.Adapter<MathVideoAdapter.VideoViewHolder> {

    private Context context;
    private List<Knowledges> knowledgesList;
    private OnVideoClickListener listener;
    /**
     * 0 selects direct thumbnail loading; any other value resolves the thumbnail through
     * SignedUrlLoader.
     */
    private int mode = 0;

    private final int screenWidth;
    private final int screenHeight;

    public MathVideoAdapter(Context context,int mode) {
        this.context = context;
        this.mode = mode;
        screenWidth = ScreenUtils.getScreenWidth(context);
        screenHeight = ScreenUtils.getScreenWidth(context);
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_math_video, parent, false);
        final VideoViewHolder videoViewHolder = new VideoViewHolder(inflate);
        ViewGroup.LayoutParams layoutParams = videoViewHolder.rootLayout.getLayoutParams();
        if(screenWidth<screenHeight){
            layoutParams.width = ScreenUtils.getScreenWidth(context)- ScreenUtils.dpToPx(context,20);
            // Height follows width at 720/1280, e.g. a width of 1060 px gives 1060*720/1280 = 596
            // px.
            layoutParams.height = layoutParams.width*720/1280;
        }else{
            layoutParams.width = screenHeight- ScreenUtils.dpToPx(context,20);
            layoutParams.height = layoutParams.width*720/1280;
        }

        videoViewHolder.rootLayout.setLayoutParams(layoutParams);
        return videoViewHolder;
    }

    public void setOnItemClickListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        // Any exception while binding is caught and printed, so one bad row does not stop the list
        // from showing.
        try {
            // Thumbnail address as stored on the item; in non-zero modes it is only the input to
            // SignedUrlLoader.
            String imgUrl = knowledgesList.get(position).getThumbnail();
            if(mode==0){
                GlideImageLoader.loadCenterInsideImage(context,holder.iconView, imgUrl, R.drawable.book_default_bg, R.drawable.book_default_bg);
            }else{
                // The loader delivers its URL through a callback; by then the holder may have been
                // recycled for another position, so the callback loads only if it still shows this one.
                new SignedUrlLoader(context, AppConfig.getChannel(), imgUrl) {
                    @Override
                    public void onUrlReady(String url) {
                        if (holder.getAdapterPosition() != position) {
                            return;
                        }
                        GlideImageLoader.loadCenterInsideImage(context,holder.iconView, url, R.drawable.book_default_bg, R.drawable.book_default_bg);
                    }

                    @Override
                    public void onError(String oldUrl, String error) {
                        if (holder.getAdapterPosition() != position) {
                            return;
                        }
                        GlideImageLoader.loadCenterCropImage(context, holder.iconView,"" , R.drawable.book_default_bg, R.drawable.book_default_bg);
                    }
                };
            }
            holder.titleView.setText(knowledgesList.get(position).getName());

            // The listener gets the position captured at bind time; a later rebind replaces this
            // click listener with one for the new position.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setKnowledges(List<Knowledges> knowledgesList) {
        this.knowledgesList = knowledgesList;
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows, so nothing is bound before setKnowledges.
        return knowledgesList == null ? 0 : knowledgesList.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        RelativeLayout rootLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_root);
            titleView = (TextView) itemView.findViewById(R.id.tv_video_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_video_icon);
        }
    }

    /**
     * Receives the adapter position of the tapped thumbnail.
     */
    public interface OnVideoClickListener {
        void onItemClick(int position);
    }
}
