/*
 * Declares the per-page contract and holds no state or code of its own. Going by the method names,
 * a reader view asks a page for its number, zoom and coordinate conversions, and drives text
 * selection through character indexes and a left/right index pair. It feeds touch points into
 * startDraw, continueDraw and cancelDraw and reads the strokes back from saveDraw. It also pushes
 * search boxes, scale and high-quality redraws into the page.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;
import java.util.Vector;

/**
 * What YcanPDFReaderView asks of each page it shows. YcanPDFPageView implements it on top of
 * PageView.
 */
public interface YcanPDFView {
	int getPage();
	float GetZoom();
	String GetCommentByPoint(float x, float y, String fileKey);
	Vector<Float> PageToClient(float x, float y);
	int getcharposfromptarr(float nx, float ny);
	void SetSelectdirection(int selDirection);
	int getSelTextDir();
	void refreshLeftIndex(int left, float nx, float ny);
	void refreshRightIndex(int rightIndex, float nx, float ny);
	int getLeftIndex();
	int getRightIndex();
	int selectText(float startX, float startY);
	void SetBigGlassViewVisble(boolean bDraw);
	void initsearchview();
	int GetSelectPicPos(float x, float y);
	RectF getTextIndexRect(int textIndex);
	void startDraw(float x, float y);
	void continueDraw(float x, float y);
	void cancelDraw();
	void setdrawMode(int mode);
	void setSearchBoxes(List<Rect> searchBoxes);
	void setAddBookMark();
	void setCsreenMode(long mode);
	void update();
	void deselectText();
	void updateHq(boolean update);
	void removeHq();
	void releaseResources();
	void setChangeReporter(Runnable reporter);
	PointF[][] saveDraw();
	Hit passClickEvent(float docRelX, float docRelY);
	boolean copySelection();
	void deleteSelectedAnnotation();
	void deselectAnnotation();
	void setLinkHighlighting(boolean f);
	void setScale(float scale);
}
