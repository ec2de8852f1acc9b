package com.esri.core.io;

/**
 * The exception that is thrown to indicate that the user does not have
 * authorization for carrying out the operation on the server. For instance, the
 * user may not have permission to access a secure service.
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {
	private static final long serialVersionUID = 1L;
	/**
	 * User credentials were invalid. Please supply a valid username and
	 * password in order to access the secure service.
	 */
	public static final int AUTHENTICATION_FAILED = -10001;
	/**
	 * User supplied a token that was invalid or the validity of the token has
	 * expired.
	 */
	public static final int TOKEN_INVALID = -10002;
	/**
	 * Unable to find a token service to generate a security token. A valid token
	 * service URL must be specified.
	 */
	public static final int TOKEN_SERVICE_NOT_FOUND = -10003;
	/**
	 * Untrusted server certificate.
	 */
	public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;

	int errorCode = -1;

	public EsriSecurityException(int code) {
		super(getMSG(code));
		this.errorCode = code;
	}

	public EsriSecurityException(Throwable throwable) {
		super(throwable);
	}

	public EsriSecurityException(int code, String arg0, Throwable arg1) {
		super(arg0, arg1);
		this.errorCode = code;
	}

	public EsriSecurityException(int code, String arg0) {
		super(arg0);
		this.errorCode = code;
	}

	@Override
	public int getCode() {
		return this.errorCode;
	}

	public static String getMSG(int code) {
		switch (code) {
		case UNTRUSTED_SERVER_CERTIFICATE:
			return "EsriSecurityException[code = " + code
					+ " msg = Untrusted server certificate.";
		case TOKEN_SERVICE_NOT_FOUND:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = Unable to find a token service to generate a security token. A valid token service URL must be specified.";
		case TOKEN_INVALID:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = User supplied a token that was invalid or the validity of the token has expired.";
		case AUTHENTICATION_FAILED:
			return "EsriSecurityException[code = "
					+ code
					+ " msg = User credentials were invalid. Please supply a valid username and password in order to access the secure service.";
		}
		return "EsriSecurityException[Undefined error";
	}

	@Override
	public String getDescription() {
		return getMessage();
	}
}
