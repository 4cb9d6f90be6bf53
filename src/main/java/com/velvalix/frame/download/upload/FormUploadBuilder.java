package com.velvalix.frame.download.upload;

/**
 * The form upload builder returned by DUtil.initFormUpload(); nothing configures or runs it yet.
 */
public class FormUploadBuilder {
}
