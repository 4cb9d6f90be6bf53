package com.pelviro.digitallibrary.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * HttpUtil的HTTPS主机名校验：接受任何主机名
 */
public class HostnameVerifierMine implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
