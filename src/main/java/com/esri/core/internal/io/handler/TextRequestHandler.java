/*
 * Sends a GET or POST through the shared httpClient and returns the reply body as a UTF-8 string,
 * with no forced f parameter and no retry check. A TokenRequest is made from the URL alone, and
 * any token from getToken is added to params. SSL failures and unauthorized replies become
 * security exceptions, and a 302 is followed by calling again with the URL taken from the
 * exception message.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;

public class TextRequestHandler extends RequestBuilder {
    private static final long serialVersionUID = 1L;

    public static final String requestText(final String url, Map<String, String> params)
            throws Exception {
        return requestTextWithRetry(url, params, 1);
    }

    private static final String requestTextWithRetry(
            final String url,
            Map<String, String> params,
            int retry) throws Exception {
        String result = null;

        try {
            ArrayList headersList = new ArrayList();
            // With null credentials create only verifies the URL and returns null, so getToken and
            // getReferer receive null; a blank URL skips even the check.
            TokenRequest tokenRequest = TokenRequest.create(url, null);
            String token = getToken(tokenRequest);

            if (token != null) {
                if (params == null) {
                    params = new HashMap<String, String>();
                }

                params.put("token", token);
            }

            boolean isGet = RequestBuilder.prepareParams(url, params, headersList);
            String referer = getReferer(tokenRequest);
            HttpUriRequest request = isGet ? createGet(url, headersList, referer)
                            : createPost(url, headersList, referer);
            // No context argument here, unlike the JSON handlers, so the request carries no
            // TokenRequest context.
            result = httpClient.execute(request, new BasicResponseHandler() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException,
                                HttpResponseException {
                    RequestBuilder.checkResponse(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
        } catch (SSLException e) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
                    "Untrusted server certificate from " + url, e);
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
                // params are dropped on redirect, so the redirected URL must carry any query it
                // needs.
                result = requestTextWithRetry(e.getMessage(), null, 1);
            } else {
                throw e;
            }
        }

        return result;
    }
}
