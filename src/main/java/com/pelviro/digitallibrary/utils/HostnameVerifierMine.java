/*
 * Defers host name checks to the HTTPS default verifier.
 */
package com.pelviro.digitallibrary.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HttpUtil的HTTPS主机名校验：按系统默认规则校验证书中的主机名
 */
public class HostnameVerifierMine implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// The default is looked up on each call, so later changes to it apply.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
