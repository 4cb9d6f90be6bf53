/*
 * okdownload connection factory whose create method returns null for every URL it receives.
 */
package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.core.connection.DownloadConnection;

public class PConnectFactory implements DownloadConnection.Factory {
    @Override
    public DownloadConnection create(String url) {
        return null;
    }
}
