package com.esri.core.internal.io.handler;

import com.esri.core.internal.value.ServerInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Base of the request handlers: the shared HTTP client, building GET and form
 * POST requests, checking responses, and the tokens (or, for credentials of
 * type HTTP, the basic authentication) of the credentials in a
 * {@link TokenRequest}.
 */
public class RequestBuilder implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Longest URL, query included, sent by GET; longer requests are posted. */
	static final int MAX_GET_LENGTH = 2000;

	/** Token lifetime asked of a token service, in minutes. */
	static final int TOKEN_EXPIRATION = 60;

	private static final Pattern ERROR_REPLY = Pattern.compile("^\\s*\\{\\s*\"error\"\\s*:.*", Pattern.DOTALL);

	/**
	 * One client for all requests. It trusts servers through
	 * {@link SelfSignedCertTrustManager} and leaves redirects to the handlers.
	 */
	protected static final HttpClient httpClient = createClient();

	private static HttpClient createClient() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new SelfSignedCertTrustManager(null) }, null);
			return HttpClients.custom().useSystemProperties().disableRedirectHandling()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(context)).build();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the URL, turned to https when the credentials require SSL.
	 */
	public static String resolveUrl(String url, TokenRequest tokenRequest) {
		return tokenRequest == null ? url : tokenRequest.normalizeUrl(url);
	}

	/**
	 * @return the token of the credentials, generated first when there is none
	 *         or it has expired and the credentials hold a user account and
	 *         know their token service (a web map layer's portal credentials
	 *         renew it through their portal); null without credentials.
	 */
	public static String getToken(TokenRequest tokenRequest) throws EsriSecurityException {
		if (tokenRequest == null) {
			return null;
		}
		UserCredentials credentials = tokenRequest.credentials;
		long expiry = credentials.getTokenExpiry();
		if (credentials instanceof PortalCredentials && canRefreshToken(tokenRequest)) {
			((PortalCredentials) credentials).getValidToken();
		} else if ((credentials.getToken() == null || (expiry > 0 && expiry <= System.currentTimeMillis()))
				&& canRefreshToken(tokenRequest) && tokenRequest.getTokenServiceUrl() != null) {
			refreshToken(tokenRequest);
		}
		return credentials.getToken();
	}

	public static String getReferer(TokenRequest tokenRequest) {
		return tokenRequest == null ? null : tokenRequest.credentials.getReferer();
	}

	/**
	 * Puts the parameters into the list as name/value pairs.
	 * 
	 * @return true when the request is short enough to be sent by GET.
	 */
	public static boolean prepareParams(String url, Map<String, String> params, ArrayList list) {
		int length = url.length();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				list.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				length += param.getKey().length() + (param.getValue() == null ? 0 : param.getValue().length()) + 2;
			}
		}
		return length <= MAX_GET_LENGTH;
	}

	public static HttpGet createGet(String url, ArrayList list, String referer) {
		String query = URLEncodedUtils.format((List<NameValuePair>) list, StandardCharsets.UTF_8);
		HttpGet get = new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
		if (referer != null) {
			get.addHeader("Referer", referer);
		}
		return get;
	}

	public static HttpPost createPost(String url, ArrayList list, String referer) {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity((List<NameValuePair>) list, StandardCharsets.UTF_8));
		if (referer != null) {
			post.addHeader("Referer", referer);
		}
		return post;
	}

	/**
	 * @return the context to send a request in: credentials of type HTTP that
	 *         hold a user account go with it as basic authentication.
	 */
	public static HttpClientContext createContext(HttpUriRequest request, TokenRequest tokenRequest) {
		HttpClientContext context = HttpClientContext.create();
		UserCredentials credentials = tokenRequest == null ? null : tokenRequest.credentials;
		if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.HTTP
				&& credentials.getUserName() != null) {
			HttpHost host = URIUtils.extractHost(request.getURI());
			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
			context.setCredentialsProvider(provider);
			// sent with the first request, not only after the server asks for it
			context.setAuthCache(new BasicAuthCache());
			context.getAuthCache().put(host, new BasicScheme());
		}
		return context;
	}

	/**
	 * Refuses a response the handlers cannot read: 401 as "Unauthorized", a
	 * redirect as an {@link EsriServiceException} whose message is the new
	 * location, and other HTTP errors with their status.
	 */
	public static void checkResponse(HttpResponse response) throws HttpResponseException {
		int status = response.getStatusLine().getStatusCode();
		if (status == 401) {
			throw new HttpResponseException(status, "Unauthorized");
		}
		if (status == 301 || status == 302) {
			Header location = response.getFirstHeader("Location");
			throw new EsriServiceException(status, location == null ? null : location.getValue());
		}
		if (status >= 400) {
			throw new EsriServiceException(status, response.getStatusLine().getReasonPhrase());
		}
	}

	/**
	 * Reads an error reply. A token the service refuses is generated again once
	 * when the credentials allow it, and a service that requires SSL is asked
	 * again by https; then the request is to be retried. Other refusals of the
	 * credentials are put in holder[0]; other errors are thrown. A reply that
	 * is no error leaves the parser where it is.
	 * 
	 * @return true when the request is to be sent again.
	 */
	public static boolean shouldRetry(String body, JsonParser parser, String url, EsriSecurityException[] holder,
			int attempt, TokenRequest tokenRequest) throws Exception {
		if (body == null || !ERROR_REPLY.matcher(body).matches() || parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return false;
		}
		parser.nextToken();
		parser.nextToken();
		EsriServiceException error = EsriServiceException.fromJson(parser);
		int code = error.getCode();
		if (code == 498 || code == 499) {
			if (attempt == 1 && canRefreshToken(tokenRequest)) {
				refreshToken(tokenRequest);
				return true;
			}
			holder[0] = new EsriSecurityException(code == 498 ? EsriSecurityException.TOKEN_INVALID
					: EsriSecurityException.AUTHENTICATION_FAILED, error.getMessage());
			return false;
		}
		if (code == 403 && attempt == 1 && tokenRequest != null && url.startsWith("http:")
				&& error.getMessage().contains("SSL")) {
			tokenRequest.setSslRequired(true);
			return true;
		}
		if (code == 401 || code == 403) {
			holder[0] = new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, error.getMessage());
			return false;
		}
		throw error;
	}

	/**
	 * @return true when the credentials hold a user account to generate tokens
	 *         from.
	 */
	public static boolean canRefreshToken(TokenRequest tokenRequest) {
		if (tokenRequest == null) {
			return false;
		}
		UserCredentials credentials = tokenRequest.credentials;
		return credentials.getAuthenticationType() != UserCredentials.AuthenticationType.HTTP
				&& credentials.getUserName() != null && credentials.getPassword() != null;
	}

	/**
	 * Generates a new token for the credentials from their token service and
	 * keeps it in the credentials; the service is remembered for the URL.
	 * 
	 * @throws EsriSecurityException
	 *             when no token service is found or it refuses the account.
	 */
	public static void refreshToken(TokenRequest tokenRequest) throws EsriSecurityException {
		UserCredentials credentials = tokenRequest.credentials;
		String tokenServiceUrl = tokenRequest.getTokenServiceUrl();
		if (tokenServiceUrl == null) {
			throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", credentials.getUserName());
		params.put("password", credentials.getPassword());
		params.put("expiration", String.valueOf(TOKEN_EXPIRATION));
		if (credentials.getReferer() != null) {
			params.put("referer", credentials.getReferer());
		}
		String token = null;
		long expires = 0;
		try {
			JsonParser parser = JsonRequestHandler.requestJsonPost(tokenRequest.normalizeUrl(tokenServiceUrl), params,
					false, null);
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("token".equals(name)) {
					token = parser.getText();
				} else if ("expires".equals(name)) {
					expires = parser.getLongValue();
				} else {
					parser.skipChildren();
				}
			}
			parser.close();
		} catch (EsriServiceException e) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, e.getMessage(), e);
		} catch (EsriSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new EsriSecurityException(e);
		}
		if (token == null) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED);
		}
		credentials.setUserToken(token, expires, credentials.getReferer());
		tokenRequest.cacheTokenServiceUrl(tokenServiceUrl);
	}

	/**
	 * Finds the token service of the server a URL belongs to in the server's
	 * information ({rest}/info), read once per server.
	 */
	static String findTokenServiceUrl(String url) {
		int rest = url.indexOf("/rest/");
		if (rest < 0) {
			return null;
		}
		String root = url.substring(0, rest + 6);
		ServerInfo info = ServerInfo.getRegistered(root);
		if (info == null) {
			try {
				JsonParser parser = JsonRequestHandler.requestJson(root + "info", null);
				info = ServerInfo.fromJson(parser);
				parser.close();
			} catch (Exception e) {
				return null;
			}
			if (info == null) {
				return null;
			}
			ServerInfo.register(root, info);
		}
		return info.getTokenServicesUrl();
	}

	/**
	 * Checks the credentials against the URL they are used with: a user account
	 * without a token service gets the one the server names.
	 */
	public static void verifyCredentials(String url, UserCredentials credentials) throws EsriSecurityException {
		if (credentials != null && credentials.getTokenServiceUrl() == null && credentials.getUserName() != null
				&& credentials.getAuthenticationType() != UserCredentials.AuthenticationType.HTTP) {
			credentials.setTokenServiceUrl(findTokenServiceUrl(url));
		}
	}
}
