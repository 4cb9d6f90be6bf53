/*
 * RecyclerView adapter showing one book per row: a cover image, a title, and a download-state
 * text. The state is worked out from any download record in BaseDianDuBookInfoDao. Each row's
 * position is stored as a tag on its image. A tap on the image reads that tag back, looks up the
 * book, and passes it with the row's state TextView to every ChildObserver registered through
 * registerObserver, newest first.
 */
package com.pelviro.digitallibrary.main.recyclerviewself;

import android.content.Context;
import android.database.Observable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.velvalix.frame.diandu.bean.BookList;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.pelviro.digitallibrary.utils.GloabFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 子条目的Adapter
public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder> {

    // 上下文
    private Context mContext = null;
    // 集合数据
    private List<BookList.TextbooksBean> mChildData = new ArrayList<>();
    /**
     * Holds the observers that receive image taps; only registerObserver adds to it.
     */
    private ChildObservable childObservable = new ChildObservable();
    private BaseDianDuBookInfoDao mbaseDianDuBookInfoDao = null;
    private GloabFunc gloabFunc = null;


    // 带参数的构造方法
    public ChildAdapter(Context context, List<BookList.TextbooksBean> data) {
        this.mContext = context;
        this.mChildData = data;
        if (mbaseDianDuBookInfoDao == null) {
            mbaseDianDuBookInfoDao = new BaseDianDuBookInfoDao(mContext);
        }
        if (gloabFunc == null) {
            gloabFunc = new GloabFunc(mContext);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 这里加载布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyviewchilditem, parent, false);
        // 这里直接返回了一个ViewHolder对象
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChildAdapter.ViewHolder holder, final int position) {
        // The click listener is attached once per ViewHolder, so the current position travels on
        // the view tag and is refreshed on every bind.
        holder.ivitemcontent.setTag(R.id.tag_pos, position);
        final BookList.TextbooksBean textbooksBean = mChildData.get(position);
        // Memory and disk caching are both off, so each bind loads the icon from its URL again.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        Glide.with(mContext).load(textbooksBean.icon_url).apply(options).into(holder.ivitemcontent);
        String bookname = textbooksBean.book_name;
        // An empty book name shows the fixed "unknown" label instead. A null name would throw.
        bookname = bookname.length() == 0 ? "未知" : bookname;
        holder.tvitemtitle.setText(bookname);
        Map mapbook = mbaseDianDuBookInfoDao.findDataByBookid(textbooksBean.book_id);
        // With no record the state reads "click to download". With a record, a rate below 100 (for
        // example 40) means in progress, and 100 or more means downloaded.
        String stateString = "点击下载";
        if (mapbook != null) {
            // The stored rate must parse as an integer, or Integer.valueOf throws.
            long downloadrate = Integer.valueOf(mapbook.get("downloadrate").toString());
            if (downloadrate < 100) {
                stateString = "文件下载中,点击查看状态";
            } else {
                stateString = "已下载";
            }
        }

        holder.tvitemdownloadstate.setText(stateString);
    }

    @Override
    public int getItemCount() {
        if (mChildData == null) {
            return 0;
        }
        return mChildData.size();
    }

    /**
     * Observers are held until removed; this class offers no way to remove one.
     */
    public void registerObserver(ChildObserver observer) {
        childObservable.registerObserver(observer);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivitemcontent = null;
        private TextView tvitemtitle = null;
        private View folderview = null;
        private TextView tvitemdownloadstate = null;

        // 参数view是子条目布局
        ViewHolder(View view) {
            super(view);
            folderview = view;
            ivitemcontent = (ImageView) folderview.findViewById(R.id.iv_itemcontent);
            tvitemtitle = (TextView) folderview.findViewById(R.id.tv_itemtitle);
            tvitemdownloadstate = (TextView) folderview.findViewById(R.id.tv_itemdownloadstate);
            // Tablets get larger title and state text; other devices keep the layout's sizes.
            if (gloabFunc.isTabletDevice(mContext)) {
                tvitemtitle.setTextSize(18);
                tvitemdownloadstate.setTextSize(17);
            }
            ivitemcontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position from the latest onBindViewHolder, so a recycled
                    // holder reports its current book.
                    int posid = Integer.valueOf(v.getTag(R.id.tag_pos).toString());
                    BookList.TextbooksBean textbooksBean = mChildData.get(posid);
                    // The book id is placed on the state view before observers receive that view.
                    tvitemdownloadstate.setTag(textbooksBean.book_id);
                    childObservable.notifyChildItem(textbooksBean, tvitemdownloadstate);
                }
            });
        }
    }

    /**
     * Every method is an empty default, so subclasses override only what they need.
     */
    public static abstract class ChildObserver {
        public void notifyChildItem(BookList.TextbooksBean textbooksBean, TextView tvitemdownloadstate) {
        }
    }

    static class ChildObservable extends Observable<ChildObserver> {
        public void notifyChildItem(BookList.TextbooksBean textbooksBean, TextView tvitemdownloadstate) {
            // Walks the list backwards, so observers registered later run first.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).notifyChildItem(textbooksBean, tvitemdownloadstate);
            }
        }
    }


}
