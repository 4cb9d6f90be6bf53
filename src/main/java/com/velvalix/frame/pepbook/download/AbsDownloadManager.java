/*
 * Abstract base for IDownloadManager implementations; it adds no members of its own.
 */
package com.velvalix.frame.pepbook.download;

public abstract class AbsDownloadManager implements IDownloadManager{



}
