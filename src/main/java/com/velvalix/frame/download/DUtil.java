/*
 * Static entry points that hand out new builders: one for downloads tied to a Context, and
 * context-free ones for form and direct uploads.
 */
package com.velvalix.frame.download;

import android.content.Context;

import com.velvalix.frame.download.upload.DirectUploadBuilder;
import com.velvalix.frame.download.upload.FormUploadBuilder;

public class DUtil {

    public static DBuilder init(Context context) {
        return new DBuilder(context);
    }

    /**
     * 表单上传
     */
    public static FormUploadBuilder initFormUpload() {
        return new FormUploadBuilder();
    }

    /**
     * 直传
     */
    public static DirectUploadBuilder initUpload() {
        return new DirectUploadBuilder();
    }
}
