/*
 * Draws the scan overlay around CameraManager's framing rectangle on each onDraw. Four translucent
 * rectangles mask everything outside the frame, eight bars form the corners, and a two-pixel line
 * moves down five pixels per draw. Each draw schedules a redraw of the frame area 30 ms later, so
 * the line keeps moving while the view is shown.
 */
package com.galtevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galtevik.camera.CameraManager;

/**
 * 盖在预览上的取景框：框外半透明遮罩，四角标记和上下移动的扫描线
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 30L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xFF00FF00;
	private static final int CORNER_LENGTH = 40;
	private static final int CORNER_WIDTH = 8;
	private static final int LINE_STEP = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lineTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		CameraManager manager = CameraManager.get();
		// Before CameraManager.init nothing is drawn and no redraw is scheduled, so animation
		// waits for the next invalidate.
		if (manager == null) {
			return;
		}
		Rect frame = manager.getFramingRect();
		int width = getWidth();
		int height = getHeight();

		paint.setColor(MASK_COLOR);
		// A full-width top strip, two side strips limited to the frame's height and a full-width
		// bottom strip tile without overlap, so the mask has the same darkness everywhere.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(FRAME_COLOR);
		// Each corner is two bars CORNER_LENGTH long and CORNER_WIDTH thick that overlap at the
		// corner point.
		canvas.drawRect(frame.left, frame.top, frame.left + CORNER_LENGTH, frame.top + CORNER_WIDTH, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top + CORNER_LENGTH, paint);
		canvas.drawRect(frame.right - CORNER_LENGTH, frame.top, frame.right, frame.top + CORNER_WIDTH, paint);
		canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top + CORNER_LENGTH, paint);
		canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left + CORNER_LENGTH, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - CORNER_LENGTH, frame.left + CORNER_WIDTH, frame.bottom, paint);
		canvas.drawRect(frame.right - CORNER_LENGTH, frame.bottom - CORNER_WIDTH, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - CORNER_LENGTH, frame.right, frame.bottom, paint);

		// 扫描线从上到下循环移动
		if (lineTop < frame.top || lineTop >= frame.bottom - LINE_STEP) {
			lineTop = frame.top;
		} else {
			lineTop += LINE_STEP;
		}
		// The line is inset by CORNER_WIDTH on both sides and uses the corner colour still set on
		// paint.
		canvas.drawRect(frame.left + CORNER_WIDTH, lineTop, frame.right - CORNER_WIDTH, lineTop + 2, paint);

		// Only the frame area is invalidated, because the mask and the corners do not change
		// between draws.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	/**
	 * 重新绘制取景框
	 */
	public void drawViewfinder() {
		invalidate();
	}
}
