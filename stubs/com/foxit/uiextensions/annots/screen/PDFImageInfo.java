// Stand-in for the Foxit PDF SDK (UI extensions): the image an image tool places on a page.
package com.foxit.uiextensions.annots.screen;

public class PDFImageInfo {
    private String path;
    private int pageIndex = -1;
    private int width;
    private int height;
    private float scale = 1;
    private int opacity = 100;
    private int rotation;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
