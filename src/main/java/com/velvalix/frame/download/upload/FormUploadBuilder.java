package com.velvalix.frame.download.upload;

/**
 * 表单上传 builder returned by DUtil.initFormUpload(); nothing configures or runs it yet.
 */
public class FormUploadBuilder {
}
