package com.esri.core.internal.io.handler;

import com.esri.core.io.OnSelfSignedCertificateListener;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SelfSignedCertTrustManager implements X509TrustManager {

	/**
	 * @exclude
	 * 
	 * Wrapper for the default X509TrustManager that can accept certificates
	 * the default trust manager rejects, such as self-signed ones.
	 * 
	 * Server certificates are checked as follows:
	 * First, check if they can be verified using the default trust manager.
	 * If that fails and a listener has been registered, look up an earlier decision
	 * for the certificate; if there is none, ask the listener and remember its answer.
	 */

	private X509TrustManager defaultTrustManager = null;
	final public static Map<X509Certificate, Boolean> trustedCertificates = new ConcurrentHashMap<X509Certificate, Boolean>();
	public static OnSelfSignedCertificateListener selfSignedListener;
	public static boolean skipFullValidation = false;

	public SelfSignedCertTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory trustManagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerfactory.init(keyStore);
		TrustManager[] trustmanagers = trustManagerfactory.getTrustManagers();
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		this.defaultTrustManager = (X509TrustManager) trustmanagers[0];
	}

	/**
	 * Client verification is left to the default trust manager.
	 * @throws CertificateException 
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(cert, authType);
	}

	/**
	 * Check the certificates presented by the server
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {

		// only do simple date validation
		if (skipFullValidation && cert != null) {
			for (X509Certificate c : cert) {
				if (c != null) {
					c.checkValidity();
				}
			}
			return;
		}

		try {
			// first use default trust manager to verify
			defaultTrustManager.checkServerTrusted(cert, authType);
		}
		catch (CertificateException e) {
			// default trust manager fails...
			// check for an earlier decision on the certificate
			if (selfSignedListener != null) {
				if (cert != null && cert.length > 0) {
					Boolean trusted = null;
					if (!trustedCertificates.isEmpty()) {
						trusted = trustedCertificates.get(cert[0]);
					}
					if (trusted == null) {
						// call the callback to decide...
						trusted = selfSignedListener.checkServerTrusted(cert, authType);
						trustedCertificates.put(cert[0], trusted);
					}
					if (trusted != null && trusted) {
						// no reason to throw the exception
						return;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
