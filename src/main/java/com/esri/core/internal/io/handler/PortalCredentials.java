/*
 * Holds user credentials that stand in for a portal's own credentials when a service is accessed.
 * The constructor copies the portal's account, token, expiry, referer and token service URL onto
 * itself, and can renew the token against the service URL at once. getValidToken replaces an
 * expired token by first refreshing a token request built from the portal URL and the portal's
 * credentials, then renewing the service token. equals and hashCode both work from the service
 * URL, root URL, wrapped portal credentials and portal URL.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;

class PortalCredentials extends UserCredentials {

	private static final long serialVersionUID = 1L;

	private UserCredentials credentials;
	private String serviceUrl;
	/**
	 * Represents the portal that is the authority.
	 */
	Portal portal;
	private String rootUrl;

	/**
	 * Creates a new instance of the PortalCredentials class.
	 */
	public PortalCredentials(String serviceUrl, Portal portal, String rootUrl) throws EsriSecurityException {
		this(serviceUrl, portal, rootUrl, true);
	}

	/**
	 * Creates a new instance of the PortalCredentials class.
	 */
	public PortalCredentials(String serviceUrl, Portal portal, String rootUrl, boolean refreshTokens) throws EsriSecurityException {
		super();

		this.portal = portal;
		this.serviceUrl = serviceUrl;
		this.credentials = portal.getCredentials();
		this.rootUrl = rootUrl;

		// The account is copied only when the user name is non-blank after trimming and the
		// password is non-empty; with a user name of "  " no account is set, yet the token fields
		// below are still copied.
		if (credentials != null && credentials.getUserName() != null && credentials.getUserName().trim().length() > 0
				&& credentials.getPassword() != null && credentials.getPassword().length() > 0) {
			setUserAccount(credentials.getUserName(), credentials.getPassword());
		}

		if (credentials != null) {
			setUserToken(credentials.getToken(), credentials.getTokenExpiry(), credentials.getReferer());
			setTokenServiceUrl(credentials.getTokenServiceUrl());
		}

		// The three-argument constructor passes true, so it makes a token request during
		// construction and can throw EsriSecurityException; CredentialsManager passes false for
		// arcgis.com portals, so no request is made then.
		if (refreshTokens) {
			renewToken();
		}
	}

	/**
	 * Copy constructor.
	 */
	public PortalCredentials(PortalCredentials other) {
		super(other);

		if (other != null) {
			serviceUrl = other.serviceUrl;
			rootUrl = other.rootUrl;
			credentials = other.credentials;
			portal = other.portal;
		}
	}

	UserCredentials getCredentials() {
		return credentials;
	}

	String getRootUrl() {
		return rootUrl;
	}

	@Override
	public UserCredentials getCopy() {
		return new PortalCredentials(this);
	}

	private void refreshPortal() throws EsriSecurityException {
		final TokenRequest portalTokenRequest = TokenRequest.create(portal.getUrl(), credentials);
		RequestBuilder.refreshToken(portalTokenRequest);
	}

	private String renewToken() throws EsriSecurityException {
		// The request is built from the service URL and a getCopy result; after the refresh, the
		// token, expiry, referer and token service URL are read back from the request's
		// credentials field and set on this instance.
		final TokenRequest rootTokenRequest = TokenRequest.create(serviceUrl, getCopy());
		RequestBuilder.refreshToken(rootTokenRequest);

		UserCredentials uc = rootTokenRequest.credentials;
		String token = uc.getToken();

		setUserToken(token, uc.getTokenExpiry(), uc.getReferer());
		setTokenServiceUrl(uc.getTokenServiceUrl());

		return token;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		result = prime * result + (serviceUrl == null ? 0 : serviceUrl.hashCode());
		result = prime * result + (rootUrl == null ? 0 : rootUrl.hashCode());
		result = prime * result + (credentials == null ? 0 : credentials.hashCode());
		result = prime * result + (portal.getUrl() == null ? 0 : portal.getUrl().hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		PortalCredentials other = (PortalCredentials) obj;

		if (serviceUrl == null) {
			if (other.serviceUrl != null) {
				return false;
			}
		}
		else if (!serviceUrl.equals(other.serviceUrl)) {
			return false;
		}
		if (rootUrl == null) {
			if (other.rootUrl != null) {
				return false;
			}
		}
		else if (!rootUrl.equals(other.rootUrl)) {
			return false;
		}
		if (credentials == null) {
			if (other.credentials != null) {
				return false;
			}
		}
		else if (!credentials.equals(other.credentials)) {
			return false;
		}
		if (portal.getUrl() == null) {
			if (other.portal.getUrl() != null) {
				return false;
			}
		}
		else if (!portal.getUrl().equals(other.portal.getUrl())) {
			return false;
		}

		return true;
	}
	
	/**
	 * Synchronized so only one thread per instance checks and renews at a time. The check uses >=,
	 * so with an expiry of 1000 and a current time of 1000 the token counts as expired. The portal
	 * request is refreshed before the service token is renewed, and the renewed token is returned.
	 */
	synchronized String getValidToken() throws EsriSecurityException {
		String token = getToken();
		if (System.currentTimeMillis() >= getTokenExpiry()) {
			refreshPortal();
			token = renewToken();
		}
		return token;
	}
}
