/*
 * Tests token-based access to a protected map service on a local REST server that is started once
 * for the class from the stubs/data directory and stopped after the last test. Each request goes
 * through JsonRequestHandler.requestJsonWithCredentials with a TokenRequest built from a
 * UserCredentials object, and that same object is then inspected for the token and expiry written
 * back to it. The tests cover a first login, refusals of several kinds, a server that names no
 * token service, renewal of an expired token directly and through a portal, and an error reply
 * becoming EsriServiceException.
 */
package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.RestServer;

public class RequestBuilderTest {

	static RestServer server;
	/**
	 * Built from the server's own URL in start, so it can only be used after start has run.
	 */
	static String secureUrl;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is passed, so every URL is read back from the server rather than written out.
		server = new RestServer(0, new File("stubs/data"));
		secureUrl = server.getRestUrl() + "/services/Secure/MapServer";
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static JsonNode read(JsonParser parser) throws Exception {
		return new ObjectMapper().readTree(parser);
	}

	/**
	 * Parses the reply into a Jackson tree so tests can read fields such as mapName; any security
	 * failure raised while sending reaches the caller unchanged.
	 */
	static JsonNode requestSecure(UserCredentials credentials) throws Exception {
		return read(JsonRequestHandler.requestJsonWithCredentials(secureUrl, null,
				TokenRequest.create(secureUrl, credentials)));
	}

	@Test
	public void protectedRequestGetsTokenFromTheServersTokenService() throws Exception {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount("alice", "wonderland1");

		assertEquals("Secure", requestSecure(credentials).get("mapName").getTextValue());
		// The credentials began with only an account, so a token and a future expiry here show
		// that the handler stored the token it fetched on the object it was given.
		assertTrue(credentials.getToken() != null && credentials.getTokenExpiry() > System.currentTimeMillis());
	}

	@Test
	public void refusedCredentialsEndInSecurityException() throws Exception {
		UserCredentials wrongPassword = new UserCredentials();
		wrongPassword.setUserAccount("alice", "wrong");
		UserCredentials unknownToken = new UserCredentials();
		unknownToken.setUserToken("no-such-token", null);

		// A null entry holds sending no credentials at all to the same rule as a wrong password or
		// an unknown token.
		for (UserCredentials credentials : new UserCredentials[] { wrongPassword, unknownToken, null }) {
			try {
				requestSecure(credentials);
				fail("refused credentials were accepted");
			} catch (EsriSecurityException e) {
				assertTrue(e.getCode() < -10000);
			}
		}

		// a protected item on a server that names no token service
		String privateItem = server.getBaseUrl() + "/sharing/content/items/wm2";
		UserCredentials account = new UserCredentials();
		account.setUserAccount("alice", "wonderland1");
		try {
			// The account itself is valid, so the failure must carry TOKEN_SERVICE_NOT_FOUND
			// rather than a refusal code.
			JsonRequestHandler.requestJsonWithCredentials(privateItem, null, TokenRequest.create(privateItem, account));
			fail("a token was sent without a token service");
		} catch (EsriSecurityException e) {
			assertEquals(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND, e.getCode());
		}
	}

	@Test
	public void expiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "alice");
		params.put("password", "wonderland1");
		// An expiration of 0 gives a token that is already out of date, which is the case this
		// test needs.
		params.put("expiration", "0");
		String tokenUrl = server.getBaseUrl() + "/arcgis/tokens/generateToken";
		String expired = read(JsonRequestHandler.requestJsonPost(tokenUrl, params, false, null)).get("token").getTextValue();
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount("alice", "wonderland1");
		// Both the account and the expired token are set, so a rejected token can be replaced by
		// logging in again with the account; the inequality check below shows the stored token
		// changed.
		credentials.setUserToken(expired, null);

		assertEquals("Secure", requestSecure(credentials).get("mapName").getTextValue());
		assertNotEquals(expired, credentials.getToken());
	}

	@Test
	public void webMapLayerCredentialsRenewAnExpiredTokenThroughThePortal() throws Exception {
		UserCredentials account = new UserCredentials();
		account.setUserAccount("alice", "wonderland1");
		account.setTokenServiceUrl(server.getBaseUrl() + "/sharing/rest/generateToken");
		Portal portal = new Portal(server.getBaseUrl(), account);
		CredentialsManager manager = new CredentialsManager();
		// Credentials for the first operational layer of web map wm1 are derived from the portal
		// account and then looked up by the layer's service URL.
		manager.loadLayerCredentials(portal, WebMap.newInstance("wm1", portal).getOperationalLayers().get(0));
		UserCredentials layerCredentials = manager.getCredentials(secureUrl);
		// The portal's own token is recorded first so the final assertion can show that it, and
		// not only the layer token, was renewed.
		String portalToken = ((PortalCredentials) layerCredentials).getCredentials().getToken();
		// The token value is kept but given an expiry of 1, far in the past, so the next request
		// must renew it.
		layerCredentials.setUserToken(layerCredentials.getToken(), 1, null);

		assertEquals("Secure", requestSecure(layerCredentials).get("mapName").getTextValue());
		assertTrue(layerCredentials.getTokenExpiry() > System.currentTimeMillis());
		assertNotEquals(portalToken, ((PortalCredentials) layerCredentials).getCredentials().getToken());
	}

	@Test
	public void serviceErrorReplyBecomesServiceException() throws Exception {
		try {
			// The service does not exist; the server's error reply must surface as an exception
			// carrying code 404 and the server's message.
			JsonRequestHandler.requestJson(server.getRestUrl() + "/services/Missing/MapServer", null);
			fail("error reply was not reported");
		} catch (EsriServiceException e) {
			assertEquals(404, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Service Missing/MapServer not found"));
		}
	}
}
