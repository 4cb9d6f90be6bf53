/*
 * Declares a Java front end to a native PDF engine. Apart from the empty constructor, every method
 * here is native and takes a long context as its first argument. Any call throws
 * UnsatisfiedLinkError unless the native library that provides these methods has been loaded. Data
 * comes back either as return values, as lists of OutlineItem or PDFText, or through objects that
 * the caller passes in.
 */
package com.pelviro;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PDFLib {

    /**
     * Instances hold no fields, so each call must pass its context explicitly as the first long
     * argument.
     */
    public PDFLib() {
    }

    /**
     * Returns a long. freeHandle takes a long and returns nothing.
     */
    public native long newHandle(long helContext);

    public native void freeHandle(long helContext);

    /**
     * 初始化字库
     */
    public native void setRCPath(long helContext, String cachePath, String fontPath, String libPath);

    /**
     * 打开pdf view
     */
    public native long openFile(long helContext, String path, String password);

    /**
     * 关闭pdf view
     */
    public native long closeFile(long helContext);

    /**
     * 获取显示倍率
     */
    public native float getZoom(long helContext);

    /**
     * 设置显示倍率
     */
    public native long setZoom(long helContext, float fzoom);

    /**
     * 获取位置
     */
    public native long getCurPage(long helContext);

    /**
     * 设置位置
     */
    public native long setCurPage(long helContext, int curPage);

    /**
     * 获取最大页数
     */
    public native long getMaxPage(long helContext);

    /**
     * 获取pdf页面宽度
     */
    public native long getOriPageWidth(long helContext, int pageNo);

    /**
     * 获取pdf页面高度
     */
    public native long getOriPageHeight(long helContext, int pageNo);

    /**
     * 获取pdf页面截图宽度
     */
    public native long getPageBitmapWidth(long helContext);

    /**
     * 获取pdf页面截图高度
     */
    public native long getPageBitmapHeight(long helContext);

    /**
     * 获取pdf页面目录
     */
    public native ArrayList<OutlineItem> getOutlineItemlist(long helContext);

    /**
     * 构建目录树结构
     */
    public native boolean SetupOutline(long helContext);

    /**
     * 显示整页
     */
    public native int displayPage(long helContext, Bitmap bitmap, int workMode);

    /**
     * 显示页面局部
     */
    public native int displayPatch(long helContext, long flag, Bitmap bitmap, int workMode, long patch_x,
                                   long path_y, long patch_w, long patch_h, long thumbHeight, long thumbWidth);

    /**
     * 旋转
     */
    public native boolean rotatePDF(long helContext, int arg);

    /**
     * 搜索字符串
     */
    public native boolean SearchStr(long helContext, String keyStr, long searchMode, long loop);

    /**
     * 搜索下一条
     */
    public native boolean SearchStrNext(long helContext);

    /**
     * 搜索上一条
     */
    public native boolean SearchStrPrev(long helContext);

    /**
     * Returns void, so any result can reach Java only through the public, mutable fields of the
     * SerChCRect passed in.
     */
    public native void GetSerRect(long helContext, SerChCRect rect);

    /**
     * Each PDFText in the returned list pairs a text string with its left, top, right and bottom
     * coordinates as doubles.
     */
    public native ArrayList<PDFText> GetCharArr(long helContext, long curPatchIndex);

}
