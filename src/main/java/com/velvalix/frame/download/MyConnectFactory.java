/*
 * Creates okdownload connections backed by the platform's URL connection instead of OkHttp, with
 * 20-second connect and read timeouts; DownloadManger.config installs it.
 */
package com.velvalix.frame.download;

import com.liulishuo.okdownload.core.connection.DownloadConnection;
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection;

import java.io.IOException;

public class MyConnectFactory implements DownloadConnection.Factory {
    @Override
    public DownloadConnection create(String originUrl) throws IOException {
        DownloadUrlConnection.Configuration configuration = new DownloadUrlConnection.Configuration();
        configuration.connectTimeout(20 * 1000);
        configuration.readTimeout(20 * 1000);
        return new DownloadUrlConnection(originUrl, configuration);
    }
}
