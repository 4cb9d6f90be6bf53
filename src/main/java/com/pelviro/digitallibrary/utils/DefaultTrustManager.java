/*
 * Validates HTTPS certificate chains against the platform's default trusted certificates. The
 * constructor obtains the system X509 trust manager once, and every check and issuer query
 * delegates to it.
 */
package com.pelviro.digitallibrary.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HttpUtil的HTTPS信任管理：按系统默认的受信证书校验证书链
 */
public class DefaultTrustManager implements X509TrustManager {

	private final X509TrustManager platform;

	public DefaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory load the runtime's default trust store instead
		// of a custom one.
		factory.init((KeyStore) null);
		platform = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A chain that fails the platform check throws CertificateException, which aborts the
		// handshake.
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
