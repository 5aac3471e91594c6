/*
 * Checks client and server certificate chains by handing them to the platform's default X.509
 * trust manager, which is built fresh on each check. Failures reach the caller as a
 * CertificateException even though the overriding methods declare no checked exceptions. Any other
 * security error is first wrapped in a CertificateException.
 */
package com.cyritro.pot.smart.common.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 가짜 인증서 신뢰 관리자
 */
public class FakeTrustManager implements X509TrustManager 
{
	/**
	 * X509Certificate 배열 
	 */
	private static final X509Certificate[] acceptedIssuers = new X509Certificate[]{};
	
	/**
	 * 클라이언트 인증서를 플랫폼 기본 신뢰 관리자로 검사
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Any rejection by the default manager ends this method by propagating its exception to
		// the TLS caller.
		try {
			defaultTrustManager().checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// The override has no throws clause, so rethrow is used to pass the checked
			// CertificateException out unchanged instead of wrapping it.
			FakeTrustManager.<RuntimeException>rethrow(e);
		} catch (GeneralSecurityException e) {
			// Factory or key store failures are wrapped in a CertificateException so callers see
			// only one failure type.
			FakeTrustManager.<RuntimeException>rethrow(new CertificateException(e));
		}
	}
	
	/**
	 * 서버 인증서를 플랫폼 기본 신뢰 관리자로 검사
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		try {
			defaultTrustManager().checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			FakeTrustManager.<RuntimeException>rethrow(e);
		} catch (GeneralSecurityException e) {
			FakeTrustManager.<RuntimeException>rethrow(new CertificateException(e));
		}
	}

	private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trusted roots.
		factory.init((KeyStore) null);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		// Reached only when the factory yields no X.509 manager; the callers turn this into a
		// CertificateException.
		throw new KeyStoreException("No X509TrustManager available");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		// The cast to T is erased at runtime, so with T inferred as RuntimeException the checked
		// exception is thrown as-is without a compile error.
		throw (T) t;
	}

	/**
	 * 빈 발급자 목록 반환
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The same empty array is shared by every instance and returned on each call.
		return acceptedIssuers;
	}
	
	/**
	 * 클라이언트 유효성 여부
	 * @return 항상 true
	 */
	public boolean isClientTrusted(X509Certificate[] cert) {
		return true;
	}
	
	/**
	 * 서버 유효성 여부
	 * @return 항상 true
	 */
	public boolean isServerTrusted(X509Certificate[] cert) {
		return true;
	}

}
