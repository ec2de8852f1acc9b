package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.Utils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is based on the layers object from a WebMap.  When a WebMapLayer object
 * is loaded the loadLayerCredentials method call can be made.
 * <br><br>
 * loadLayerCredentials() --> isSameHost() --> normalizeUrl() --> gets the root rest url -->
 * --> then checks to see if there is an arcgis.com host --> if so gets and saves the 
 * credentials or if the url is a rest url not generated from arcgis.com calls an async class 
 * to get credentials 
 * <br><br>
 * The getCredentials(key) method is meant to be the main method called to access the stored
 * credentials.  
 */

public class CredentialsManager {

	// hashmap to store an url and its appropriate credentials
	private final Map<String, UserCredentials> credentialsByUrl;
	// hashmap holds any pending credentials
	private final Map<String, Future<UserCredentials>> pendingCredentials;
	
	static final String ARCGIS_DOMAIN = "arcgis.com";
	

	public CredentialsManager() {
		this.credentialsByUrl = new ConcurrentHashMap<String, UserCredentials>();
		this.pendingCredentials = new HashMap<String, Future<UserCredentials>>();
	}

	public void putCredentials(String key, UserCredentials credentials) {
		if (credentials != null && !Utils.isEmpty(key)) {
			if (credentials instanceof PortalCredentials) {
				credentialsByUrl.put(normalizeUrl(key), credentials);
			}
			else {
				credentialsByUrl.put(key, credentials);
			}
		}
	}

	public UserCredentials getCredentials(String key) throws InterruptedException, ExecutionException {
		if (Utils.isEmpty(key)) {
			return null;
		}

		UserCredentials portalCredentials = null;
		// if the url is found
		if (credentialsByUrl.containsKey(key)) {
			portalCredentials = credentialsByUrl.get(key);
		}
		else {
			// Try with normalized url
			String normalizedUrl = normalizeUrl(key);
			if (Utils.isEmpty(normalizedUrl)) {
				return null;
			}

			// if it is a normalized url check for it and return 
			if (credentialsByUrl.containsKey(normalizedUrl)) {
				portalCredentials = credentialsByUrl.get(normalizedUrl);
			}
			else {
				// if pending credentials exist for the normalizedUrl
				portalCredentials = getPendingCredentials(normalizedUrl);
				if (portalCredentials != null) {
					credentialsByUrl.put(normalizedUrl, portalCredentials);
				}
			}
		}
		return portalCredentials;
	}

	public boolean hasCredentials(String key) {
		return Utils.isEmpty(key) ? false : credentialsByUrl.containsKey(key) ? true : credentialsByUrl.containsKey(normalizeUrl(key)) ? true : false;
	}

	public void loadLayerCredentials(final Portal portal, final WebMapLayer layer) throws Exception {
		// check if portal host matches the layer owner
		if (isSameHost(layer.fetchOwningSystemURL(), portal.getUrl())) {
			String url = normalizeUrl(layer.getUrl());
			if (portal.getUrl().endsWith(ARCGIS_DOMAIN)) {
				if (!credentialsByUrl.containsKey(url)) {
					credentialsByUrl.put(url, new PortalCredentials(layer.getUrl(), portal, url, false));
				}
			}
			else {
				synchronized (pendingCredentials) {
					if (!pendingCredentials.containsKey(url)) {
						Callable<UserCredentials> callable = new Callable<UserCredentials>() {
							@Override
							public UserCredentials call() throws Exception {
								return fetchCredentials(portal, layer.getUrl());
							}
						};
						pendingCredentials.put(url, TaskExecutors.requestExecutor.submit(callable));
					}
				}
			}
		}
	}

	UserCredentials fetchCredentials(Portal portal, String url) throws EsriSecurityException {
		UserCredentials credentials = null;
		String normalizedUrl = normalizeUrl(url);

		synchronized (credentialsByUrl) {
			if (credentialsByUrl.containsKey(normalizedUrl)) {
				credentials = credentialsByUrl.get(normalizedUrl);
			}
			else if (portal.getCredentials() != null) {
				credentials = new PortalCredentials(url, portal, normalizedUrl);
				credentialsByUrl.put(normalizedUrl, credentials);
			}
		}

		return credentials;
	}

	private UserCredentials getPendingCredentials(String normalizedUrl) throws InterruptedException, ExecutionException {
		UserCredentials uc = null;
		Future<UserCredentials> future;
		synchronized (pendingCredentials) {
			future = pendingCredentials.get(normalizedUrl);
		}
		if (future != null) {
			try {
				uc = future.get();
			}
			catch (ExecutionException e) {
				synchronized (pendingCredentials) {
					if (pendingCredentials.get(normalizedUrl) == future) {
						pendingCredentials.remove(normalizedUrl);
					}
				}
				throw e;
			}
		}

		return uc;
	}

	/**
	 * Checks whether both urls have the same host; all arcgis.com hosts count as the same.
	 */
	public static boolean isSameHost(String owningSystemUrl, String key) {
		if (owningSystemUrl == null || key == null) {
			return false;
		}
		boolean isSameBool = true;
		try {
			URI owningURI = new URI(owningSystemUrl);
			URI keyURI = new URI(key);
			
			String owningHost = owningURI.getHost();
			String keyHost = keyURI.getHost();
			
			if (owningHost == null || keyHost == null) {
				return false;
			}
			isSameBool = owningHost.equals(keyHost) || 
					owningHost.toLowerCase().endsWith(ARCGIS_DOMAIN) && keyHost.toLowerCase().endsWith(ARCGIS_DOMAIN);
			
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}

		return isSameBool;
	}

	/**
	 * Normalizes a url by cutting it off before its last "/...rest/" path part.
	 */
	private String normalizeUrl(String url) {
		Pattern pRest = Pattern.compile(".*(/.*?rest/)");
		Matcher mRest = pRest.matcher(url);
		String keyToRest = "";
		while (mRest.find()) {
			keyToRest = mRest.group(1);
		}
		return url.substring(0, url.lastIndexOf(keyToRest));
	}
}
