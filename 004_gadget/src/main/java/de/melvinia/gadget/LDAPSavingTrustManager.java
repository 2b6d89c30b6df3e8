package de.melvinia.gadget;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that keeps the certificate chain the LDAP server sends and then hands the check on
 * to the given trust manager.
 */
public class LDAPSavingTrustManager implements X509TrustManager {

	private final X509TrustManager tm;
	/**
	 * Null until a server chain reaches checkServerTrusted.
	 */
	public X509Certificate[] chain;

	public LDAPSavingTrustManager(X509TrustManager tm) {
		this.tm = tm;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The chain is stored before the delegate checks it, so it stays readable even when that
		// check throws.
		this.chain = chain;
		tm.checkServerTrusted(chain, authType);
	}
}
