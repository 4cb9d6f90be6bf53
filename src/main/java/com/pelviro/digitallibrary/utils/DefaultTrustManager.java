package com.pelviro.digitallibrary.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * HttpUtil的HTTPS信任管理：不校验证书链，接受任何服务器证书
 */
public class DefaultTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array, not null, for callers that iterate the issuers.
		return new X509Certificate[0];
	}
}
