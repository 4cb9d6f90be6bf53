/*
 * Hook for resolving a download's real url and its total length.
 */
package com.velvalix.frame.pepbook.download;

public interface DownloadIntercept {

    String getRealDownloadUrl(String url);


    long calcuTotalLength(String url);

}
