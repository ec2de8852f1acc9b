package com.esri.core.io;

import com.esri.core.internal.io.handler.SelfSignedCertTrustManager;

/**
 * Use this class to set behavior for self signed certificates that are not
 * trusted by the JVM.
 */
public final class SelfSignedCertificateHandle {

	/**
	 * Getter for the listener for the validation of the self signed
	 * certificates.
	 * 
	 * @return the {@link OnSelfSignedCertificateListener} for the notification
	 *         of the verification of self signed certificates.
	 */
	public static final OnSelfSignedCertificateListener getOnSelfSignedCertificateListener() {
		return SelfSignedCertTrustManager.selfSignedListener;
	}

	/**
	 * Setter for the listener to get notified when a self signed certificate
	 * needs to be trusted or not.
	 * 
	 * @param listener
	 *            the listener set to be notified.
	 */
	public static final void setOnSelfSignedCertificateListener(
			OnSelfSignedCertificateListener listener) {
		SelfSignedCertTrustManager.selfSignedListener = listener;
	}

	/**
	 * Check to see whether all certificates are trusted automatically or not.
	 * 
	 * @return true if all certificates are automatically trusted by the SDK.
	 */
	public static final boolean isTrustAllSigners() {
		return SelfSignedCertTrustManager.skipFullValidation;
	}

	/**
	 * Setter for the way certificates are trusted.
	 * 
	 * @param bTrust
	 *            true if all certificates are automatically trusted by the SDK.
	 */
	public static final void setTrustAllSigners(boolean bTrust) {
		SelfSignedCertTrustManager.skipFullValidation = bTrust;
	}

	/**
	 * Use to clear the list of trusted certificates.
	 */
	public static final void clearTrustedCertificates() {
		SelfSignedCertTrustManager.trustedCertificates.clear();
	}
}
