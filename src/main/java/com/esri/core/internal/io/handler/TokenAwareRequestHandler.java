/*
 * Downloads a URL through the shared httpClient, adding a token from an optional TokenRequest,
 * either as a whole byte array (getBytes) or as a stream (getStream). Both paths resolve the URL,
 * put the token into params as "token", let prepareParams choose between a POST and a GET, execute
 * the request and run checkResponse. When an "f"="image" request gets a content type that is
 * neither empty nor image, the token is treated as expired, and the request is retried once after
 * a refresh if canRefreshToken allows. Failures whose message holds "Unauthorized", or that carry
 * code 401, are rethrown as EsriSecurityException.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class TokenAwareRequestHandler extends RequestBuilder {

	private static final long serialVersionUID = 1L;

	public static byte[] getBytes(String url, Map<String, String> params) throws Exception {
		return TokenAwareRequestHandler.getBytes(url, params, null);
	}

	public static byte[] getBytes(String url, Map<String, String> params, TokenRequest tokenRequest) throws Exception {
		return getBytes(url, params, tokenRequest, null);
	}

	public static byte[] getBytes(String url, Map<String, String> params, TokenRequest tokenRequest, ResponseListener listener) throws Exception {
		HttpUriRequest request = null;
		HttpUriRequest retryRequest = null;
		HttpEntity entity = null;
		ByteArrayOutputStream os = null;
		byte[] bytes = null;
		url = resolveUrl(url, tokenRequest);

		try {

			ArrayList headers = new ArrayList();

			// When getToken returns null, no token is added and params may stay null. Otherwise
			// the token is written into the caller's map, and a new map is created if none was
			// given.
			String token = getToken(tokenRequest);
			if (token != null) {
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("token", token);
			}

			// A false result from prepareParams selects a POST and true selects a GET; the referer
			// from the token request is passed to either one.
			if (!prepareParams(url, params, headers)) {
				request = createPost(url, headers, getReferer(tokenRequest));
			}
			else {
				request = createGet(url, headers, getReferer(tokenRequest));
			}
			
			request.getParams().setParameter("http.protocol.handle-redirects", true);

			HttpResponse response = httpClient.execute(request, createContext(request, tokenRequest));

			checkResponse(response);
			entity = response.getEntity();

			// possibly server is not responding because token expired
			if (params != null && params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
					&& !entity.getContentType().getValue().equals("") && !entity.getContentType().getValue().startsWith("image")) {

				// For example, f=image with content type "text/html" enters this branch, while
				// "image/png", an empty value or a missing content type do not. Without a
				// refreshable token, the call fails here at once.
				if (!canRefreshToken(tokenRequest)) {
					throw new EsriServiceException(
							"Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
				}

				// The first request is aborted before the retry. If the thread has been
				// interrupted, the method stops with InterruptedIOException instead of refreshing
				// the token.
				request.abort();
				request = null;

				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException();
				}

				refreshToken(tokenRequest);
				// try again
				params.put("token", getToken(tokenRequest));
				ArrayList retryHeaders = new ArrayList();

				if (!prepareParams(url, params, retryHeaders)) {
					retryRequest = createPost(url, retryHeaders, getReferer(tokenRequest));
				}
				else {
					retryRequest = createGet(url, retryHeaders, getReferer(tokenRequest));
				}

				HttpResponse retryResponse = httpClient.execute(retryRequest);
				checkResponse(retryResponse);

				HttpEntity retryEntity = retryResponse.getEntity();

				// The retry is accepted only when f is still "image" and the new content type is
				// present and either empty or image; "text/plain" again ends in the same error.
				if (!params.containsKey("f") || !params.get("f").equals("image") || retryEntity.getContentType() == null
						|| (!retryEntity.getContentType().getValue().equals("") && !retryEntity.getContentType().getValue().startsWith("image"))) {
					throw new EsriServiceException(
							"Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
				}

				entity = retryEntity;

				// A listener that returns true takes over the response. bytes is still null at
				// that point, so null is returned, and the entity is consumed in the finally
				// block.
				if (listener != null && listener.onResponseInterception(retryResponse)) {
					return bytes;
				}
			}

			// The retryRequest check keeps the listener from seeing the first response once a
			// retry has replaced it.
			if (retryRequest == null && listener != null && listener.onResponseInterception(response)) {
				return bytes;
			}

			bytes = EntityUtils.toByteArray(entity);

		}
		catch (Exception ex) {
			if (request != null) {
				request.abort();
			}

			if (retryRequest != null) {
				retryRequest.abort();
			}

			// Security failures are detected by message text: an HttpResponseException containing
			// "Unauthorized", or an EsriServiceException containing it or having code 401, becomes
			// AUTHENTICATION_FAILED with the original exception as its cause.
			if (ex instanceof HttpResponseException) {
				if (ex.getMessage().contains("Unauthorized")) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
							ex);
				}
				else {
					throw ex;
				}
			}
			else if (ex instanceof EsriServiceException) {
				if (ex.getMessage().trim().contains("Unauthorized")
						|| ((EsriServiceException) ex).getCode() == 401) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
							ex);
				}
				else {

					if (((EsriServiceException) ex).getCode() == 302
							|| ((EsriServiceException) ex).getCode() == 301) {
						// redirect (try again with new url)
						String message = ex.getMessage();
						int colonIndex = message.indexOf(':');
						URI uri = new URI(message.substring(0, colonIndex), message.substring(colonIndex + 1), null);
						return TokenAwareRequestHandler.getBytes(uri.toString(), params, tokenRequest, listener);
					}

					throw ex;
				}
			}
			else {
				throw ex;
			}
		}
		finally {
			if (os != null) {
				os.close();
			}
			// This runs on every path, including after the body was copied into bytes or a
			// listener took the response.
			if (entity != null) {
				entity.consumeContent();
			}
		}

		return bytes;
	}
	
	/**
	 * @exclude
	 * INTERNAL METHOD
	 */
	public static InputStream getStream(String url, Map<String, String> params, TokenRequest tokenRequest) throws Exception {
		// The attempt count starts at 1 and is raised only by the JSON retry in fetchStream.
		return fetchStream(url, params, 1 /* Current attempt */, tokenRequest);
	}

	/**
	 * @exclude
	 * INTERNAL METHOD
	 */
	private static InputStream fetchStream(String url, Map<String, String> params, int currentAttempt, TokenRequest tokenRequest) throws Exception {
		HttpUriRequest request = null;
		HttpUriRequest retryRequest = null;
		InputStream instr = null;
		url = resolveUrl(url, tokenRequest);
		try {

			ArrayList headers = new ArrayList();

			String token = getToken(tokenRequest);
			if (token != null) {
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("token", token);
			}

			if (!prepareParams(url, params, headers)) {
				request = createPost(url, headers, getReferer(tokenRequest));
			}
			else {
				request = createGet(url, headers, getReferer(tokenRequest));
			}

			request.getParams().setParameter("http.protocol.handle-redirects", true);

			HttpResponse response = httpClient.execute(request, createContext(request, tokenRequest));

			checkResponse(response);
			HttpEntity entity = response.getEntity();

			// On the normal path, this live entity stream is returned and left for the caller to
			// read and close.
			instr = entity.getContent();

			// possibly server is not responding because token expired
			if (params != null && params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
					&& !entity.getContentType().getValue().equals("") && !entity.getContentType().getValue().startsWith("image")) {

				// A refreshable token leads to one retry, whose content is returned directly when
				// acceptable. Every other outcome, including no refresh at all, reaches the
				// exception below.
				if (canRefreshToken(tokenRequest)) {

					request.abort();
					request = null;
					
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException();
					}
					
					refreshToken(tokenRequest);
					// try again
					params.put("token", getToken(tokenRequest));
					headers = new ArrayList();

					if (!prepareParams(url, params, headers)) {
						retryRequest = createPost(url, headers, getReferer(tokenRequest));
					}
					else {
						retryRequest = createGet(url, headers, getReferer(tokenRequest));
					}

					response = httpClient.execute(retryRequest);
					checkResponse(response);
					entity = response.getEntity();

					if (params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
							&& (entity.getContentType().getValue().equals("") || entity.getContentType().getValue().startsWith("image"))) {
						return entity.getContent();
					}
				}
				throw new EsriServiceException(
						"Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
			}
			else if (params != null && params.containsKey("f") && params.get("f").equals("json") && entity.getContentType() != null
					&& entity.getContentType().getValue().startsWith("text")) {
				// check for valid json response
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// For f=json with a text content type, the whole body is read into memory byte by
				// byte so it can be both parsed and handed back; instr is then replaced by a
				// stream over the same bytes. The text copy uses the platform default charset.
				int ch;
				while ((ch = instr.read()) != -1) {
					baos.write(ch);
				}
				baos.flush();

				byte[] data = baos.toByteArray();
				String contentText = new String(data);
				instr = new ByteArrayInputStream(data);

				try {

					JsonParser parser = JsonUtils.createParser(data);

					// If the body is not JSON, nextToken throws JsonParseException, which is
					// swallowed so the buffered content is returned unchanged.
					parser.nextToken();

					EsriSecurityException[] ses = new EsriSecurityException[1];
					// shouldRetry reports a security error through the one-element array. On a
					// retry, the request is aborted and the method recurses with the attempt count
					// raised, so 1 becomes 2; otherwise any reported error is thrown.
					if (shouldRetry(contentText, parser, url, ses, currentAttempt, tokenRequest)) {
						request.abort();
						request = null;
						return fetchStream(url, params, ++currentAttempt, tokenRequest);
					}

					if (ses[0] != null) {
						throw ses[0];
					}
				}
				catch (JsonParseException ioe) {
					// not json; the content is returned as it is
				}

			}
		}
		catch (Exception ex) {
			// The abort and error mapping match getBytes, except that 301 and 302 codes are
			// rethrown without being followed.
			if (request != null) {
				request.abort();
			}

			if (retryRequest != null) {
				retryRequest.abort();
			}

			if (ex instanceof HttpResponseException) {
				if (ex.getMessage().contains("Unauthorized")) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
							ex);
				}
				else {
					throw ex;
				}
			}
			else if (ex instanceof EsriServiceException) {
				if (ex.getMessage().trim().contains("Unauthorized")
						|| ((EsriServiceException) ex).getCode() == 401) {
					throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
							ex);
				}
				else {
					throw ex;
				}
			}
			else {
				throw ex;
			}
		}

		return instr;
	}
}
