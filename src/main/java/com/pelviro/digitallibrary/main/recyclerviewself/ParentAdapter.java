/*
 * Shows a list of collapsible term rows, each titled from its map's "grade" value and term, that
 * can open a grid of textbooks below it. A tap on a row's arrow records that row as the expanded
 * position, flips its "isexpand" flag and rebinds every row. Binding shows the grid only for the
 * recorded row when its flag is true and clears the flag on all other rows, so at most one row is
 * open at a time. Clicks or updates from a row's ChildAdapter are passed through a shared
 * ParentObservable to every registered ParentObserver.
 */
package com.pelviro.digitallibrary.main.recyclerviewself;

import android.content.Context;
import android.database.Observable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalix.frame.diandu.bean.BookList;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.utils.GloabFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParentAdapter extends RecyclerView.Adapter<ParentAdapter.ViewHolder> {
	public static final int ITEM_TYPE = 100;
	private GloabFunc gloabFunc = null;
	private Context mContext = null;
	/**
	 * Each map must hold "grade", "isexpand" and "item" (a BookList.TermBean). Binding calls
	 * toString on the first two and casts the third, so a missing key throws. The adapter writes
	 * "isexpand" back into these same maps.
	 */
	private List<Map<String,Object>> mItemDataAll = null;			//---适配器中所有数据集合
	private int mitemChildH = 0;							//---item中的子RecyclerView的高度
	/**
	 * Stays -1 until the first tap, so before then every row binds collapsed.
	 */
	private int mexpandPos = -1;									//---展开的item的位置
	private ParentObservable parentObservable = new ParentObservable();

	public ParentAdapter(Context context,List<Map<String,Object>> itemData,int itemChildH) {
		mContext = context;
		mItemDataAll = itemData;
		mitemChildH = itemChildH;
		if (gloabFunc == null) {
			gloabFunc = new GloabFunc(mContext);
		}
	}

	@Override
	public ParentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyviewparentitem, parent, false);
		return new ViewHolder(item);
	}

	@Override
	public void onBindViewHolder(final ParentAdapter.ViewHolder holderParent, final int position) {
		// The position is stored on the arrow because its click listener is created once per
		// holder and must read whichever row the holder shows at the time of the click.
		holderParent.ivparentrecyviewexpand.setTag(R.id.tag_pos,position);
		Map<String, Object> item = mItemDataAll.get(position);
		String gradeId = item.get("grade").toString();

		boolean isExpand = Boolean.valueOf(item.get("isexpand").toString());
		String textTerm = " ("+((BookList.TermBean)item.get("item")).term+")";
		holderParent.tvparentrecyviewtitle.setText(gradeId + textTerm);
		holderParent.childData = ((BookList.TermBean)item.get("item")).textbooks;

		// A fresh holder has no child adapter yet, so this branch sets the grid's fixed height and
		// GridLayoutManager along with the first ChildAdapter. A holder that already has one got
		// both in an earlier bind, so the other branch only swaps in a new adapter.
		if (holderParent.mChildAdapter == null) {
			if (mexpandPos == position) {
				if (isExpand){
					holderParent.mChildAdapter = new ChildAdapter(mContext, holderParent.childData);
					holderParent.mChildAdapter.registerObserver(new ChildAdapter.ChildObserver() {
						@Override
						public void notifyChildItem(BookList.TextbooksBean mBookInfo, TextView bookstatu) {
							parentObservable.notifyItem(mBookInfo,bookstatu);
						}
					});
					holderParent.recyviewchild.getLayoutParams().height = mitemChildH;
					GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,gloabFunc.getSpanCount());
					holderParent.recyviewchild.setLayoutManager(gridLayoutManager);
					holderParent.recyviewchild.setAdapter(holderParent.mChildAdapter);
					holderParent.ivparentrecyviewexpand.setRotation(90);
					holderParent.recyviewchild.setVisibility(View.VISIBLE);
					item.put("isexpand",true);
				} else {
					holderParent.ivparentrecyviewexpand.setRotation(0);
					holderParent.recyviewchild.setVisibility(View.GONE);
					item.put("isexpand",false);
				}
			} else {
				// Rows other than the expanded position are forced to false, so a true flag left
				// over from an earlier tap cannot reopen them.
				holderParent.ivparentrecyviewexpand.setRotation(0);
				holderParent.recyviewchild.setVisibility(View.GONE);
				item.put("isexpand",false);
			}
		} else {
			if (mexpandPos == position) {
				if (isExpand){
					holderParent.mChildAdapter = new ChildAdapter(mContext, holderParent.childData);
					holderParent.mChildAdapter.registerObserver(new ChildAdapter.ChildObserver() {
						@Override
						public void notifyChildItem(BookList.TextbooksBean mBookInfo, TextView bookstatu) {
							parentObservable.notifyItem(mBookInfo,bookstatu);
						}
					});
					holderParent.recyviewchild.setAdapter(holderParent.mChildAdapter);
					holderParent.ivparentrecyviewexpand.setRotation(90);
					holderParent.recyviewchild.setVisibility(View.VISIBLE);
					item.put("isexpand",true);
				} else if (!isExpand) {
					holderParent.ivparentrecyviewexpand.setRotation(0);
					holderParent.recyviewchild.setVisibility(View.GONE);
					item.put("isexpand",false);
				}
			} else {
				holderParent.ivparentrecyviewexpand.setRotation(0);
				holderParent.recyviewchild.setVisibility(View.GONE);
				item.put("isexpand",false);
			}
		}
	}

	@Override
	public int getItemCount() {
		return mItemDataAll == null ? 0 : mItemDataAll.size();
	}

	public void registerObserver(ParentObserver observer){
		parentObservable.registerObserver(observer);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder {
		
		private TextView tvparentrecyviewtitle = null;
		private ImageView ivparentrecyviewexpand = null;
		private RecyclerView recyviewchild = null;
		
		private ChildAdapter mChildAdapter = null;
		private List<BookList.TextbooksBean> childData = new ArrayList<>();

		ViewHolder(View item) {
			super(item);
			tvparentrecyviewtitle = (TextView) item.findViewById(R.id.tv_parentrecyviewtitle);
			if (gloabFunc.isTabletDevice(mContext)) {
				tvparentrecyviewtitle.setTextSize(19);
			}
			ivparentrecyviewexpand = (ImageView) item.findViewById(R.id.iv_parentrecyviewexpand);
			recyviewchild = (RecyclerView) item.findViewById(R.id.recyview_child);

			ivparentrecyviewexpand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: with row 1 open, tapping row 3 sets mexpandPos to 3 and row 3's
					// flag to true. The full rebind then collapses row 1, which is no longer the
					// expanded position. Tapping row 3 again sets its flag false and it closes.
					mexpandPos = Integer.valueOf(v.getTag(R.id.tag_pos).toString());
					Map<String, Object> item = mItemDataAll.get(mexpandPos);
					boolean expand = !Boolean.valueOf(item.get("isexpand").toString());
					item.put("isexpand",expand);
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public int getItemViewType(int position) {
		return ITEM_TYPE;
	}

	/**
	 * Subclasses override notifyItem to receive the textbook and status view that a ChildAdapter
	 * reports; the default does nothing.
	 */
	public static abstract class ParentObserver{
		public void notifyItem(BookList.TextbooksBean mBookInfo, TextView tvStatu){
		}
	}

	static class ParentObservable extends Observable<ParentObserver>{
		public void notifyItem(BookList.TextbooksBean mBookInfo, TextView tvStatu){
			// Walks the observers from last to first, calling each one once.
			for (int i = mObservers.size()-1; i >= 0; i--) {
				mObservers.get(i).notifyItem(mBookInfo,tvStatu);
			}
		}
	}
}
