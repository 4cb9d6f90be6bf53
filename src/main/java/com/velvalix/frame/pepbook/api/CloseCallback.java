/*
 * Holds a single no-argument notification that a book has closed.
 */
package com.velvalix.frame.pepbook.api;

/**
 * 书籍关闭回调
 */
public interface CloseCallback {
    void onClosed();
}
