package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds user credentials together with the URL they apply to, and caches the
 * token service URL found for each URL.
 */
public class TokenRequest {
    public String url;
    public final UserCredentials credentials;
    private static final String[] serverSuffixes = { "/MapServer", "/FeatureServer", "/ImageServer" };

    /**
     * Holds at most 10 entries. With the default insertion order, adding an 11th drops the first
     * one inserted, however recently it was read.
     */
    static class LruMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;
        private static final int maxEntries = 10;

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxEntries;
        }
    }

    // URL -> token service URL
    private final static Map<String, String> tokenServiceUrls = Collections
            .synchronizedMap(new LruMap<String, String>());
    /**
     * URL -> UserCredentials
     */
    public static final Map<String, UserCredentials> credentialsCache = new LruMap<String, UserCredentials>();

    /**
     * The stored URL is trimmed to the service root and may be upgraded to https before
     * credentials are checked against it.
     */
    private TokenRequest(String url, UserCredentials credentials) throws EsriSecurityException {
        this.credentials = credentials;
        StringBuilder builder = new StringBuilder(url);
        prepareUrl(builder, this.credentials);
        this.url = builder.toString();
        // when credentials are specified, verify credentials with URL
        RequestBuilder.verifyCredentials(this.url, this.credentials);
    }

    /**
     * Creates a {@code TokenRequest} when the URL and non-empty credentials are
     * given. Without credentials the URL is only checked and null is returned.
     *
     * @param url
     *            The URL of the REST endpoint.
     * @param credentials
     *            The user credentials
     * @return A new instance of {@code TokenRequest}, or null
     * @throws EsriSecurityException
     */
    public static TokenRequest create(String url, UserCredentials credentials)
            throws EsriSecurityException {
        TokenRequest request = null;

        // A null or blank URL returns null without any check.
        if (url != null && url.trim().length() > 0) {
            // if null or empty then skip
            if (credentials != null && !credentials.isEmpty()) {
                // when credentials are specified, verify credentials with URL
                request = new TokenRequest(url, credentials);
            }

            // Without usable credentials the URL is still verified, with null credentials, and
            // null is returned.
            if (request == null) {
                verifyCredentials(url);
            }
        }

        return request;
    }

    public static void verifyCredentials(String url) throws EsriSecurityException {
        RequestBuilder.verifyCredentials(url, null);
    }

    /**
     * Only the first suffix found is considered. If "/<digits>" follows it, everything after the
     * suffix is cut, so ".../MapServer/0/query" becomes ".../MapServer". Without a layer number
     * the URL is kept as is.
     */
    private static final void trimToServerRoot(StringBuilder builder) {
        String str = builder.toString();

        for (String suffix : serverSuffixes) {
            if (builder.indexOf(suffix) != -1) {
                // check if it's in the form server/Map*Server/<number>
                if (str.matches(".+" + suffix + "/\\d+.*")) {
                    int index = builder.lastIndexOf(suffix);

                    if (index > -1) {
                        builder.delete(index + suffix.length(), builder.length());
                    }
                }

                break;
            }
        }
    }

    private static final void applySslPolicy(StringBuilder builder, UserCredentials credentials) {
        // Credentials that require SSL turn "http:" into "https:". An https URL in turn marks the
        // credentials as requiring SSL.
        if (credentials.isSSLRequired() && builder.indexOf("http:") == 0) {
            builder.replace(0, 5, "https:");
        }

        if (builder.indexOf("https:") == 0) {
            credentials.setSSLRequired(true);
        }
    }

    /**
     * Null passes through. This can set the shared credentials' SSL flag to true.
     */
    public final String normalizeUrl(String url) {
        if (url == null) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);
        applySslPolicy(builder, credentials);
        return builder.toString();
    }

    /**
     * Passing false does not hold while the stored URL is https, because applySslPolicy sets the
     * flag back to true.
     */
    final void setSslRequired(boolean sslRequired) {
        credentials.setSSLRequired(sslRequired);
        StringBuilder builder = new StringBuilder(this.url);
        applySslPolicy(builder, credentials);
        this.url = builder.toString();
    }

    private static final void prepareUrl(StringBuilder builder, UserCredentials credentials) {
        trimToServerRoot(builder);
        applySslPolicy(builder, credentials);
        credentials.verifyAuthenticationType();
    }

    /**
     * A null value is ignored. Otherwise the value is cached under the stored URL and the
     * credentials switch to token authentication.
     */
    void cacheTokenServiceUrl(String tokenServiceUrl) {
        if (tokenServiceUrl != null) {
            credentials.setTokenServiceUrl(tokenServiceUrl);
            tokenServiceUrls.put(url, tokenServiceUrl);
            credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
        }
    }

    final String getTokenServiceUrl() {
        String tokenServiceUrl = credentials.getTokenServiceUrl();
        // A URL already set on the credentials wins over the cached one.
        String cachedTokenServiceUrl = tokenServiceUrls.get(url);
        if (cachedTokenServiceUrl != null && tokenServiceUrl == null) {
            credentials.setTokenServiceUrl(cachedTokenServiceUrl);
            credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
        }
        return credentials.getTokenServiceUrl();
    }
}
