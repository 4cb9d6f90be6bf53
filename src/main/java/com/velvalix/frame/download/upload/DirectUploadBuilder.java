package com.velvalix.frame.download.upload;

/**
 * 直传 builder returned by DUtil.initUpload(); nothing configures or runs it yet.
 */
public class DirectUploadBuilder {
}
