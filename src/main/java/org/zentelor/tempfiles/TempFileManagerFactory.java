/*
 * Builds a new DefaultTempFileManager on each create or get call and exposes it through the raw
 * Supplier interface.
 */
package org.zentelor.tempfiles;

import org.zentelor.util.Supplier;

/**
 * 临时文件管理器的工厂。
 */
public class TempFileManagerFactory implements Supplier {
    public TempFileManager create() {
        // 使用到的是 默认临时文件管理器 。
        return new DefaultTempFileManager();
    }

    @Override
    public Object get() {
        return create();
    }
}
