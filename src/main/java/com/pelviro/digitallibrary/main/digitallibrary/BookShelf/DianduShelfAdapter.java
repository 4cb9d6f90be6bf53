/*
 * Binds a list of book maps to RecyclerView cells that show a cover and a title, and handles taps
 * in two modes. A cover is loaded from a local file when one exists; otherwise it is loaded from
 * its URL. Glide's memory and disk caches are off. In edit mode each cell shows a check mark, and
 * a tap adds or removes the book id in a shared selection list. Otherwise a tap sends the book id
 * to each registered DianduShelfObserver. The row position travels as a tag on the cover view,
 * because the click listener is created once per holder.
 */
package com.pelviro.digitallibrary.main.digitallibrary.BookShelf;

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
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.GloabFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DianduShelfAdapter extends RecyclerView.Adapter<DianduShelfAdapter.ViewHolder> {
    private Context mContext = null;
    private GloabFunc gloabFunc = null;
    private List<Map<String, Object>> mShelfDataList = new ArrayList<>();
    private boolean misEdit = false;//编辑模式状态
    /**
     * Book ids of the selected cells. Taps add and remove them, and binding reads them to redraw
     * the check marks.
     */
    private List<String> mcheckItem = null;//多选状态
    private String mstrcoverPathRoot = null;
    public DianduShelfAdapter(Context context, List<Map<String, Object>> ShelfDataList) {
        mContext = context;
        mShelfDataList = ShelfDataList;
        if (null == mcheckItem) {
            mcheckItem = new ArrayList<>();
        }
        if (gloabFunc == null) {
            gloabFunc = new GloabFunc(mContext);
        }
        if(mstrcoverPathRoot==null){
            // Covers are looked for under this folder, which is created up front when absent.
            mstrcoverPathRoot = new SysSettingDao(mContext).getFileDir() + "diandubooks/";
            File coverPathFile = new File(mstrcoverPathRoot);
            if (!coverPathFile.exists()) {
                coverPathFile.mkdirs();
            }
        }
    }

    //设置是否为编辑模式
    public void setEditMode(boolean mode) {
        misEdit = mode;
        // A full rebind makes every visible cell show or hide its check mark.
        notifyDataSetChanged();
    }
    /**
     * Returns the adapter's own list, not a copy, so callers see later taps.
     */
    public List<String> getCheckItem() {
        return mcheckItem;
    }
    /**
     * Nothing is rebound here, so visible check marks change only after the next notify.
     */
    public void setCheckItem(List<String> checkItem) {
        mcheckItem = checkItem;
    }
    public void setShelfDataList(List<Map<String, Object>> ShelfDataList) {
        mShelfDataList = ShelfDataList;
        notifyDataSetChanged();
    }

    //----------- 自定义Observable
    private DianduShelfObservable diandushelfObservable = new DianduShelfObservable();
    static class DianduShelfObservable extends Observable<DianduShelfObserver> {
        /** 调用每一个观察者里的方法*/
        public void ShelfnotifyItem(String strbookid) {
            // Observers are called from the most recently registered back to the first.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).ShelfnotifyItem(strbookid);
            }
        }
    }
    //----------- 自定义Observer
    public abstract static class DianduShelfObserver {
        /** 接口里面的方法，以供调用*/
        public void ShelfnotifyItem(String strbookid){}
    }
    public void registerObserver(DianduShelfObserver observer) {
        diandushelfObservable.registerObserver(observer);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyviewchilditem, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The holder's listener is built once and the holder is reused for other rows, so each
        // bind stores the current position here for the listener to read.
        holder.ivitemcontent.setTag(R.id.tag_pos, position);

        Map<String, Object> mcurrData = mShelfDataList.get(position);
        String strurl =  mcurrData.get("iconurl").toString();

        // With both caches off, each bind reloads the image from the file or the network.
        RequestOptions options = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

        // The local file name is the MD5 of the cover URL plus ".png" under the diandubooks
        // folder. If no such file exists, the URL is loaded directly.
        String strCurrIconPath = mstrcoverPathRoot+GloabFunc.md5(strurl)+ ".png";
        File fCurrIcon = new File(strCurrIconPath);
        if(fCurrIcon.exists()){
            Glide.with(mContext).load(strCurrIconPath).apply(options).into(holder.ivitemcontent);
        }
        else{
            Glide.with(mContext).load(strurl).apply(options).into(holder.ivitemcontent);
        }


        String strBookName = mcurrData.get("bookname").toString();
        // An empty name is shown as 未知 rather than a blank title.
        if(strBookName.length()==0)
            strBookName = "未知";
        holder.tvitemtitle.setText(strBookName);
        holder.tvitemdownloadstate.setVisibility(View.GONE);

        if (misEdit) {//是否为编辑状态
            holder.ivitemischeck.setVisibility(View.VISIBLE);//显示多选按钮
            // The tag on the check view, 1 or 0, mirrors whether the book is selected. The click
            // handler reads it to decide which way to toggle, so binding must reset it for every
            // reused cell.
            if (mcheckItem.contains(mcurrData.get("bookid").toString())) {
                holder.ivitemischeck.setTag(1);
                holder.ivitemischeck.setImageResource(checkedImage());
            } else {
                holder.ivitemischeck.setImageResource(R.drawable.bookdelcheckinit);
                holder.ivitemischeck.setTag(0);
            }
        } else {
            holder.ivitemischeck.setVisibility(View.GONE);
        }
    }

    /**
     * The tick of a checked book; the #f8f8ff theme has its own.
     */
    private int checkedImage() {
        // Reads the theme colour on each call and compares it case-insensitively, so "#F8F8FF"
        // also picks the alternate tick.
        return new SysSettingDao(mContext).getSysColor().equalsIgnoreCase("#f8f8ff") ? R.drawable.bookdelcheckdink : R.drawable.bookdelcheckd;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mShelfDataList == null ? 0 :mShelfDataList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivitemcontent = null;
        private TextView tvitemtitle = null;
        private TextView tvitemdownloadstate = null;
        private ImageView ivitemischeck = null;
        private View folderview = null;
        private List<BookList.TextbooksBean> childData =  new ArrayList<>();

        /**
         * @描述 初始化控件
         */
        ViewHolder(View itemView) {
            super(itemView);
            folderview = itemView;
            ivitemcontent = (ImageView) folderview.findViewById(R.id.iv_itemcontent);
            tvitemtitle = (TextView) folderview.findViewById(R.id.tv_itemtitle);
            tvitemdownloadstate = (TextView) folderview.findViewById(R.id.tv_itemdownloadstate);
            ivitemischeck = (ImageView) folderview.findViewById(R.id.iv_itemischeck);

            // Titles get a larger text size on tablets.
            if(gloabFunc.isTabletDevice(mContext)){
                tvitemtitle.setTextSize(18);
            }

            ivitemcontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (misEdit) {//编辑模式，点击多选
                        int pos = Integer.valueOf(v.getTag(R.id.tag_pos).toString());
                        Map<String, Object> mcurrData = mShelfDataList.get(pos);

                        Object mstrTag = ivitemischeck.getTag();
                        // A missing tag counts as unselected, so the first tap on a never-bound
                        // check view selects it.
                        if (mstrTag != null && Integer.valueOf(mstrTag.toString()) == 1) {   //选中项点击，取消选中
                            ivitemischeck.setTag(0);
                            ivitemischeck.setImageResource(R.drawable.bookdelcheckinit);
                            mcheckItem.remove(mcurrData.get("bookid").toString());
                        } else {
                            ivitemischeck.setTag(1);
                            ivitemischeck.setImageResource(checkedImage());
                            mcheckItem.add(mcurrData.get("bookid").toString());
                        }
                    } else {//返回点击的书的ID
                        int pos = Integer.valueOf(v.getTag(R.id.tag_pos).toString());
                        Map<String, Object> mcurrData = mShelfDataList.get(pos);
                        // Outside edit mode the tap is only reported, and the observers decide
                        // what follows.
                        diandushelfObservable.ShelfnotifyItem(mcurrData.get("bookid").toString());
                    }
                }
            });
        }
    }//class ViewHolder
}
