/*
 * Positions an image preview under the finger on a PDF page and tracks the drag until release.
 * Each touch event reloads the image size, scale and page rotation into imageInfo when the touch
 * is on a different page from the last load. It then converts the touch to page-view coordinates
 * and rebuilds currentRect around it. ACTION_DOWN claims a page through activePage and isActive,
 * and ACTION_MOVE invalidates the old and new preview areas. ACTION_UP or ACTION_CANCEL converts
 * the rectangle to PDF coordinates, passes it to onRectCommitted, returns to idle and invalidates
 * the final area.
 */
package com.velvalix.frame.diandu.annot.screen;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.PDFViewCtrl;
import com.foxit.uiextensions.ToolHandler;
import com.foxit.uiextensions.UIExtensionsManager;
import com.foxit.uiextensions.annots.screen.PDFImageInfo;
import com.foxit.uiextensions.utils.AppDmUtil;

/**
 * PDFImage工具处理类
 * 实现PDF图片插入功能的核心处理逻辑
 * 支持图片的显示、缩放、移动和定位操作
 */
public class PdfImageTool implements ToolHandler {
    // PDF视图控制器，负责PDF文档的显示和交互
    private PDFViewCtrl pdfViewCtrl;
    // 上下文，用于访问应用程序资源
    private Context context;
    // 上一次绘制的矩形区域，用于增量重绘
    private RectF lastRect = new RectF(0, 0, 0, 0);
    // 当前绘制的矩形区域，表示图片在PDF页面上的显示位置和大小
    private RectF currentRect = new RectF(0, 0, 0, 0);
    // 当前激活的PDF页面索引，-1表示未激活
    private int activePage = -1;
    // 工具是否处于激活状态，默认为false
    private boolean isActive = false;
    // 是否持续激活图片工具
    private boolean keepToolActive = false;
    // 图片信息对象，存储图片的路径、宽度、高度、缩放比例等信息
    private PDFImageInfo imageInfo = new PDFImageInfo();
    // UI扩展管理器，用于切换当前工具处理器
    private UIExtensionsManager uiManager;

    /**
     * 构造函数
     *
     * @param context     应用程序上下文
     * @param pdfViewCtrl PDF视图控制器，提供PDF文档的显示和交互功能
     */
    public PdfImageTool(Context context, PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
        this.context = context;
        // The manager is captured once here and used on release to clear the current tool.
        this.uiManager = (UIExtensionsManager) this.pdfViewCtrl.getUIExtensionsManager();
    }

    @Override
    public String getType() {
        return "PDFImage Tool";
    }

    /**
     * Only activePage is reset on activation; isActive, lastRect and imageInfo keep their earlier
     * values.
     */
    @Override
    public void onActivate() {
        // 重置激活页面为-1，表示没有激活的页面
        activePage = -1;
    }

    @Override
    public void onDeactivate() {

    }

    /**
     * A new Paint and ImageView are built, and the image file is decoded from its path, on every
     * draw of the active page. The ImageView is never attached to a window, so it is laid out by
     * hand to the rectangle size.
     */
    @Override
    public void onDraw(int pageIndex, Canvas canvas) {
        // 检查图片工具是否处于激活状态且当前页面是激活页面
        if (isActive && pageIndex == activePage) {
            // 创建画笔对象，用于绘制图片边框
            Paint rectPaint = new Paint();
            // 设置画笔透明度为100
            rectPaint.setAlpha(100);
            // 创建用于绘制图片的ImageView
            ImageView imageView = new ImageView(context);
            // 设置图片
            imageView.setImageDrawable(Drawable.createFromPath(imageInfo.getPath()));
            // 图片居中适配
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 绘制图片区域矩形
            canvas.drawRect(currentRect, rectPaint);
            // The ImageView is laid out to the size of the image rectangle before drawing.
            imageView.layout(0, 0, Math.round(currentRect.width()), Math.round(currentRect.height()));
            // 保存画布状态
            canvas.save();
            // The ImageView draws from its own origin, so the canvas is shifted to the rectangle's
            // top-left corner; save and restore keep that shift out of later drawing.
            canvas.translate(currentRect.left, currentRect.top);
            imageView.draw(canvas);
            // 恢复保存的画布状态
            canvas.restore();


        }
    }

    /**
     * 长按事件处理方法
     * 当用户在PDF页面上长按时触发
     *
     * @param pageIndex 页面索引，标识长按事件发生在哪一页
     * @param motionEvent 运动事件对象，包含长按的具体坐标和事件信息
     * @return 是否处理了长按事件，返回false，表示未处理该事件
     */
    @Override
    public boolean onLongPress(int pageIndex, MotionEvent motionEvent) {
        // 直接返回false，表示长按事件未被处理
        return false;
    }

    /**
     * 确认单击事件处理方法
     * 当用户在PDF页面上执行单击操作时触发
     *
     * @param pageIndex   页面索引，标识点击事件发生在哪一页
     * @param motionEvent 运动事件对象，包含触摸事件的详细信息
     * @return 是否处理了该事件，总是返回false
     */
    @Override
    public boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent) {
        // 直接返回false，表示不处理单击事件
        return false;
    }

    // 触摸事件处理方法，用于处理PDF页面上的用户触摸操作
    // pageIndex 表示当前触摸的PDF页面索引
    // motionEvent 包含触摸事件的详细信息，如坐标、动作类型等
    @Override
    public boolean onTouchEvent(int pageIndex, MotionEvent motionEvent) {
        // The rectangle is recomputed for every action, even on pages the tool has not claimed,
        // but it is only invalidated or committed for the active page.
        try {
            // 如果当前页面与图片信息中的页面不同，则重新加载图片信息
            if (imageInfo.getPageIndex() != pageIndex) {
                // 传入图片路径和页面索引加载图片
                loadImage(imageInfo.getPath(), pageIndex);
            }
            // 触摸点的显示视图坐标
            PointF displayPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            // 创建页面坐标点对象，用于存储转换后的页面坐标
            PointF pageViewPoint = new PointF();

            // 将触摸点坐标转换为页面坐标
            pdfViewCtrl.convertDisplayViewPtToPageViewPt(displayPoint, pageViewPoint, pageIndex);
            // 根据触摸点计算图片区域
            currentRect = buildImageRect(pageViewPoint, pageIndex);
            // 根据触摸事件的动作类型(按下、移动、抬起等)执行不同的处理逻辑
            switch (motionEvent.getAction()) {
                // A press is accepted when the tool is idle (inactive, no page claimed) or lands
                // on the page it already holds. For example, once activePage is 3, a press on page
                // 5 breaks out at once while a press on page 3 proceeds.
                case MotionEvent.ACTION_DOWN: {
                    // 工具已激活于其他页面时不处理
                    if (!(!isActive && activePage == -1) && activePage != pageIndex) {
                        break;
                    } else if ((!isActive && activePage == -1) || activePage == pageIndex) {
                        // 激活工具
                        isActive = true;
                        // 复制上一次的矩形
                        lastRect = new RectF(lastRect);
                        // Only the first accepted press claims a page; a repeat press on the same
                        // page leaves activePage unchanged.
                        if (activePage == -1) {
                            // 设置激活页面为当前页面
                            activePage = pageIndex;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!isActive || activePage != pageIndex) {
                        break;
                    }
                    // 创建新矩形，合并当前矩形，并扩大矩形边界
                    RectF rectF = new RectF(lastRect);
                    // The union grown by 10 units on each side covers both the previous and the
                    // new preview. Example: lastRect (100,100,200,200) and currentRect
                    // (150,120,250,220) give (90,90,260,230).
                    rectF.union(currentRect);
                    rectF.inset(-10, -10);
                    // 将矩形坐标从页面视图坐标转换为显示视图坐标
                    pdfViewCtrl.convertPageViewRectToDisplayViewRect(rectF, rectF, pageIndex);
                    // 强制视图刷新指定矩形区域
                    pdfViewCtrl.invalidate(AppDmUtil.rectFToRect(rectF));
                    // 更新lastRect为当前矩形，为下一次移动计算做准备
                    lastRect = new RectF(currentRect);
                    break;
                }
                // UP and CANCEL share one path, so a cancelled gesture is committed the same way
                // as a release.
                case MotionEvent.ACTION_UP:

                case MotionEvent.ACTION_CANCEL: {
                    // 如果工具处于激活状态且当前页面是激活页面
                    if (isActive && activePage == pageIndex) {
                        // With keepToolActive at its initial false, the manager's current tool is
                        // cleared on release, before the commit.
                        if (!keepToolActive)
                            // 设置当前工具处理器为null
                            uiManager.setCurrentToolHandler(null);
                        // 创建新矩形
                        RectF rectF = new RectF();
                        // 将矩形坐标从页面视图坐标转换为PDF页面坐标
                        pdfViewCtrl.convertPageViewRectToPdfRect(currentRect, rectF, pageIndex);
                        // 提交矩形区域
                        onRectCommitted(rectF, pageIndex);
                        isActive = false;
                        activePage = -1;
                        // Only the final area plus a 10-unit margin is invalidated; the preview
                        // disappears on that redraw because onDraw now sees isActive as false.
                        RectF invalidRect = new RectF(currentRect);
                        invalidRect.inset(-10, -10);
                        pdfViewCtrl.convertPageViewRectToDisplayViewRect(invalidRect, invalidRect, pageIndex);
                        pdfViewCtrl.invalidate(AppDmUtil.rectFToRect(invalidRect));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // True is returned on failure as well, so every event counts as handled.
            return true;
        }

        return true;
    }

    /**
     * 创建图片矩形的方法，该方法用于在PDF页面上创建图片的显示区域
     * 参数:
     * pageViewPoint: 图片插入点的坐标(页面视图坐标系)
     * pageIndex: PDF页面索引
     * 返回:
     * RectF对象，表示创建的图片矩形区域
     */
    private RectF buildImageRect(PointF pageViewPoint, int pageIndex) {
        // 创建图片插入点的新实例，避免引用传递问题
        PointF insertPoint = new PointF(pageViewPoint.x, pageViewPoint.y);

        // 根据图片实际宽度、高度和缩放比例计算图片在页面上的显示尺寸
        // imageViewWidth: 图片在页面上的显示宽度
        // imageViewHeight: 图片在页面上的显示高度
        float imageViewWidth = imageInfo.getWidth() * imageInfo.getScale();
        // The half-size is the pixel size times the scale, and the touch point is the centre.
        // Example: a 1000-pixel-wide image at scale 0.16 gives 160, so a touch at x=400 spans 240
        // to 560.
        float imageViewHeight = imageInfo.getHeight() * imageInfo.getScale();

        // 创建图片矩形区域
        // 矩形左上角坐标 = 插入点坐标 - 图片尺寸
        // 矩形右下角坐标 = 插入点坐标 + 图片尺寸
        RectF imageRect = new RectF(insertPoint.x - imageViewWidth,
                insertPoint.y - imageViewHeight, insertPoint.x + imageViewWidth,
                insertPoint.y + imageViewHeight);

        // 处理矩形超出页面左边界的情况，将其重新定位在页面内
        if (imageRect.left < 0) {
            // These shifts move the rectangle back inside the page view without resizing it; for
            // example, a left edge of -30 is offset by +30.
            imageRect.offset(-imageRect.left, 0);
        }

        // 处理矩形超出页面右边界的情况，将其重新定位在页面内
        if (imageRect.right > pdfViewCtrl.getPageViewWidth(pageIndex)) {
            // Checked after the left adjustment, so when both edges cannot fit, the right edge is
            // the one kept inside.
            imageRect.offset(pdfViewCtrl.getPageViewWidth(pageIndex)
                    - imageRect.right, 0);
        }

        // 处理矩形超出页面上边界的情况，将其重新定位在页面内
        if (imageRect.top < 0) {
            imageRect.offset(0, -imageRect.top);
        }

        // 处理矩形超出页面下边界的情况，将其重新定位在页面内
        if (imageRect.bottom > pdfViewCtrl.getPageViewHeight(pageIndex)) {
            imageRect.offset(0,
                    pdfViewCtrl.getPageViewHeight(pageIndex) - imageRect.bottom);
        }

        // 返回计算完成的图片矩形区域
        return imageRect;

    }

    /**
     * 计算图片插入时的缩放比例
     * @param curTypeWidth 图片当前宽度（像素）
     * @param curTypeHeight 图片当前高度（像素）
     * @param mPageIndex 当前PDF页面索引
     * @return 缩放比例（保留两位小数）
     */
    private float computeScale(int curTypeWidth, int curTypeHeight,
                               int mPageIndex) {
        // 获取PDF页面在视图中的实际宽度（像素）
        int pageWidth = pdfViewCtrl.getPageViewWidth(mPageIndex);
        // 获取PDF页面在视图中的实际高度（像素）
        int pageHeight = pdfViewCtrl.getPageViewHeight(mPageIndex);

        // 计算图片宽度与页面宽度的比例
        float ratioX = (float) curTypeWidth / (float) pageWidth;
        // 计算图片高度与页面高度的比例
        float ratioY = (float) curTypeHeight / (float) pageHeight;

        // 初始化缩放比例变量
        float penScale = 1;
        // 按较大的比例进行缩放
        if (ratioX > ratioY) {
            // 宽度比例较大时，按宽度比例的1/5进行缩放
            penScale = 1 / (ratioX * 5);
        } else {
            // 否则按高度比例的1/5进行缩放
            penScale = 1 / (ratioY * 5);
        }

        // 计算四舍五入后的缩放比例，保留两位小数
        penScale = Math.round((penScale * 100)) / (float) 100;

        // 返回计算得到的缩放比例
        return penScale;
    }

    private void onRectCommitted(RectF pdfRect, int pageIndex) {

    }


    /**
     * 获取保存的图片信息对象
     * @return PDFImageInfo对象
     */
    protected PDFImageInfo getImageInfo() {
        // Returns the stored object itself, so the module's opacity and rotation edits change the
        // values the tool holds.
        return imageInfo;
    }

    // 图片加载方法，接收图片路径和页面索引参数
    protected void loadImage(String imagePath, int page_index) {
        // With inJustDecodeBounds set, only the image size is read and no bitmap is kept.
        // computeScale divides 1 by five times the larger image-to-page ratio. Example: a 1000x500
        // image on an 800x1000 page view gives ratios 1.25 and 0.5, so the scale is
        // 1/(1.25*5)=0.16 after rounding to two decimals.
        try {
            // 创建Bitmap选项配置对象
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 不加载图片像素数据，仅获取图片尺寸信息
            options.inJustDecodeBounds = true;
            // 从文件路径解码图片获取尺寸信息
            BitmapFactory.decodeFile(imagePath, options);

            // 获取图片原始宽度
            int imageWidth = options.outWidth;
            // 获取图片原始高度
            int imageHeight = options.outHeight;

            // 存储图片的宽度和高度
            imageInfo.setWidth(imageWidth);
            imageInfo.setHeight(imageHeight);
            // 存储图片的路径
            imageInfo.setPath(imagePath);
            // 计算合适的图片缩放比例
            imageInfo.setScale(computeScale(imageWidth, imageHeight, page_index));
            // 存储当前页面索引
            imageInfo.setPageIndex(page_index);
            // 存储页面的旋转角度
            if (pdfViewCtrl == null || pdfViewCtrl.getDoc() == null) {
                // Without a document, the size, path, scale and page are already stored, but
                // rotation keeps its earlier value.
                return;
            }
            // The page's own rotation replaces any rotation set from the property bar each time
            // the image is reloaded for a new page.
            imageInfo.setRotation(pdfViewCtrl.getDoc().getPage(page_index).getRotation());
        } catch (PDFException e) {
            // Only PDFException is caught here; when called from onTouchEvent, other exceptions
            // reach that method's catch.
            e.printStackTrace();
        }
    }

}
