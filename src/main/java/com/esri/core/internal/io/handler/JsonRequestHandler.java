/*
 * Sends HTTP requests through the shared httpClient inherited from RequestBuilder and returns a
 * Jackson JsonParser already moved to the first token of the reply. Each entry point resolves the
 * URL, adds a token when getToken gives one, forces f=json, lets RequestBuilder choose GET or POST
 * and build the request, then asks RequestBuilder.shouldRetry whether to send it again. Retries
 * and 302 redirects recurse into the same method. SSL errors and unauthorized replies are rethrown
 * as security exceptions with fixed codes and messages.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.internal.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * Only static helpers; extending RequestBuilder lets them call httpClient, getToken, getReferer
 * and createContext without qualification.
 */
public class JsonRequestHandler extends RequestBuilder {
    private static final long serialVersionUID = 1L;

    /**
     * Starts the buffered path at attempt 1 with no TokenRequest.
     */
    public static final JsonParser requestJson(final String url, Map<String, String> params) throws Exception {
        return requestJsonWithRetry(url, params, 1, null);
    }

    public static final JsonParser requestJsonWithCredentials(
            final String url,
            Map<String, String> params,
            TokenRequest tokenRequest) throws Exception {
        return requestJsonWithRetry(url, params, 1, tokenRequest);
    }

    /**
     * Streaming path with preferPost false, so GET is used whenever prepareParams allows it.
     */
    public static final JsonParser requestJsonDefault(
            final String url,
            Map<String, String> params,
            TokenRequest tokenRequest) throws Exception {
        return requestJsonWithMode(url, params, tokenRequest, false/* preferPost */);
    }

    /**
     * Parses the live response stream rather than a String, peeking at its first bytes so
     * shouldRetry can inspect the start of the body. preferPost forces POST even when
     * prepareParams reports that GET fits. The parser returned stays open on the response stream,
     * so the caller must read and close it.
     */
    public static final JsonParser requestJsonWithMode(
            String url,
            Map<String, String> params,
            TokenRequest tokenRequest,
            boolean preferPost) throws Exception {
        url = RequestBuilder.resolveUrl(url, tokenRequest);
        JsonParser jsonParser = null;

        try {
            ArrayList headersList = new ArrayList();
            String token = getToken(tokenRequest);

            // The token is put into the caller's own map, so a non-null params map is changed in
            // place.
            if (token != null) {
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                params.put("token", token);
            }

            // f=json is added only when f is absent, so params {f=pjson} keep their own format.
            params = withJsonFormat(params);

            // prepareParams fills headersList and returns whether the request may go out as GET.
            boolean useGet = RequestBuilder.prepareParams(url, params, headersList);

            HttpUriRequest request = useGet && !preferPost
                            ? RequestBuilder.createGet(url, headersList, getReferer(tokenRequest))
                            : RequestBuilder.createPost(url, headersList, getReferer(tokenRequest));
            HttpResponse response = httpClient.execute(request, createContext(request, tokenRequest));
            // Runs before the body is read; exceptions from checkResponse are mapped by the catch
            // blocks below.
            checkResponse(response);
            // peek at the start of the body, then rewind so the parser reads it all
            BufferedInputStream is = new BufferedInputStream(response.getEntity().getContent());
            is.mark(20);
            byte[] buf = new byte[40];
            int numBytes = is.read(buf);
            String startString = null;

            if (numBytes > 0) {
                // Decodes all 40 bytes with the platform charset, including unread zero bytes when
                // the body is shorter; the text serves only as a sample for shouldRetry.
                startString = new String(buf);
            }

            // An empty body skips the reset and leaves startString null, so the retry check below
            // is skipped.
            if (numBytes > 0) {
                is.reset();
            }

            jsonParser = JsonUtils.createParser(is);
            // Moves to the first token so both shouldRetry and the caller start at the root value.
            jsonParser.nextToken();

            if (startString != null) {
                // One-slot array lets shouldRetry hand back a security exception to throw when it
                // decides not to retry.
                EsriSecurityException[] handlerHolder = new EsriSecurityException[1];

                // The current parser is closed before resending; the recursive call fetches a
                // fresh token that overwrites the token entry already in params.
                if (RequestBuilder.shouldRetry(startString, jsonParser, url, handlerHolder, 1, tokenRequest)) {
                    jsonParser.close();
                    return requestJsonWithMode(url, params, tokenRequest, preferPost);
                }

                if (handlerHolder[0] != null) {
                    throw handlerHolder[0];
                }
            }
        } catch (SSLException e) {
            // jsonParser is still null when the failure came before parsing, hence the null check
            // in each catch.
            if (jsonParser != null) {
                jsonParser.close();
            }
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
                            "Untrusted server certificate from " + url, e);
        } catch (HttpResponseException e) {
            if (jsonParser != null) {
                jsonParser.close();
            }

            // Matched on message text, so only messages containing Unauthorized become
            // authentication failures.
            if (e.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        } catch (EsriServiceException e) {
            if (jsonParser != null) {
                jsonParser.close();
            }

            // Either a 401 code or an Unauthorized message counts as failed credentials.
            if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else if (e.getCode() == 302) {
                // For 302 the exception message is used as the new URL and params are dropped, so
                // only the token and f=json are sent again.
                return requestJsonWithMode(e.getMessage(), null, tokenRequest, preferPost);
            } else {
                throw e;
            }
        }

        // Reached when shouldRetry declined and gave no exception; the parser sits on the first
        // token.
        return jsonParser;
    }

    /**
     * Buffered variant: the whole body is read as UTF-8 text before parsing, so the parser does
     * not depend on the response stream. attempt counts sends and is handed to shouldRetry for its
     * decision.
     */
    private static final JsonParser requestJsonWithRetry(
            String url,
            Map<String, String> params,
            int attempt,
            TokenRequest tokenRequest) throws Exception {
        String urlStr = RequestBuilder.resolveUrl(url, tokenRequest);
        JsonParser jsonParser = null;

        try {
            ArrayList headersList = new ArrayList();
            String token = getToken(tokenRequest);

            if (token != null) {
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                params.put("token", token);
            }

            params = withJsonFormat(params);

            boolean isGet = RequestBuilder.prepareParams(urlStr, params, headersList);
            HttpUriRequest request = isGet ? RequestBuilder
                            .createGet(urlStr, headersList, getReferer(tokenRequest)) : RequestBuilder
                            .createPost(urlStr, headersList, getReferer(tokenRequest));
            // checkResponse runs before the body is read; anything it throws reaches the catch
            // blocks below.
            String result = httpClient.execute(request, new BasicResponseHandler() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException, HttpResponseException {
                    RequestBuilder.checkResponse(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }, createContext(request, tokenRequest));
            jsonParser = JsonUtils.createParser(result);
            jsonParser.nextToken();
            EsriSecurityException[] handlerHolder = new EsriSecurityException[1];

            if (RequestBuilder.shouldRetry(result, jsonParser, urlStr, handlerHolder, attempt, tokenRequest)) {
                // Each retry passes attempt + 1, e.g. a first call at 1 resends at 2.
                return requestJsonWithRetry(urlStr, params, attempt + 1, tokenRequest);
            }

            if (handlerHolder[0] != null) {
                throw handlerHolder[0];
            }
        } catch (SSLException e) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
                            "Untrusted server certificate from " + urlStr, e);
        } catch (HttpResponseException e) {
            if (e.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        } catch (EsriServiceException e) {
            if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else if (e.getCode() == 302) {
                // A 302 restarts at attempt 1 against the URL carried in the exception message,
                // and that call's parser becomes this call's result.
                jsonParser = requestJsonWithRetry(e.getMessage(), null, 1, tokenRequest);
            } else {
                throw e;
            }
        }

        return jsonParser;
    }

    /**
     * Multipart upload of one file, starting the retry counter at 1.
     */
    public static final JsonParser uploadFile(String addr, File file, String type, TokenRequest tokenRequest)
                    throws Exception {
        return uploadFileWithRetry(addr, file, type, 1, tokenRequest);
    }

    /**
     * The token goes into the query string because the body is the multipart entity rather than
     * form parameters.
     */
    public static final JsonParser uploadFileWithRetry(
            String urlStr,
            File file,
            String type,
            int retry,
            TokenRequest tokenRequest) throws Exception {

        JsonParser jp = null;
        urlStr = RequestBuilder.resolveUrl(urlStr, tokenRequest);

        try {
            String token = getToken(tokenRequest);

            if (token != null) {
                // Cuts any earlier &token= and all after it, so a retry given the URL with a token
                // does not gain a second one; e.g. /upload?x=1&token=old becomes
                // /upload?x=1&token=new.
                if (urlStr.contains("&token=")) {
                    urlStr = urlStr.substring(0, urlStr.indexOf("&token="));
                }

                urlStr += "&token=" + token;
            }

            HttpPost post = new HttpPost(urlStr);
            String referer = getReferer(tokenRequest);

            if (referer != null) {
                post.addHeader("Referer", referer);
            }

            // The entity reads the whole file into memory when built and adds its own f=json part.
            MultipartFileEntity fileEntity = new MultipartFileEntity(file, type);
            post.setEntity(fileEntity);
            String result = httpClient.execute(post, new BasicResponseHandler() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException, HttpResponseException {
                    RequestBuilder.checkResponse(response);

                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }, createContext(post, tokenRequest));

            jp = JsonUtils.createParser(result);
            jp.nextToken();

            EsriSecurityException[] handlerHolder = new EsriSecurityException[1];

            // The retry receives urlStr already holding the token, which the trimming above then
            // replaces.
            if (RequestBuilder.shouldRetry(result, jp, urlStr, handlerHolder, retry, tokenRequest)) {
                return uploadFileWithRetry(urlStr, file, type, retry + 1, tokenRequest);
            }

            if (handlerHolder[0] != null) {
                throw handlerHolder[0];
            }
        } catch (SSLException e) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
                            "Untrusted server certificate from " + urlStr, e);
        } catch (HttpResponseException e) {
            if (e.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        } catch (EsriServiceException e) {
            if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        }

        return jp;
    }

    public static final JsonParser requestJsonPost(
            final String url,
            Map<String, String> params,
            boolean isInSecure,
            TokenRequest tokenRequest) throws Exception {
        // Always POST; the GET decision from prepareParams is not used.
        return requestJsonPostWithRetry(url, params, isInSecure, 1, tokenRequest);
    }

    private static final JsonParser requestJsonPostWithRetry(
            String url,
            Map<String, String> params,
            boolean isInSecure,
            int attempt,
            TokenRequest tokenRequest) throws Exception {
        String urlStr = RequestBuilder.resolveUrl(url, tokenRequest);
        JsonParser jp = null;

        try {
            ArrayList headersList = new ArrayList();
            String token = getToken(tokenRequest);

            if (token != null) {
                if (params == null) {
                    params = new HashMap<String, String>();
                }

                params.put("token", token);
            }

            params = withJsonFormat(params);
            // Return value is discarded; only the filling of headersList matters since the request
            // is always POST.
            RequestBuilder.prepareParams(urlStr, params, headersList);
            HttpPost request = RequestBuilder.createPost(urlStr, headersList, getReferer(tokenRequest));
            String result = httpClient.execute(request, new BasicResponseHandler() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException, HttpResponseException {
                    RequestBuilder.checkResponse(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }, createContext(request, tokenRequest));
            jp = JsonUtils.createParser(result);
            jp.nextToken();
            EsriSecurityException[] handlerHolder = new EsriSecurityException[1];

            if (RequestBuilder.shouldRetry(result, jp, urlStr, handlerHolder, attempt, tokenRequest)) {
                // Retry passes true for isInSecure along with attempt + 1.
                return requestJsonPostWithRetry(urlStr, params, true, attempt + 1, tokenRequest);
            }

            if (handlerHolder[0] != null) {
                throw handlerHolder[0];
            }
        } catch (SSLException e) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
                            "Untrusted server certificate from " + urlStr, e);
        } catch (HttpResponseException e) {
            if (e.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        } catch (EsriServiceException e) {
            if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                                "Invalid or missing user credentials", e);
            } else {
                throw e;
            }
        }

        return jp;
    }

    /**
     * Returns the same map when given one; null yields a new map holding only f=json. A non-null
     * map must accept put.
     */
    private final static Map<String, String> withJsonFormat(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }

        if (!params.containsKey("f")) {
            params.put("f", "json");
        }

        return params;
    }
}
