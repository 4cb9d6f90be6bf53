package com.velvalix.frame.download.upload;

/**
 * The direct upload builder returned by DUtil.initUpload(); nothing configures or runs it yet.
 */
public class DirectUploadBuilder {
}
