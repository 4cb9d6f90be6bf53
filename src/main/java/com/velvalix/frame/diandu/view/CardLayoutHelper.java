/*
 * Sizes and spaces cards in a horizontal RecyclerView so that the first and last card can sit
 * centred. setItemWidth makes each card the parent width minus twice (padding + spacing) in dp.
 * bindItemSpacing gives the edge items an extra margin of that same amount and pads every card.
 */
package com.velvalix.frame.diandu.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velvalix.frame.log.LogManager;

import jameson.io.library.util.ScreenUtil;

public class CardLayoutHelper {

  private int padding = 15;

  private int spacing = 15;

  /**
   * Writes the params back only when a margin actually changes, which avoids a layout request on
   * every bind.
   */
  private void applyMargins(View item, int left, int top, int right, int bottom) {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) item.getLayoutParams();
    if (layoutParams.leftMargin != left || layoutParams.topMargin != top || layoutParams.rightMargin != right || layoutParams.bottomMargin != bottom) {
      layoutParams.setMargins(left, top, right, bottom);
      item.setLayoutParams(layoutParams);
    }
  }

  public void bindItemSpacing(View item, int position, int itemCount) {

    int padding = ScreenUtil.dip2px(item.getContext(), this.padding);

    // These default margins of 10 are raw pixels, while the edge margins below are dp-converted
    // values.
    int left = 10;
    int top = 0;
    int right = 10;
    int bottom = 0;

    item.setPadding(padding, top, padding, bottom);

    // With a single item both branches apply, so its left and right margins are equal.
    if (position == 0) {
      int spacing = ScreenUtil.dip2px(item.getContext(), this.spacing);
      left = padding + spacing;
    }

    if (position == itemCount - 1) {
      int spacing = ScreenUtil.dip2px(item.getContext(), this.spacing);
      right = padding + spacing;
    }

    padding = ScreenUtil.dip2px(item.getContext(), this.padding);

    LogManager.info("CardAdapterHelper","onBindViewHolder: position=="+position);
    applyMargins(item, left, top, right, bottom);
  }

  public void setItemWidth(ViewGroup parent, View view) {
    int padding = this.padding;

    // getWidth is 0 until the parent has been laid out, so calling this earlier yields a negative
    // width.
    int screenWidth = (parent).getWidth();

    int width = screenWidth;
    int reservedSpacing = this.spacing;
    // Example at density 3 with a 1080 px parent: 60 dp is 180 px, so each card becomes 900 px
    // wide.
    width = width - ScreenUtil.dip2px(view.getContext(), (padding + reservedSpacing) * 2);

    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // The cast requires the view to be a RecyclerView child whose layout params are already set.
    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
    params.width = width;
    view.setLayoutParams(params);
  }
}
