package com.velvalix.frame.diandu.callback;

/**
 * <p>
 * 接口回调（这样可以回调两个参数）
 */
public interface ImageCallBack {
    /**
     * @param imagePath 图片路径
     * @param pageNum   页码
     */
    void onImageChosen(String imagePath, int pageNum);
}
