/*
 * okdownload output-stream factory whose two create overloads, one for a File and one for a
 * content Uri, return null whatever the buffer size.
 */
package com.velvalix.frame.download.download;

import android.content.Context;
import android.net.Uri;

import com.liulishuo.okdownload.core.file.DownloadOutputStream;

import java.io.File;

/**
 *输出流工厂
 */
public class POutStreamFactory implements DownloadOutputStream.Factory {
    @Override
    public DownloadOutputStream create(Context context, File file, int flushBufferSize) {
        return null;
    }

    @Override
    public DownloadOutputStream create(Context context, Uri uri, int flushBufferSize) {
        return null;
    }

    /**
     * Reports that produced streams cannot seek.
     */
    @Override
    public boolean supportSeek() {
        return false;
    }
}
