package com.esri.core.io;

import java.security.cert.X509Certificate;

/**
 * Decides whether a server certificate that the JVM does not trust, such as a
 * self signed one, is trusted.
 */
public interface OnSelfSignedCertificateListener {

	/**
	 * Called once for each untrusted server certificate; the answer is kept.
	 * 
	 * @param chain
	 *            the certificate chain of the server.
	 * @param authType
	 *            the key exchange algorithm used.
	 * @return true to trust the certificate.
	 */
	Boolean checkServerTrusted(X509Certificate[] chain, String authType);
}
